/*
 * Checks the MIDlet's life from boot to exit. The name ordering runs the boot test before the exit
 * test, which ends the MIDlet every other test uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet starts, shows its menu and ends; AllTests runs the exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void bootsThroughTheSplashToTheMainMenu() throws Exception {
        GameCanvas canvas = Harness.boot();
        assertTrue(canvas.gameScene.ready);
        // The splash frames are dropped once the main menu shows.
        assertNull(GameCanvas.splashFrames);
        Harness.atMainMenu();
        Harness.press(Harness.DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
        Harness.press(Harness.UP);
        // Two UPs from row 1 stop at row 0, so the main menu does not wrap.
        Harness.press(Harness.UP);
        assertEquals(0, GameCanvas.selectedIndex);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Harness.mainMenuRow(7);
        Harness.awaitState(16);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the emulator to stop reporting this MIDlet as current.
        while (MIDletBridge.getCurrentMIDlet() == Harness.midlet && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
