/*
 * Immutable node of a weighted binary tree: a leaf holds a symbol value and its weight, and an
 * inner node joins two children under a weight the caller supplies rather than one summed here.
 * Nodes compare by weight alone, so equal weights tie whatever their value or shape.
 */
package com.sydador.biometrics.wsqparse;

class HuffmanNode implements Comparable {

    public int getValue() {
        return value;
    }

    public int getWeight() {
        return weight;
    }

    public HuffmanNode getLeft() {
        return left;
    }

    public HuffmanNode getRight() {
        return right;
    }

    public int getHeight() {
        return height;
    }

    private final int value;
    private final int weight;
    private final HuffmanNode left;
    private final HuffmanNode right;

    private final int height;

    HuffmanNode(int value, int weight) {
        this.value = value;
        this.weight = weight;
        this.left = null;
        this.right = null;
        height = 0;
    }

    /**
     * Both children must be non-null, since their heights are read; joining two leaves gives
     * height 1.
     */
    HuffmanNode(int weight, HuffmanNode left, HuffmanNode right) {
        this.value = 0;
        this.weight = weight;
        this.left = left;
        this.right = right;
        height = Math.max(left.height, right.height) + 1;
    }

    public int compareWeight(HuffmanNode other) {
        return weight < other.weight ? -1 : (weight == other.weight ? 0 : 1);
    }

    @Override
    public int compareTo(Object o) {
        return compareWeight((HuffmanNode)o);
    }

}
