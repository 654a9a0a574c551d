package com.sydador.biometrics.wsqparse;

/**
 * The 64 quantisation subbands of the WSQ specification: the quadrants of the tree nodes that are
 * not split again, numbered from the lowest frequencies up. Subbands 60 to 63 are empty; the
 * highest-frequency quadrant of the image is not coded.
 */
class SubbandGeometry {

  /**
   * The leaf quadrants in subband order: each pair is a tree node and the first of its quadrants
   * (0 top-left ... 3 bottom-right) that is a subband; the quadrants from there to 3 follow.
   */
  private static final int[][] LEAVES = {
      {19, 0}, {15, 1}, {16, 0}, {17, 0}, {18, 0},
      {6, 0}, {7, 0}, {8, 0}, {9, 0},
      {10, 0}, {11, 0}, {12, 0}, {13, 0},
      {1, 3}, {2, 0}, {3, 0},
  };

  /**
   * A rectangle of the coefficient image, in pixels.
   */
  static class Region {
    final int x;
    final int y;
    final int width;
    final int height;

    Region(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Fills token.subbands from the tree in token.treeNodes.
   */
  static void compute(Token token) {
    Region[] regions = new Region[64];
    int n = 0;
    for (int[] leaf : LEAVES) {
      // The quadrants are recomputed with the same split as SubbandList.build, so the regions line
      // up with the tree.
      SubbandList.Subband[] quadrants = SubbandList.quadrants(token.treeNodes[leaf[0]], leaf[0]);
      // For example, {1, 3} takes only the bottom-right quadrant of node 1, because its other
      // three quadrants are nodes 14, 4 and 5. The table yields 60 regions.
      for (int q = leaf[1]; q < 4; q++) {
        SubbandList.Subband s = quadrants[q];
        regions[n++] = new Region(s.x, s.y, s.width, s.height);
      }
    }
    // Subbands 60 to 63 are zero-sized, so loops over them do nothing.
    while (n < regions.length) {
      regions[n++] = new Region(0, 0, 0, 0);
    }
    token.subbands = regions;
  }
}
