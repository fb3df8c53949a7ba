package pl.raldavel.samequizy.utils;

/**
 * Inclusive length bounds; callers pass the upper bound first.
 */
public class Range {

    private final int high;
    private final int low;

    public Range(int high, int low) {
        this.high = high;
        this.low = low;
    }

    public int getHigh() {
        return high;
    }

    public int getLow() {
        return low;
    }
}
