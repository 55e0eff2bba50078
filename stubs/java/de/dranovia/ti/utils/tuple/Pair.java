// Replacement for the health card library's tuple (de.dranovia.ti utils).
package de.dranovia.ti.utils.tuple;

public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
