/*
 * Keeps item labels and the selected index, draws them centred in the given width and moves the
 * selection on keys. A list stacks the items in rows of font height plus 4; a compact menu sets
 * them side by side in one centred row with 12-pixel gaps. The selected item is drawn on a filled
 * box. handleKey returns the chosen label on FIRE.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A choice of items: a list moved with UP/DOWN, or a compact row moved with LEFT/RIGHT. */
public final class Menu {

    /**
     * Set by the caller before paint, handleKey or a list's getHeight.
     */
    public String[] items;
    public byte selected;

    private short width;
    private Font font;
    private boolean compact;

    private Menu(short width, Font f, boolean compact) {
        this.width = width;
        this.font = f;
        this.compact = compact;
    }

    public static Menu createList(short width, Font f) {
        return new Menu(width, f, false);
    }

    public static Menu createCompact(short width, Font f) {
        return new Menu(width, f, true);
    }

    private int rowHeight() {
        return this.font.getHeight() + 4;
    }

    public int getHeight() {
        // a compact menu is one row whatever its items, so it has a height before it has items
        return this.compact ? rowHeight() : this.items.length * rowHeight();
    }

    public void paint(Graphics g, int y) {
        g.setFont(this.font);
        int gap = 12;
        int x = 0;
        if (this.compact) {
            // Starting at -gap counts one gap fewer than items: widths 40 and 30 give 82.
            int total = -gap;
            for (int i = 0; i < this.items.length; i++)
                total += this.font.stringWidth(this.items[i]) + gap;
            x = (this.width - total) / 2;
        }
        for (int i = 0; i < this.items.length; i++) {
            int w = this.font.stringWidth(this.items[i]);
            int itemX = this.compact ? x : (this.width - w) / 2;
            if (i == this.selected) {
                g.setColor(33023);
                g.fillRect(itemX - 4, y, w + 8, rowHeight());
                g.setColor(16777215);
            } else {
                g.setColor(13619199);
            }
            g.drawString(this.items[i], itemX, y + 2, Graphics.TOP | Graphics.LEFT);
            if (this.compact)
                x += w + gap;
            else
                y += rowHeight();
        }
    }

    /** FIRE chooses the selected item; a move returns ""; anything else null. */
    public String handleKey(int key) {
        if (key == Canvas.FIRE)
            return this.items[this.selected];
        int step = 0;
        if (this.compact ? key == Canvas.LEFT || key == Canvas.KEY_NUM4 : key == Canvas.UP || key == Canvas.KEY_NUM2)
            step = -1;
        else if (this.compact ? key == Canvas.RIGHT || key == Canvas.KEY_NUM6 : key == Canvas.DOWN || key == Canvas.KEY_NUM8)
            step = 1;
        int next = this.selected + step;
        // The selection does not wrap: past either end it stays and the key gives null.
        if (step == 0 || next < 0 || next >= this.items.length)
            return null;
        this.selected = (byte)next;
        return "";
    }
}
