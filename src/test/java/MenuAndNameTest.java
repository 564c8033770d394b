/*
 * Checks menu movement and name entry with key presses. It covers the pause menu (state 4), whose
 * rows stop at both ends; the two-answer exit question, which moves sideways; and keypad entry of
 * a name that takes a rank in the score table and shifts the lower ranks down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuAndNameTest {

    @Test
    public void listMenuMovesStopsAtItsEndsAndChooses() throws Exception {
        Harness.play(0, 1, 0);
        Harness.soft(0);
        Harness.awaitState(4);
        // Five UPs must stop at row 0 wherever the selection was; five DOWNs later stop at row 3,
        // the last of the four rows.
        for (int i = 0; i < 5; i++)
            Harness.press(Harness.UP);
        assertEquals(0, GameCanvas.pauseMenu.selected);
        Harness.press(Harness.DOWN);
        // Row 1 opens the options (state 5), whose soft key 0 returns to the pause menu.
        Harness.press(Harness.FIRE);
        Harness.awaitState(5);
        Harness.soft(0);
        Harness.awaitState(4);
        for (int i = 0; i < 5; i++)
            Harness.press(Harness.DOWN);
        assertEquals(3, GameCanvas.pauseMenu.selected);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        // Row 2 opens help (state 13); soft key 1 goes back to the pause menu.
        Harness.awaitState(13);
        Harness.soft(1);
        Harness.awaitState(4);
    }

    @Test
    public void compactMenuMovesSidewaysAndNoGoesBack() throws Exception {
        Harness.mainMenuRow(7);
        Harness.awaitState(16);
        Harness.press(Harness.RIGHT);
        assertEquals(1, GameCanvas.exitMenu.selected);
        Harness.press(Harness.LEFT);
        // DOWN does not move this menu; only LEFT and RIGHT do.
        Harness.press(Harness.DOWN);
        assertEquals(0, GameCanvas.exitMenu.selected);
        // Row 1 is the No answer, which returns to the main menu.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        Harness.awaitState(2);
    }

    @Test
    public void typedNameTakesItsRankAndShiftsTheRanksBelow() throws Exception {
        Harness.clearRecords();
        // Ranks 300, 200 (BOB) and 100, so a score of 250 belongs at rank 1.
        Strings.setInt(3, 0, 1, 300);
        Strings.setInt(3, 1, 1, 200);
        Strings.setBytes(3, 1, 0, "BOB".getBytes());
        Strings.setInt(3, 2, 1, 100);
        GameScene scene = Harness.play(0, 1, 0);
        Harness.ui(() -> scene.score = 250);
        Harness.timeUp();
        Harness.awaitState(10);
        assertEquals(1, GameCanvas.editMinIndex);
        for (int i = 0; i < 12; i++)
            Harness.press(Harness.LEFT);
        Harness.press('2');
        Harness.press('6');
        Harness.press('6');
        // Keys work by phone multi-tap: 2 gives A and 6 twice gives N. Soft key 1 ends the letter,
        // so the next two presses of 6 start a new N instead of cycling on.
        Harness.soft(1);
        Harness.press('6');
        Harness.press('6');
        Harness.soft(0);
        Harness.awaitState(8);
        assertEquals(300, Strings.getInt(3, 0, 1));
        assertEquals(250, Strings.getInt(3, 1, 1));
        assertEquals("ANN", new String(Strings.getBytes(3, 1, 0)));
        assertEquals(200, Strings.getInt(3, 2, 1));
        assertEquals("BOB", new String(Strings.getBytes(3, 2, 0)));
        assertEquals(100, Strings.getInt(3, 3, 1));
        // Store 6 keeps the last name typed.
        assertEquals("ANN", new String(Strings.getBytes(6, 0, 0)));

        Harness.mainMenuRow(2);
        Harness.awaitState(12);
        assertEquals("ANN", GameCanvas.scoreNames[1]);
        assertEquals("250", GameCanvas.scoreValues[1]);
        // RIGHT moves the records screen to the next table.
        Harness.press(Harness.RIGHT);
        assertEquals(1, GameCanvas.recordsTable);
    }
}
