package com.jalralia.inputmethod.core;

/**
 * Arranges the keyboard's panes. COMPACT is the phone keyboard: the deck spans the content. SPLIT
 * puts the key rows in a left and a right pane with the candidate grid between them. BLOCK puts
 * the keys and the candidate grid side by side in two equal panes. All sizes are pixels.
 */
public final class KeyboardGeometry {
    private KeyboardGeometry() {}

    public enum Mode { COMPACT, SPLIT, BLOCK }

    /**
     * offset and width place the deck; left is the first pane's width (at 0), middle and right
     * the other panes' widths, starting at middleStart and rightStart.
     */
    public record Panes(Mode mode, int offset, int width, int left, int middle, int middleStart,
                        int right, int rightStart) {}

    /** Wide modes need a tablet or unfolded width (600dp) and a medium height (480dp). */
    private static final float WIDE_WIDTH_DP = 600;
    private static final float WIDE_HEIGHT_DP = 480;
    /** In SPLIT each key pane takes 36% of the width; the grid takes the rest between gaps. */
    private static final float SPLIT_KEYS = 0.36f;
    /** The gap between panes, in dp. */
    private static final float GAP_DP = 8;

    public static Panes arrange(int width, int height, boolean dense, boolean allowWide,
                                int hingeStart, int hingeEnd, float density) {
        boolean hinge = hingeStart > 0 && hingeEnd >= hingeStart && hingeEnd < width;
        boolean wide = hinge || width >= WIDE_WIDTH_DP * density && height >= WIDE_HEIGHT_DP * density;
        if (!allowWide || width <= 0 || !wide) {
            // The deck keeps to the wider side of a usable hinge.
            if (hinge && width - hingeEnd > hingeStart)
                return new Panes(Mode.COMPACT, hingeEnd, width - hingeEnd, 0, 0, 0, 0, 0);
            return new Panes(Mode.COMPACT, 0, hinge ? hingeStart : width, 0, 0, 0, 0, 0);
        }
        int gap = Math.round(GAP_DP * density);
        if (hinge) {
            // One pane on each side of the hinge, as wide as the narrower side.
            int pane = Math.min(hingeStart, width - hingeEnd);
            return new Panes(Mode.BLOCK, 0, width, pane, 0, 0, 0, hingeEnd);
        }
        if (!dense) {
            int pane = (width - gap) / 2;
            return new Panes(Mode.BLOCK, 0, width, pane, 0, 0, 0, width - pane);
        }
        int keys = Math.round(width * SPLIT_KEYS);
        int middle = width - 2 * keys - 2 * gap;
        return new Panes(Mode.SPLIT, 0, width, keys, middle, keys + gap, keys, width - keys);
    }

    /**
     * Columns of width ask that fit in available, but no more than count needs when as many rows
     * of height row as fit in height are filled; never below 1.
     */
    public static int candidateColumns(int available, int count, int ask, int height, int row, int gap) {
        int fit = (available + gap) / Math.max(1, ask + gap);
        int rows = Math.max(1, (height + gap) / Math.max(1, row + gap));
        int needed = (count + rows - 1) / rows;
        return Math.max(1, Math.min(fit, needed));
    }
}
