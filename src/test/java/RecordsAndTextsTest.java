/*
 * Checks how the game keeps and reads back its stored data and texts. It covers the options in
 * store 0, the reset that empties every other store, the help page's scrolling, the values read
 * from records never written, and the numbered text templates that Strings fills with arguments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsAndTextsTest {

    @Test
    public void optionsToggleAndAreKeptInStoreZero() throws Exception {
        // Read first so the checks hold whatever earlier tests left in the options.
        int sound = Strings.getInt(0, 0, 0);
        int vibration = Strings.getInt(0, 0, 1);
        Harness.mainMenuRow(4);
        Harness.awaitState(5);
        Harness.press(Harness.FIRE);
        assertEquals(1 - sound, Strings.getInt(0, 0, 0));
        // The label shown must be the very string from the on or off table, hence assertSame.
        assertSame(sound == 0 ? Strings.optionOnLabels[0] : Strings.optionOffLabels[0], GameCanvas.optionsMenuItems[0]);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(1 - vibration, Strings.getInt(0, 0, 1));
        Harness.soft(0);
        Harness.awaitState(2);
    }

    @Test
    public void resetAsksThenEmptiesAllButTheOptions() throws Exception {
        // Vibration set on in store 0 must survive the reset below.
        Strings.setInt(0, 0, 1, 1);
        Strings.setInt(3, 0, 1, 500);
        Strings.setInt(2, 0, 0, 5);
        Harness.mainMenuRow(3);
        Harness.awaitState(15);
        // FIRE on the question's default row keeps the records; LEFT below moves to the answer
        // that empties them.
        Harness.press(Harness.FIRE);
        Harness.awaitState(2);
        assertEquals(500, Strings.getInt(3, 0, 1));

        Harness.mainMenuRow(3);
        Harness.awaitState(15);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        Harness.awaitState(2);
        assertEquals(0, Strings.getInt(3, 0, 1));
        assertEquals(0, Strings.getInt(2, 0, 0));
        assertEquals(1, Strings.getInt(0, 0, 1));
    }

    @Test
    public void helpPageScrollsAndStopsAtItsLastLine() throws Exception {
        Harness.mainMenuRow(5);
        Harness.awaitState(13);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.awaitState(29);
        assertTrue(GameCanvas.pageTwoPageCount > 1);
        for (int i = 0; i < GameCanvas.pageTwoPageCount + 3; i++)
            Harness.press(Harness.DOWN);
        assertEquals(GameCanvas.pageTwoPageCount - 1, GameCanvas.pageTwoIndex);
        // The pixel bottom of the last page must reach the text's height, so the last line is in
        // view.
        int shownBottom = GameCanvas.pageTwoIndex * GameCanvas.lineHeight + GameCanvas.viewportHeight2;
        assertTrue(shownBottom >= GameCanvas.pageTwoTextHeight);
        Harness.soft(1);
        Harness.awaitState(13);
        // Leaving with soft key 1 resets the scroll to the top.
        assertEquals(0, GameCanvas.pageTwoIndex);
    }

    @Test
    public void recordsNeverWrittenReadAsZeroOrEmpty() {
        Strings.deleteStore(5);
        assertEquals(0, Strings.getInt(5, 3, 2));
        assertEquals(0, Strings.getBytes(5, 3, 2).length);
        // A negative int reads back whole, and the fields and records around it still read 0.
        Strings.setInt(5, 2, 1, -70000);
        assertEquals(-70000, Strings.getInt(5, 2, 1));
        assertEquals(0, Strings.getInt(5, 2, 0));
        assertEquals(0, Strings.getInt(5, 1, 1));
        // Bytes written to field 0 of a record leave its int in field 1 intact.
        Strings.setBytes(5, 2, 0, "ANN".getBytes());
        assertEquals(-70000, Strings.getInt(5, 2, 1));
        assertEquals("ANN", new String(Strings.getBytes(5, 2, 0)));
    }

    @Test
    public void formatPutsEachArgumentInItsPlace() {
        // Template 117 takes two arguments in order; format fills a template with a single one.
        assertEquals("Rifle cleared level 12.", Strings.formatArgs(117, new String[] {"Rifle", "12"}));
        assertEquals("Skip to level 8", Strings.format(84, "8"));
    }
}
