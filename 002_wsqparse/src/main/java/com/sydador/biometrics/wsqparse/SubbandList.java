package com.sydador.biometrics.wsqparse;

/**
 * The 20-node wavelet decomposition tree of the WSQ specification. Node 0 is the whole image; each
 * split node is cut by one row pass and one column pass into four quadrants, some of which are
 * nodes that are split again. The forward transform runs the nodes in index order, the inverse
 * runs children before parents.
 */
class SubbandList {

  /**
   * Per node, 1 where the row pass puts the high-pass half first (on the left); 0 where the
   * low-pass half comes first. Set on the nodes that lie in the right half of their parent.
   */
  static final int[] horizontalFlags = {0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0};

  /**
   * Per node, 1 where the column pass puts the high-pass half first (on top). Set on the nodes that
   * lie in the bottom half of their parent.
   */
  static final int[] verticalFlags = {0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0};

  /**
   * Each split: the parent node, then the nodes that its top-left, top-right, bottom-left and
   * bottom-right quadrants become (-1 where the quadrant is no node). Parents come before their
   * children.
   */
  private static final int[][] SPLITS = {
      {0, 1, 2, 3, -1},
      {1, 14, 4, 5, -1},
      {4, 6, 7, 8, 9},
      {5, 10, 11, 12, 13},
      {14, 15, 16, 17, 18},
      {15, 19, -1, -1, -1},
  };

  /**
   * A rectangle of the coefficient image, in pixels.
   */
  static class Subband {
    final int x;
    final int y;
    final int width;
    final int height;

    Subband(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * The four quadrants (top-left, top-right, bottom-left, bottom-right) that the transform of the
   * given node leaves. The low-pass half of a line of n samples holds (n + 1) / 2 of them and the
   * high-pass half n / 2, whichever comes first.
   */
  static Subband[] quadrants(Subband s, int node) {
    // For a width of 101, low-pass first gives left 51 and right 50, and high-pass first gives
    // left 50 and right 51.
    int left = horizontalFlags[node] == 0 ? (s.width + 1) / 2 : s.width / 2;
    int top = verticalFlags[node] == 0 ? (s.height + 1) / 2 : s.height / 2;
    int right = s.width - left;
    int bottom = s.height - top;
    return new Subband[] {
        new Subband(s.x, s.y, left, top),
        new Subband(s.x + left, s.y, right, top),
        new Subband(s.x, s.y + top, left, bottom),
        new Subband(s.x + left, s.y + top, right, bottom),
    };
  }

  /**
   * Fills token.treeNodes with the 20 nodes of the tree for an image of the given size.
   */
  static void build(Token token, int width, int height) {
    Subband[] nodes = new Subband[20];
    nodes[0] = new Subband(0, 0, width, height);
    // Each parent is set before its row is reached: node 0 just above, and the others by earlier
    // rows.
    for (int[] split : SPLITS) {
      Subband[] quadrants = quadrants(nodes[split[0]], split[0]);
      for (int i = 0; i < 4; i++) {
        // A -1 quadrant is not a node. SubbandGeometry takes it as a subband straight from its
        // parent.
        if (split[i + 1] >= 0) {
          nodes[split[i + 1]] = quadrants[i];
        }
      }
    }
    // Nodes 2 and 3 are never split. They are built here only so their quadrants can become
    // subbands.
    token.treeNodes = nodes;
  }
}
