/*
 * Holds the game's English texts in an array indexed by number, the labels built from them, and
 * small records in MIDP record stores named "store" plus a number. Each record is a list of byte
 * fields; getInt and setInt keep an int as four big-endian bytes in one field, on top of getBytes
 * and setBytes. Every read or write opens the store, works on one record and closes it, so no
 * store handle is shared between calls. Failures are swallowed: a failed read gives an empty
 * field, which getInt turns into 0, and a failed write is dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** The game's texts and labels, and the records it keeps in the phone's record stores. */
public final class Strings {

    /**
     * Indices without a text hold "", so any index 0-150 gives a string.
     */
    public static final String[] text = new String[151];

    public static String[] mainMenuLabels;
    public static String[] optionOnLabels = {"Sound: on", "Vibration: on"};
    public static String[] optionOffLabels = {"Sound: off", "Vibration: off"};
    public static String[] unitNames = {"Pistol", "Rifle", "Shotgun"};
    public static String[] unitLabels = {"Magazine", "Extra time", "Spread"};

    static {
        for (int i = 0; i < text.length; i++)
            text[i] = "";
        text[0] = "Career";
        text[1] = "Time trial";
        text[2] = "Records";
        text[4] = "Reset";
        text[5] = "Options";
        text[6] = "Help";
        text[7] = "About";
        text[8] = "Exit";
        // GameScene's own words, for the row above the field
        text[9] = "Bonus";
        text[10] = "Reload";
        text[54] = "Reset deletes all records, the progress of every unit and the saved career "
            + "game. Your options are kept. Reset now?";
        text[57] = "Pop-Up Range\n\nA target-shooting game for Java ME phones (MIDP 2.0, CLDC 1.1).\n\n"
            + "Targets pop up on a field of four by four cells. Aim, shoot them before they drop, "
            + "and clear level after level in the career, or race the clock in the time trial.\n\n"
            + "Three units: Pistol, Rifle and Shotgun, each promoted as its career goes on.\n\n"
            + "Version 1.0";
        text[58] = "You quit a career game before. Pick it up where you left it, or start a new one.";
        text[59] = "Level %0";
        text[61] = "Your unit has come this far in its career. Start again from level 1, or go on "
            + "from the level it has reached.";
        text[62] = "Start";
        text[63] = "Leave this game? A career game is saved and can be resumed from the main menu.";
        text[64] = "Close the game?";
        text[65] = "This game has been saved twice. This is the last time it can be resumed: "
            + "quit it again and it is lost. Resume it?";
        text[66] = "Last resume";
        text[67] = "Top scores";
        text[68] = "Best times";
        text[69] = "Main menu";
        text[70] = "Menu";
        text[71] = "New game";
        text[72] = "Yes";
        text[73] = "No";
        text[74] = "Continue";
        text[75] = "Resume";
        text[76] = "Back";
        text[77] = "Resume game";
        text[78] = "Quit";
        text[79] = "OK";
        text[80] = "Next";
        text[83] = "Level %0";
        text[84] = "Skip to level %0";
        text[85] = "Results";
        text[86] = "Shots";
        text[87] = "Total time";
        text[88] = "Score";
        text[89] = "Choose your unit";
        text[90] = "Level cleared";
        text[91] = "Time";
        text[92] = "Play next:";
        text[93] = "Bonus round";
        text[94] = "Points";
        text[95] = "Penalties: %0";
        text[96] = "Avoid the red targets!";
        text[98] = "Perfect: no penalties!";
        text[99] = "Perfect bonus";
        text[101] = "Total";
        text[102] = "Level";
        text[103] = "Continue the career from level %0?";
        text[106] = "Time";
        text[107] = "Play the time trial again?";
        text[108] = "Levels done";
        text[110] = "Best time";
        text[111] = "New record!";
        text[112] = "You scored %0 points.";
        text[113] = "Your time: %0.";
        text[114] = "Enter your name: keys 2-9 type letters, 0 a space, left deletes, Next moves on. "
            + "OK saves.";
        text[115] = "Promotion!";
        text[116] = "%0 is now available";
        text[117] = "%0 cleared level %1.";
        text[118] = "%0: more points per hit";
        text[119] = "%0: %1 shots";
        text[120] = "%0: targets stay up longer";
        text[121] = "%0: %1 extra seconds";
        text[122] = "%0: the shot also covers the cell to the right";
        text[123] = "%0: the shot also covers the cell below";
        text[124] = "%0: the shot also covers the cell to the left";
        text[125] = "%0: the shot also covers the cell above";
        text[136] = "Saving...";
        text[138] = "Loading...";
        text[141] = "Please wait...";
        text[142] = "Controls";
        text[143] = "Rules";
        text[144] = "Units";
        text[145] = "Aim: the arrow keys or 2, 4, 6 and 8 move the crosshair one cell.\n\n"
            + "Shoot: the middle key or 5.\n\n"
            + "Menu: the %U during play opens the game menu: resume, options, help, or back to "
            + "the main menu.\n\n"
            + "In menus, up and down (or left and right) move the highlight and the middle key "
            + "chooses.\n\n"
            + "Records: left and right switch between the score table and the time table.";
        text[146] = "Targets rise in the cells of the field and drop again after a while. Shoot "
            + "every target of a level before its time runs out; each shot counts, hit or miss.\n\n"
            + "Level n has 5 + n targets and 30 seconds; higher levels raise targets faster, more "
            + "at once and for a shorter time. Run out of time and the career is over.\n\n"
            + "Levels 3, 7, 11 and so on are followed by a 20-second bonus round: white targets "
            + "earn points, red ones cost a penalty. Without penalties the points count double.\n\n"
            + "Clearing level 4, 8, 12 and so on for the first time promotes your unit. Quit from "
            + "the game menu to save a career game and resume it later; saved a third time, it "
            + "is lost.\n\n"
            + "Time trial: hit 20 targets as fast as you can.";
        text[147] = "Pistol: a magazine of 3 shots, 4 from the first promotion, 5 from the fourth "
            + "and 6 from the eighth. An empty magazine takes a second to reload.\n\n"
            + "Rifle: extra seconds on every career level, up to 35. Promote the Pistol twice to "
            + "unlock it.\n\n"
            + "Shotgun: its shot grows to the cell to the right, below, to the left and above "
            + "as it is promoted. Promote the Rifle four times to unlock it.\n\n"
            + "Every promotion earns more points per hit and keeps targets up longer.";
        text[148] = "Paused: press a key";
        text[149] = "right soft key";
        text[150] = "left soft key";
        // Built after the texts are set; text 3 is not among them.
        mainMenuLabels = new String[] {text[0], text[1], text[2], text[4], text[5], text[6], text[7], text[8]};
    }

    public static String format(int i, String a) {
        // One argument, for "%0".
        return formatArgs(i, new String[] {a});
    }

    /** text[i] with a[k] in place of each "%k". */
    public static String formatArgs(int i, String[] a) {
        // Every "%k" is replaced by a[k], in order of k: text 117 with {"Pistol", "8"} gives
        // "Pistol cleared level 8.".
        String s = text[i];
        for (int k = 0; k < a.length; k++) {
            String key = "%" + k;
            int at;
            while ((at = s.indexOf(key)) != -1)
                s = s.substring(0, at) + a[k] + s.substring(at + key.length());
        }
        return s;
    }

    public static int getInt(int store, int record, int field) {
        byte[] b = getBytes(store, record, field);
        // A missing field, or one not 4 bytes long, reads as 0.
        if (b.length != 4)
            return 0;
        // Only the first byte keeps its sign; the others are masked to 0-255 so a negative byte
        // does not spread its sign. Bytes {0, 0, 1, -12} give 256 + 244 = 500.
        return (b[0] << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
    }

    public static void setInt(int store, int record, int field, int value) {
        // High byte first, as getInt reads them.
        setBytes(store, record, field,
            new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
    }

    public static byte[] getBytes(int store, int record, int field) {
        Vector fields = readRecord(store, record);
        // A field past the record's end reads as empty.
        if (field < fields.size())
            return (byte[])fields.elementAt(field);
        return new byte[0];
    }

    /** Each record of a store is the RMS record record + 1: its fields, each a length and bytes. */
    public static void setBytes(int store, int record, int field, byte[] bytes) {
        RecordStore rs = null;
        try {
            // Opening with create set makes the store on its first write.
            rs = RecordStore.openRecordStore(storeName(store), true);
            // RMS record ids start at 1, so empty records are added until id record + 1 exists;
            // record 2 needs ids 1 to 3.
            while (rs.getNextRecordID() <= record + 1)
                rs.addRecord(new byte[0], 0, 0);
            Vector fields = parse(rs.getRecord(record + 1));
            // Missing fields before this one are filled with empty ones, so field indices keep
            // their places.
            while (fields.size() <= field)
                fields.addElement(new byte[0]);
            fields.setElementAt(bytes, field);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            // The whole record is written again, each field as a 2-byte length and its bytes,
            // which parse reads back as an unsigned length up to 65535.
            for (int i = 0; i < fields.size(); i++) {
                byte[] b = (byte[])fields.elementAt(i);
                data.writeShort(b.length);
                data.write(b);
            }
            byte[] raw = out.toByteArray();
            rs.setRecord(record + 1, raw, 0, raw.length);
        } catch (Exception e) {
            return;
        } finally {
            // The store is closed whether the write worked or not.
            close(rs);
        }
    }

    public static void createStore(int store) {
        try {
            // Opening with create and closing again leaves the store made but empty.
            close(RecordStore.openRecordStore(storeName(store), true));
        } catch (Exception e) {
            return;
        }
    }

    public static void deleteStore(int store) {
        try {
            // The whole store and all its records go; a store that does not exist is ignored.
            RecordStore.deleteRecordStore(storeName(store));
        } catch (Exception e) {
            return;
        }
    }

    private static String storeName(int store) {
        return "store" + store;
    }

    private static Vector readRecord(int store, int record) {
        RecordStore rs = null;
        try {
            // Opening without create keeps reads from making stores; a missing store fails into
            // the catch.
            rs = RecordStore.openRecordStore(storeName(store), false);
            // A record not added yet reads as no fields.
            if (rs.getNextRecordID() > record + 1)
                return parse(rs.getRecord(record + 1));
        } catch (Exception e) {
            // a store never written reads as empty
        } finally {
            close(rs);
        }
        return new Vector();
    }

    private static Vector parse(byte[] raw) throws java.io.IOException {
        Vector fields = new Vector();
        // RMS gives null for a record that holds no data, such as one added by setBytes as
        // padding.
        if (raw == null)
            return fields;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        // available counts the bytes left in the array, so the loop ends after the last field.
        while (in.available() > 0) {
            byte[] b = new byte[in.readUnsignedShort()];
            in.readFully(b);
            fields.addElement(b);
        }
        return fields;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                return;
            }
        }
    }
}
