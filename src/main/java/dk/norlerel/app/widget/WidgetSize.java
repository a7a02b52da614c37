package dk.norlerel.app.widget;

/**
 * Widget layouts by height. Android sizes a widget of n cells at about 70 × n − 30 dp, so one
 * row is 40 dp, two rows 110 dp and three rows 180 dp.
 */
enum WidgetSize {
    /** One row: the next booking alone. */
    SMALL(1, 1),
    /** Two rows: today's bookings. */
    MEDIUM(1, 3),
    /** Three rows or more: upcoming days under day headings. Its days are what a refresh fetches. */
    LARGE(7, 6);

    final int days;
    final int maxRows;

    WidgetSize(int days, int maxRows) {
        this.days = days;
        this.maxRows = maxRows;
    }

    /** A height of 0 stands for missing options and gives SMALL. */
    static WidgetSize classify(int minHeightDp) {
        if (minHeightDp >= 180) return LARGE;
        if (minHeightDp >= 110) return MEDIUM;
        return SMALL;
    }
}
