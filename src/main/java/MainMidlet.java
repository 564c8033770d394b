/*
 * Starts the MIDlet and gives the other classes shared helpers: image and sound loading,
 * vibration, time formatting, text wrapping and arrow drawing. startApp builds the GameCanvas only
 * on its first call and on later calls shows it again. Sound and vibration settings are read from
 * record 0 of store 0 at that first start and kept in static fields the setters change. One Player
 * is held at a time: playSound closes the last one before starting, and pausing or destroying the
 * app closes it.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    // 0: the select command takes the first soft key slot.
    public static int softKeyLayout = 0;
    public static int menuItemCount = Strings.mainMenuLabels.length;

    public Display display;
    private GameCanvas canvas;

    /**
     * Set on the first startApp; before that vibrate does nothing.
     */
    private static MainMidlet instance;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static Player player;

    protected void startApp() {
        // display is null only on the first call, so the canvas is built once.
        if (this.display == null) {
            instance = this;
            soundEnabled = Strings.getInt(0, 0, 0) != 0;
            vibrationEnabled = Strings.getInt(0, 0, 1) != 0;
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
            // The splash state is set before the canvas is shown: the emulator calls showNotify
            // before the canvas is current, and a state change from there cannot repaint.
            this.canvas.loadAndStart();
            this.display.setCurrent(this.canvas);
        } else {
            this.display.setCurrent(this.canvas);
        }
    }

    protected void pauseApp() {
        stopSound();
    }

    public void destroyApp(boolean unconditional) {
        stopSound();
        notifyDestroyed();
    }

    public static Image loadImage(int i) {
        try {
            // Images are named by number at the root of the jar; one that cannot be loaded gives
            // null.
            return Image.createImage("/" + i + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static void playSound(int id) {
        if (!soundEnabled)
            return;
        stopSound();
        try {
            InputStream in = MainMidlet.class.getResourceAsStream("/" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            // a sound that cannot play is left out
        }
    }

    public static void stopSound() {
        // The field is cleared before closing, so a close that fails still leaves no player held.
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static void vibrate(int ms) {
        if (vibrationEnabled && instance != null)
            instance.display.vibrate(ms);
    }

    public static String formatTime(int seconds) {
        // 125 seconds give "2:05".
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }

    /** The lines of s from character from on, broken at spaces and '\n', none wider than width. */
    public static String[] wrapText(Font f, String s, int width, int from) {
        Vector lines = new Vector();
        int length = s.length();
        int start = from;
        // Each pass takes one line: end moves on one character at a time while the text from start
        // still fits.
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            while (end < length && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ')
                    lastSpace = end;
                if (f.substringWidth(s, start, end + 1 - start) > width)
                    break;
                end++;
            }
            // The line stops at the end of the text, at a '\n', or at a space that would not fit;
            // that character is dropped and the next line starts after it.
            if (end == length || s.charAt(end) == '\n' || s.charAt(end) == ' ') {
                lines.addElement(s.substring(start, end));
                start = end + 1;
            } else if (lastSpace > start) {
                lines.addElement(s.substring(start, lastSpace));
                start = lastSpace + 1;
            } else {
                // a word wider than the line is cut where it stops fitting
                if (end == start)
                    end++;
                lines.addElement(s.substring(start, end));
                start = end;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static short fitToLines(Font f, short h) {
        int lineHeight = f.getHeight();
        // Height is rounded down to whole lines: 50 with 16-pixel lines gives 48.
        return (short)(h / lineHeight * lineHeight);
    }

    public static short drawWrapped(Graphics g, String s, int x, int y, int width, Font f) {
        String[] lines = wrapText(f, s, width, 0);
        drawLines(g, lines, x, y, f);
        // The y just below the last line drawn.
        return (short)(y + lines.length * f.getHeight());
    }

    public static void drawLines(Graphics g, String[] lines, int x, int y, Font f) {
        g.setFont(f);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
        }
    }

    /** A triangle in the w x h box at x,y pointing left/up (dir -1) or right/down (dir 1). */
    public static void drawArrow(Graphics g, boolean vertical, int x, int y, int w, int h,
                                 int fill, int outline, int outlineWidth, int dir, int shift) {
        // shift moves the whole triangle further in the direction it points.
        if (vertical)
            y += dir * shift;
        else
            x += dir * shift;
        int tipX, tipY, aX, aY, bX, bY;
        if (vertical) {
            tipX = x + w / 2;
            tipY = dir < 0 ? y : y + h;
            aX = x;
            bX = x + w;
            aY = bY = dir < 0 ? y + h : y;
        } else {
            tipY = y + h / 2;
            tipX = dir < 0 ? x : x + w;
            aY = y;
            bY = y + h;
            aX = bX = dir < 0 ? x + w : x;
        }
        g.setColor(fill);
        g.fillTriangle(tipX, tipY, aX, aY, bX, bY);
        g.setColor(outline);
        for (int i = 0; i < outlineWidth; i++) {
            g.drawLine(tipX, tipY, aX, aY);
            g.drawLine(aX, aY, bX, bY);
            g.drawLine(bX, bY, tipX, tipY);
        }
    }
}
