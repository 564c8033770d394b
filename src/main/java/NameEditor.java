import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A name typed phone-style on the digit keys, for a new record. */
public final class NameEditor {

    /**
     * Indexed by digit: 0 types a space and 1 has no letters, so handleKey ignores key 1.
     */
    private static final String[] KEY_LETTERS = {
        " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
    };

    public Font font;
    public long blinkStartTime;

    private int maxLength;
    private int width;
    private StringBuffer name;
    // the digit whose letter is not confirmed yet, -1 for none, its letter and when it was typed
    private int pendingKey = -1;
    private int pendingIndex;
    private long pendingTime;
    private boolean cursorShown;

    public static NameEditor create(Font f, int maxLength, int width) {
        NameEditor editor = new NameEditor();
        editor.font = f;
        editor.maxLength = maxLength;
        editor.width = width;
        // The editor starts from the name stored in store 6, read as bytes in the platform's
        // default encoding.
        editor.name = new StringBuffer(new String(Strings.getBytes(6, 0, 0)));
        return editor;
    }

    /** Digits type letters, LEFT deletes; "" when the name changed, null otherwise. */
    public String handleKey(int key) {
        long now = System.currentTimeMillis();
        if (key == Canvas.LEFT) {
            // LEFT first drops an unconfirmed letter, and only then deletes confirmed ones.
            if (this.pendingKey != -1)
                this.pendingKey = -1;
            else if (this.name.length() > 0)
                this.name.setLength(this.name.length() - 1);
            else
                return null;
            return "";
        }
        if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9 || key == Canvas.KEY_NUM1)
            return null;
        int digit = key - Canvas.KEY_NUM0;
        // The same digit again within a second moves to its next letter: 2 pressed three times
        // types C. Key 0 has one letter and stays a space.
        if (digit == this.pendingKey && now - this.pendingTime < 1000) {
            this.pendingIndex = (this.pendingIndex + 1) % KEY_LETTERS[digit].length();
        } else {
            // Another digit, or the same one after a second, confirms the pending letter first; a
            // full name takes no new letter.
            finish();
            if (this.name.length() >= this.maxLength)
                return null;
            this.pendingKey = digit;
            this.pendingIndex = 0;
        }
        this.pendingTime = now;
        return "";
    }

    /** The Next soft key: the pending letter is kept and the next one starts a new slot. */
    public void nextSlot() {
        finish();
    }

    public void finish() {
        if (this.pendingKey != -1) {
            this.name.append(KEY_LETTERS[this.pendingKey].charAt(this.pendingIndex));
            this.pendingKey = -1;
        }
    }

    public byte[] getNameBytes() {
        // A pending letter is not in these bytes until finish has confirmed it.
        return this.name.toString().getBytes();
    }

    /** True when the cursor blinks or a letter is confirmed by time, so the name is redrawn. */
    public boolean update() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // A pending letter is confirmed after a second without a key, even if no key comes.
        if (this.pendingKey != -1 && now - this.pendingTime >= 1000) {
            finish();
            changed = true;
        }
        // The cursor is shown and hidden in turns of 500 ms counted from blinkStartTime.
        boolean shown = ((now - this.blinkStartTime) / 500) % 2 == 0;
        if (shown != this.cursorShown) {
            this.cursorShown = shown;
            changed = true;
        }
        return changed;
    }

    public void paint(Graphics g, int x, int y) {
        g.setFont(this.font);
        String shown = this.name.toString();
        if (this.pendingKey != -1)
            shown += KEY_LETTERS[this.pendingKey].charAt(this.pendingIndex);
        // the end of a name too wide for the line is kept in view
        while (shown.length() > 0 && this.font.stringWidth(shown) > this.width - 4)
            shown = shown.substring(1);
        g.drawString(shown, x, y, Graphics.TOP | Graphics.LEFT);
        int w = this.font.stringWidth(shown);
        if (this.pendingKey != -1) {
            // A pending letter is underlined instead of showing the cursor.
            int letterWidth = this.font.charWidth(shown.charAt(shown.length() - 1));
            g.drawLine(x + w - letterWidth, y + this.font.getHeight() - 1, x + w - 1, y + this.font.getHeight() - 1);
        } else if (this.cursorShown) {
            g.fillRect(x + w + 1, y + 1, 2, this.font.getHeight() - 2);
        }
    }
}
