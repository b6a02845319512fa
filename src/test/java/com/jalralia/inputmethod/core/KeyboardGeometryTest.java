/*
 * Tests KeyboardGeometry.arrange, which turns screen size, two flags, a hinge span and density
 * into a mode plus pane offsets and widths, and candidateColumns. Cases cover compact phones and
 * previews, a split tablet with ordered panes, blocks that stay clear of a hinge, and the lower
 * bound on candidate columns. All cases use density 2.
 */
package com.jalralia.inputmethod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalralia.inputmethod.core.KeyboardGeometry.Mode;
import com.jalralia.inputmethod.core.KeyboardGeometry.Panes;
import org.junit.Test;

public class KeyboardGeometryTest {
    private static final float DENSITY = 2f;

    @Test
    public void phonesAndThePreviewStayCompactAcrossTheWidth() {
        // A portrait phone with both flags set stays compact, starting at offset 0 and filling the
        // full 824 width.
        Panes portrait = KeyboardGeometry.arrange(824, 1800, true, true, 0, 0, DENSITY);
        assertEquals(Mode.COMPACT, portrait.mode());
        assertEquals(0, portrait.offset());
        assertEquals(824, portrait.width());
        // A wide but short 1830×800 screen and a tall 800×2000 screen also stay compact, as does
        // 2560×1600 with the fourth argument false.
        assertEquals(Mode.COMPACT, KeyboardGeometry.arrange(1830, 800, true, true, 0, 0, DENSITY).mode());
        assertEquals(Mode.COMPACT, KeyboardGeometry.arrange(800, 2000, true, true, 0, 0, DENSITY).mode());
        assertEquals(Mode.COMPACT, KeyboardGeometry.arrange(2560, 1600, true, false, 0, 0, DENSITY).mode());
    }

    @Test
    public void aDenseTabletSplitsIntoOrderedPanes() {
        Panes panes = KeyboardGeometry.arrange(2560, 1600, true, true, 0, 0, DENSITY);
        assertEquals(Mode.SPLIT, panes.mode());
        // The split panes must be non-empty and in order: left from zero, middle after left, right
        // after middle, all within the width.
        assertTrue(panes.left() > 0 && panes.middle() > 0 && panes.right() > 0);
        assertTrue(panes.left() <= panes.middleStart());
        assertTrue(panes.middleStart() + panes.middle() <= panes.rightStart());
        assertTrue(panes.rightStart() + panes.right() <= panes.width());
        // Records compare by value, so the same inputs must give equal panes each time.
        assertEquals(panes, KeyboardGeometry.arrange(2560, 1600, true, true, 0, 0, DENSITY));
    }

    @Test
    public void nineKeysOnATabletAndAHingeGiveBlocksClearOfTheHinge() {
        Panes tablet = KeyboardGeometry.arrange(2560, 1600, false, true, 0, 0, DENSITY);
        assertEquals(Mode.BLOCK, tablet.mode());
        assertTrue(tablet.left() <= tablet.rightStart());
        // The right block is checked with the left block's width, so both blocks are expected to
        // share it.
        assertTrue(tablet.rightStart() + tablet.left() <= tablet.width());
        // A hinge from 1000 to 1040: the left block ends by 1000, the right starts at 1040 or
        // later, and it still fits in 2000.
        Panes folded = KeyboardGeometry.arrange(2000, 900, true, true, 1000, 1040, DENSITY);
        assertEquals(Mode.BLOCK, folded.mode());
        assertTrue(folded.left() <= 1000);
        assertTrue(folded.rightStart() >= 1040);
        assertTrue(folded.rightStart() + folded.left() <= 2000);
        // A compact layout with a hinge from 800 to 840 sits to the right of it: offset 840, width
        // 2000 − 840 = 1160.
        Panes compact = KeyboardGeometry.arrange(2000, 900, true, false, 800, 840, DENSITY);
        assertEquals(840, compact.offset());
        assertEquals(1160, compact.width());
    }

    @Test
    public void candidateColumnsFitTheSpaceButNotBeyondTheCount() {
        // At least one column comes back even when the second argument is 10 or 0. The same space
        // gives 9 columns when the second argument is 100 but 2 when it is 8.
        assertEquals(1, KeyboardGeometry.candidateColumns(100, 10, 400, 500, 100, 2));
        assertEquals(1, KeyboardGeometry.candidateColumns(1000, 0, 100, 500, 100, 2));
        assertEquals(9, KeyboardGeometry.candidateColumns(1000, 100, 100, 500, 100, 2));
        assertEquals(2, KeyboardGeometry.candidateColumns(1000, 8, 100, 500, 100, 2));
    }
}
