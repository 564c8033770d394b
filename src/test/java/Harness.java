import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the real MIDlet once per JVM in the headless emulator and drives it as a player. */
public final class Harness {

    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int FIRE = Canvas.FIRE;

    public static MainMidlet midlet;
    public static GameCanvas canvas;
    public static GameScene scene;

    private Harness() {
    }

    /** The running canvas; the first call boots the MIDlet and waits until it is past the splash. */
    public static synchronized GameCanvas boot() throws Exception {
        if (canvas == null) {
            // The system class loader loads MainMidlet here, so the instanceof checks and the
            // static fields the tests read refer to the classes the MIDlet itself runs.
            Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "MainMidlet"});
            // Allows 20 s for the splash to end and the canvas to reach state 2, the main menu.
            long end = System.currentTimeMillis() + 20000;
            GameCanvas shown = null;
            while (shown == null || shown.state != 2) {
                if (System.currentTimeMillis() > end)
                    fail("the MIDlet did not reach the main menu");
                if (MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) {
                    midlet = (MainMidlet)MIDletBridge.getCurrentMIDlet();
                    if (midlet.display != null && midlet.display.getCurrent() instanceof GameCanvas)
                        shown = (GameCanvas)midlet.display.getCurrent();
                }
                Thread.sleep(20);
            }
            canvas = shown;
            scene = shown.gameScene;
        }
        return canvas;
    }

    /** Puts the canvas in a state as its own code does, on the display thread. */
    public static void enter(final int state) throws Exception {
        // setState is called through reflection with setAccessible, on the display thread, as the
        // canvas itself would call it.
        final Method setState = GameCanvas.class.getDeclaredMethod("setState", byte.class);
        setState.setAccessible(true);
        ui(() -> {
            try {
                setState.invoke(canvas, new Object[] {Byte.valueOf((byte)state)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        awaitState(state);
    }

    /** The main menu with its first row selected, wherever the last test left the game. */
    public static void atMainMenu() throws Exception {
        boot();
        ui(() -> {
            // Clears the menu selection and any pause or message left by an earlier test, so row
            // counts always start from 0.
            GameCanvas.selectedIndex = 0;
            GameCanvas.cursorAnim = 0;
            scene.paused = false;
            GameScene.showingMessage = false;
        });
        enter(2);
    }

    /** Chooses a main-menu row with DOWN and FIRE. */
    public static void mainMenuRow(int row) throws Exception {
        atMainMenu();
        for (int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
    }

    /** A game started as GameCanvas starts one, in play, with no target rising by itself. */
    public static GameScene play(int mode, int session, int stage) throws Exception {
        atMainMenu();
        ui(() -> scene.startGame((byte)mode, (short)session, (byte)stage, 0, 0));
        enter(3);
        // Puts the next automatic rise beyond any levelTime, so only raise() puts targets up.
        ui(() -> scene.nextRiseTime = Integer.MAX_VALUE);
        return scene;
    }

    /** Raises a white target (or a red one) in a cell until the test shoots it. */
    public static void raise(int cell, boolean red) throws Exception {
        ui(() -> {
            // 600000 ms ahead keeps the target up far longer than any test runs.
            scene.dropTime[cell] = scene.levelTime + 600000;
            scene.redTarget[cell] = red;
        });
    }

    /** Hits the last target of the level under the crosshair. */
    public static void clearLevel() throws Exception {
        ui(() -> scene.remainingTargets = 1);
        raise(scene.cursor, false);
        press(FIRE);
    }

    /** Lets the level's time run out. */
    public static void timeUp() throws Exception {
        ui(() -> scene.levelTime = scene.timeLimit);
        idle();
    }

    /** Presses a game action (UP, DOWN, LEFT, RIGHT, FIRE), or a digit key given as '0'-'9'. */
    public static void press(int key) throws Exception {
        // Values from 48 ('0') upward are passed on as key codes; game actions are turned into key
        // codes with getKeyCode.
        canvas.keyPressed(key >= 48 ? key : canvas.getKeyCode(key));
        idle();
    }

    /** Clicks the soft key that shows the command of slot 0 or 1 of the current state. */
    public static void soft(int slot) throws Exception {
        // commandTable is indexed by the current state, then by the soft-key slot.
        canvas.commandAction(GameCanvas.commandTable[canvas.state][slot], canvas);
        idle();
    }

    public static void awaitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (canvas.state != state && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("state", state, canvas.state);
    }

    /** Runs r on the display thread between two frames of the game loop, and waits for it. */
    public static void ui(Runnable r) throws Exception {
        // done[0] is null while r runs, then holds the RuntimeException r threw, or "" if it
        // finished. The wait gives up after 5 s.
        final Object[] done = new Object[1];
        midlet.display.callSerially(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                done[0] = e;
            }
            synchronized (done) {
                if (done[0] == null)
                    done[0] = "";
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (done[0] == null && System.currentTimeMillis() < end)
                done.wait(100);
        }
        if (done[0] instanceof RuntimeException)
            throw (RuntimeException)done[0];
    }

    /** Waits until the queued keys are handled and a frame has passed. */
    public static void idle() throws Exception {
        // A second call also covers work queued while the first one ran.
        ui(() -> { });
        ui(() -> { });
    }

    /** Empties every record store but the options, as Reset does. */
    public static void clearRecords() {
        // Stores 1 to 6 only; store 0 with the options is left alone.
        for (int i = 1; i < 7; i++) {
            Strings.deleteStore(i);
            Strings.createStore(i);
        }
    }

    /** Fills a rank table so that no result earns a record. */
    public static void fillTable(int store, int value) {
        // Sets field 1 of ranks 0 to 7.
        for (int i = 0; i < 8; i++)
            Strings.setInt(store, i, 1, value);
    }
}
