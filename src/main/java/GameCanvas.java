/*
 * Drives the game's single MIDP canvas as a state machine: the byte `state` picks which screen is
 * ticked and painted and which two soft-key commands are attached. Key presses and soft-key
 * commands are pushed into a six-slot ring buffer. Each frame, `run()` takes at most one queued
 * key through `handleKey`, then calls `tick`, repaints and reschedules itself with
 * `Display.callSerially`. Every state change goes through `setState`, which swaps the command pair
 * from `commandTable`, clears the queue, runs `onStateEnter` to prepare texts or load images, and
 * forces a full redraw. Menus, wrapped help texts and their scroll counts are built once in the
 * static initializer, while gameplay (state 3) is handed to `GameScene`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all screen data is static, so it is shared by every instance and outlives a state change;
 * screens reuse values such as `contentY` and `fullRedraw` between paints.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, GameCallbacks {

    /**
     * Owning midlet; its `display` schedules the frame loop and `destroyApp` is called from the
     * exit screen.
     */
    public MainMidlet midlet;

    /**
     * Drawn centred by `paintBackground` when non-null; it is loaded lazily on entering state 2
     * and dropped by `releaseImages`.
     */
    public Image background;
    /**
     * Slots 0 to 2 are loaded from images 7 to 9 on entering state 2; the unit-selection screen
     * shows `icons[n]` when unit n is unlocked.
     */
    public Image[] icons = new Image[3];
    /**
     * Only slots 1 and 2 are ever loaded (images 10 and 11); slot 0 stays null and is never read,
     * because unit 0 always uses `icons[0]`.
     */
    public Image[] altIcons = new Image[3];
    /**
     * Its height positions every main-menu row, so state 2 must load it before that screen paints.
     */
    public Image cursorImage;

    /**
     * Set by `releaseImages` and cleared once state 2 has reloaded the images; while it is set,
     * the unit-selection screen paints nothing rather than draw null icons.
     */
    public boolean imagesReleased;

    private boolean saving = false;
    /**
     * These two static flags make `paint` replace the whole frame with a single centred message,
     * and they are set only around synchronous work.
     */
    public static boolean showingLoading = false;
    public static boolean showingPleaseWait = false;

    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final int menuFontHeight = menuFont.getHeight();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int lineHeight = font.getHeight();
    /**
     * Scroll positions for the help and about pages are counted in steps one pixel shorter than a
     * text line.
     */
    public static final byte rowStep = (byte)(lineHeight - 1);
    /**
     * Layout is fixed at 240 by 266 pixels, and the half values serve as the centre point for
     * centred drawing.
     */
    public static final int kScreenWidth = 240;
    public static final int kScreenHeight = 266;
    public static final int kHalfWidth = 120;
    public static final int kHalfHeight = 133;

    /**
     * Filled by `loadAndStart` and released by setting the array to null once the splash sequence
     * ends.
     */
    public static Image[] splashFrames = new Image[3];

    // ring buffer of pending key codes, consumed once per frame
    private int[] keyQueue;
    /**
     * Index of the next key to consume; the queue is empty when it equals `keyTail`.
     */
    private byte keyHead;

    /**
     * Next free write slot. One slot is always left empty so that a full queue ((tail+1)%6 ==
     * head) can be told apart from an empty one, which leaves room for five waiting keys.
     */
    private byte keyTail;
    /**
     * Command priority follows `softKeyLayout`: with layout 0, start and select get priority 1 and
     * back and next get priority 2, and layout 1 reverses this.
     */
    public static final Command startCommand = new Command(Strings.text[70], Command.SCREEN, MainMidlet.softKeyLayout + 1);
    public static final Command backCommand = new Command(Strings.text[76], Command.SCREEN, MainMidlet.softKeyLayout == 0 ? 2 : 1);
    public static final Command selectCommand = new Command(Strings.text[79], Command.SCREEN, MainMidlet.softKeyLayout + 1);
    public static final Command nextCommand = new Command(Strings.text[80], Command.SCREEN, MainMidlet.softKeyLayout == 0 ? 2 : 1);
    /**
     * Blank-labelled filler. With layout 1 it takes slot 0 of a row so the real select or start
     * command sits in slot 1.
     */
    public static final Command blankCommand = new Command(" ", Command.SCREEN, 1);

    /**
     * Current screen, used as the row index into `commandTable` and as the selector in
     * `handleKey`, `tick`, `onStateEnter` and `paintState`. State 0 has no commands and shows
     * nothing, state 1 is the splash, state 2 is the main menu and state 3 is gameplay.
     */
    public byte state;
    public GameScene gameScene;

    /**
     * Set by `setState` and `showNotify`, and cleared by `paint` after a non-gameplay frame, so a
     * screen redraws everything once and then only what changed.
     */
    public static boolean fullRedraw = true;

    /**
     * Set whenever a highlighted item or a scroll position changes, so the next paint redraws just
     * the menu or text area.
     */
    public static boolean itemChanged = true;

    /**
     * Y position where a screen's fixed text ends; it is computed during the full redraw and
     * reused by later partial redraws to place the menu in the same spot.
     */
    public static short contentY;
    /**
     * Each row holds the two soft-key commands of the state with that number, where a null entry
     * means no command; 31 rows cover states 0 to 30.
     */
    public static final Command[][] commandTable = new Command[31][2];

    public static Image splashImage;
    /**
     * A value of -1 means no splash frame has been shown yet; frames 0 to 2 then follow in turn.
     */
    public static int splashIndex = -1;
    /**
     * Milliseconds left on the current splash frame; zero makes the next tick advance at once.
     */
    public static int splashTimer;

    public static long lastFrameTime;

    /**
     * Background fill for each splash frame, indexed by `splashIndex`.
     */
    public static int[] splashColors = {0, 13434880, 0};

    public static byte selectedIndex;
    /**
     * Set to 200 ms when the main-menu highlight moves and counted down by `tick`; `paintState`
     * turns the remaining time into the slide-in offsets of the cursor and label.
     */
    public static short cursorAnim;

    public static long lastAnimTime;

    /**
     * Main-menu rows that need repainting, one flag per entry of `Strings.mainMenuLabels`.
     */
    public static boolean[] rowDirty = new boolean[MainMidlet.menuItemCount];

    public static Menu pauseMenu;
    public static String[] pauseMenuItems;
    /**
     * State to return to when select is pressed on the options screen; -1 means select only
     * toggles and never leaves.
     */
    public static byte optionsReturnState;
    public static Menu optionsMenu;
    public static String[] optionsMenuItems;
    public static Menu nextLevelMenu;

    public static String levelScoreText;
    public static String levelShotsText;
    public static String levelTimeText;
    /**
     * Both `nextLevel` and `skipLevel` are computed by `updateStatusTexts` and are the targets the
     * next-level menu starts.
     */
    public static short nextLevel;
    public static short skipLevel;
    public static Menu confirmMenu;
    public static String pointsText;
    public static String penaltiesText;
    public static String deductionText;
    public static String perfectBonusText;
    public static String totalText;
    public static Menu continueMenu;
    public static String levelValueText;
    public static String scoreText;
    public static String shotsText;
    public static String totalTimeText;
    public static short displayedLevel;
    public static Menu playAgainMenu;
    public static String trialTimeText;
    public static String trialScoreText;
    public static String trialShotsText;
    /**
     * State returned once a name has been entered; 8 means a score record, and any other value
     * means a time record.
     */
    public static byte editMode;
    /**
     * Rank slot, from 0 to 7, where the new record is inserted.
     */
    public static byte editMinIndex;
    public static NameEditor nameEditor;
    public static Menu yesNoMenu;

    /**
     * Selects the records table shown: 0 is scores and 1 is times.
     */
    public static byte recordsTable;
    public static String[] scoreNames;
    public static String[] scoreValues;
    public static String[] timeNames;
    public static String[] timeValues;
    /**
     * When set, entering the records screen rebuilds the four eight-row tables from storage; it is
     * set after a new record is written or after a reset.
     */
    public static boolean rankingsDirty;
    public static Menu helpMenu;
    public static byte helpReturnState;
    public static byte pageOneReturnState;
    /**
     * Each help page keeps a return state, a viewport height, its wrapped lines, the total text
     * height, the number of scroll positions and the current position.
     */
    public static short viewportHeight1;
    public static String[] pageOneLines;
    public static short pageOneTextHeight;
    public static short pageOnePageCount;
    public static short pageOneIndex;
    public static byte pageTwoReturnState;
    public static short viewportHeight2;
    public static String[] pageTwoLines;
    public static short pageTwoTextHeight;
    public static short pageTwoPageCount;
    public static short pageTwoIndex;
    public static byte pageThreeReturnState;
    public static short viewportHeight3;
    public static String[] pageThreeLines;
    public static short pageThreeTextHeight;
    public static short pageThreePageCount;
    public static short pageThreeIndex;

    public static short aboutViewportHeight;
    public static String[] aboutLines;
    public static short aboutTextHeight;
    public static short aboutPageCount;
    public static short aboutIndex;
    public static Menu resetMenu;
    public static String[] resetLines;
    public static short resetTextHeight;
    public static short resetPageCount;
    /**
     * Number of scroll positions on the reset screen, counting its text and the yes/no menu below
     * it; it is always at least 1.
     */
    public static short resetPages;
    public static short resetIndex;
    public static Menu exitMenu;

    /**
     * A value of -2 means no game type has been picked yet; the main menu sets 1 for its first
     * entry and 0 for its second, and the unit-selection screen branches on it.
     */
    public static byte careerMode;
    /**
     * Per-unit progress read from store 1. Unit 1 unlocks when `unitLevels[0]` is at least 2, and
     * unit 2 unlocks when `unitLevels[1]` is at least 4.
     */
    public static byte[] unitLevels;
    /**
     * Stored times divided by 1000, so whole seconds for `formatTime`.
     */
    public static int[] unitTimes;
    public static byte selectedUnit;
    public static Menu resumeMenu;
    /**
     * Both `savedLevel` and `savedUnit` describe the saved game read from store 2 and are used by
     * the resume and yes/no screens.
     */
    public static short savedLevel;
    public static byte savedUnit;
    public static Menu startMenu;
    /**
     * Unit chosen on the selection screen for the start menu (state 19); -1 means none has been
     * chosen yet.
     */
    public static byte startUnit;
    public static Menu quitMenu;
    public static Menu infoMenu;
    public static String detailLine1;
    public static String detailLine2;
    public static String summaryText;

    static {
        // Each block fills the command row for one state. With layout 1 the blank filler comes
        // first so the real command is in slot 1; otherwise the real command alone is in slot 0.
        if (MainMidlet.softKeyLayout == 1) {
            commandTable[2][0] = blankCommand;
            commandTable[2][1] = selectCommand;
        } else {
            commandTable[2][0] = selectCommand;
        }

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[3][0] = blankCommand;
            commandTable[3][1] = startCommand;
        } else {
            commandTable[3][0] = startCommand;
        }

        // `handleKey` compares the items returned by these menus against the same `Strings.text`
        // entries with `==`, so every items array must hold those exact string objects.
        pauseMenu = Menu.createList((short) kScreenWidth, font);
        pauseMenuItems = new String[4];

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[4][0] = blankCommand;
            commandTable[4][1] = selectCommand;
        } else {
            commandTable[4][0] = selectCommand;
        }

        pauseMenuItems[0] = Strings.text[75];
        pauseMenuItems[1] = Strings.text[5];
        pauseMenuItems[2] = Strings.text[6];
        pauseMenuItems[3] = Strings.text[69];
        pauseMenu.items = pauseMenuItems;

        optionsReturnState = -1;
        optionsMenu = Menu.createList((short) kScreenWidth, font);
        optionsMenuItems = new String[2];

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[5][0] = blankCommand;
            commandTable[5][1] = selectCommand;
        } else {
            commandTable[5][0] = selectCommand;
        }

        // Each option label is chosen from the stored flag in store 0: 0 selects the off label and
        // any other value the on label.
        for (int i = 0; i < 2; i++) {
            if (Strings.getInt(0, 0, i) == 0) {
                optionsMenuItems[i] = Strings.optionOffLabels[i];
            } else {
                optionsMenuItems[i] = Strings.optionOnLabels[i];
            }
        }

        optionsMenu.items = optionsMenuItems;
        nextLevelMenu = Menu.createList((short) kScreenWidth, font);

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[6][0] = blankCommand;
            commandTable[6][1] = selectCommand;
        } else {
            commandTable[6][0] = selectCommand;
        }

        confirmMenu = Menu.createList((short) kScreenWidth, font);
        confirmMenu.items = new String[]{Strings.text[79]};

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[7][0] = blankCommand;
            commandTable[7][1] = selectCommand;
        } else {
            commandTable[7][0] = selectCommand;
        }

        // States 26 and 27 get both select and back whatever the layout.
        commandTable[26][0] = selectCommand;
        commandTable[26][1] = backCommand;

        continueMenu = Menu.createCompact((short) kScreenWidth, font);

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[8][0] = blankCommand;
            commandTable[8][1] = selectCommand;
        } else {
            commandTable[8][0] = selectCommand;
        }

        continueMenu.items = new String[]{Strings.text[74], Strings.text[69]};
        playAgainMenu = Menu.createCompact((short) kScreenWidth, font);

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[9][0] = blankCommand;
            commandTable[9][1] = selectCommand;
        } else {
            commandTable[9][0] = selectCommand;
        }

        playAgainMenu.items = new String[]{Strings.text[74], Strings.text[69]};
        commandTable[27][0] = selectCommand;
        commandTable[27][1] = backCommand;
        nameEditor = NameEditor.create(boldFont, 10, kScreenWidth - 10);
        commandTable[10][0] = selectCommand;
        commandTable[10][1] = nextCommand;
        yesNoMenu = Menu.createCompact((short) kScreenWidth, font);

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[11][0] = blankCommand;
            commandTable[11][1] = selectCommand;
        } else {
            commandTable[11][0] = selectCommand;
        }

        yesNoMenu.items = new String[]{Strings.text[72], Strings.text[73]};
        scoreNames = new String[8];
        scoreValues = new String[8];
        timeNames = new String[8];
        timeValues = new String[8];
        rankingsDirty = true;

        if (MainMidlet.softKeyLayout == 0) {
            commandTable[12][0] = blankCommand;
            commandTable[12][1] = backCommand;
        } else {
            commandTable[12][0] = backCommand;
        }

        helpMenu = Menu.createList((short) kScreenWidth, font);
        helpReturnState = -1;
        commandTable[13][0] = selectCommand;
        commandTable[13][1] = backCommand;
        helpMenu.items = new String[]{Strings.text[142], Strings.text[143], Strings.text[144]};

        pageOneReturnState = -1;
        if (MainMidlet.softKeyLayout == 0) {
            commandTable[28][0] = blankCommand;
            commandTable[28][1] = backCommand;
        } else {
            commandTable[28][0] = backCommand;
        }

        viewportHeight1 = MainMidlet.fitToLines(font, (short) 199);
        pageOneLines = null;

        if (MainMidlet.softKeyLayout == 0) {
            // The `%U` placeholder in the first help text is replaced by one of two strings
            // depending on the soft-key layout, and the result is wrapped to 230 pixels.
            pageOneLines = MainMidlet.wrapText(font, replaceFirst(Strings.text[145], "%U", Strings.text[149]), 230, 0);
        } else {
            pageOneLines = MainMidlet.wrapText(font, replaceFirst(Strings.text[145], "%U", Strings.text[150]), 230, 0);
        }

        pageOneTextHeight = (short)(pageOneLines.length * lineHeight);
        // Scroll positions equal the overflow divided by `rowStep` rounded up, plus one for the
        // top. For example, with a 20-pixel line (so `rowStep` is 19), 15 lines give 300 pixels; a
        // 180-pixel viewport leaves 120, so (120+18)/19 = 7, and adding 1 gives 8 positions.
        pageOnePageCount = (short)(((pageOneTextHeight - viewportHeight1) + (rowStep - 1)) / rowStep + 1);

        pageTwoReturnState = -1;
        if (MainMidlet.softKeyLayout == 0) {
            commandTable[29][0] = blankCommand;
            commandTable[29][1] = backCommand;
        } else {
            commandTable[29][0] = backCommand;
        }

        viewportHeight2 = MainMidlet.fitToLines(font, (short) 199);
        pageTwoLines = MainMidlet.wrapText(font, Strings.text[146], 230, 0);
        pageTwoTextHeight = (short)(pageTwoLines.length * lineHeight);
        pageTwoPageCount = (short)(((pageTwoTextHeight - viewportHeight2) + (rowStep - 1)) / rowStep + 1);

        pageThreeReturnState = -1;
        if (MainMidlet.softKeyLayout == 0) {
            commandTable[30][0] = blankCommand;
            commandTable[30][1] = backCommand;
        } else {
            commandTable[30][0] = backCommand;
        }

        viewportHeight3 = MainMidlet.fitToLines(font, (short) 199);
        pageThreeLines = MainMidlet.wrapText(font, Strings.text[147], 230, 0);
        pageThreeTextHeight = (short)(pageThreeLines.length * lineHeight);
        pageThreePageCount = (short)(((pageThreeTextHeight - viewportHeight3) + (rowStep - 1)) / rowStep + 1);

        if (MainMidlet.softKeyLayout == 0) {
            commandTable[14][0] = blankCommand;
            commandTable[14][1] = backCommand;
        } else {
            commandTable[14][0] = backCommand;
        }

        aboutViewportHeight = MainMidlet.fitToLines(font, (short) 199);
        aboutLines = MainMidlet.wrapText(font, Strings.text[57], 230, 0);
        aboutTextHeight = (short)(aboutLines.length * lineHeight);
        aboutPageCount = (short)(((aboutTextHeight - aboutViewportHeight) + (rowStep - 1)) / rowStep + 1);
        resetMenu = Menu.createCompact((short) kScreenWidth, font);
        resetLines = MainMidlet.wrapText(font, Strings.text[54], 230, 0);
        // The reset screen scrolls its text together with the yes/no menu, so the menu height and
        // one more menu-font line are added to the text height.
        resetTextHeight = (short)(resetLines.length * lineHeight + resetMenu.getHeight() + menuFontHeight);
        // Unlike the help pages, a negative overflow is clamped next, so `resetPages` is at least
        // 1. For example, an overflow of -40 with a step of 19 gives (-40+18)/19 = -1, which is
        // clamped to 0 and gives 1 page.
        resetPageCount = (short)((resetTextHeight - aboutViewportHeight + (rowStep - 1)) / rowStep);
        resetPages = (short)(1 + (resetPageCount > 0 ? resetPageCount : 0));

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[15][0] = blankCommand;
            commandTable[15][1] = selectCommand;
        } else {
            commandTable[15][0] = selectCommand;
        }

        resetMenu.items = new String[]{Strings.text[72], Strings.text[73]};
        exitMenu = Menu.createCompact((short) kScreenWidth, font);

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[16][0] = blankCommand;
            commandTable[16][1] = selectCommand;
        } else {
            commandTable[16][0] = selectCommand;
        }

        exitMenu.items = new String[]{Strings.text[72], Strings.text[73]};
        commandTable[17][0] = selectCommand;
        commandTable[17][1] = backCommand;
        careerMode = -2;
        unitLevels = new byte[3];
        unitTimes = new int[3];
        resumeMenu = Menu.createCompact((short) kScreenWidth, font);
        commandTable[18][0] = selectCommand;
        commandTable[18][1] = backCommand;
        resumeMenu.items = new String[]{Strings.text[77], Strings.text[71]};

        startMenu = Menu.createCompact((short) kScreenWidth, font);
        commandTable[19][0] = selectCommand;
        commandTable[19][1] = backCommand;
        // The second start entry is filled with the resume session number when the unit-selection
        // screen sends the player here.
        startMenu.items = new String[]{Strings.format(83, "1"), ""};
        startUnit = -1;
        quitMenu = Menu.createCompact((short) kScreenWidth, font);

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[20][0] = blankCommand;
            commandTable[20][1] = selectCommand;
        } else {
            commandTable[20][0] = selectCommand;
        }

        quitMenu.items = new String[]{Strings.text[72], Strings.text[73]};
        infoMenu = Menu.createList((short) kScreenWidth, font);
        infoMenu.items = new String[]{Strings.text[79]};

        if (MainMidlet.softKeyLayout == 1) {
            commandTable[21][0] = blankCommand;
            commandTable[21][1] = selectCommand;
        } else {
            commandTable[21][0] = selectCommand;
        }
    }

    /**
     * Drops the references to the menu images so their memory can be reclaimed. Entering state 2
     * reloads every image that is null, and `imagesReleased` tells the unit screen not to paint
     * until then.
     */
    public final void releaseImages() {
        this.imagesReleased = true;
        this.background = null;
        for (int i = 0; i < 3; i++)
            this.icons[i] = null;
        for (int i = 0; i < 3; i++)
            this.altIcons[i] = null;
        this.cursorImage = null;
    }

    /**
     * The scene is created and started before anything else. The key queue starts empty in state
     * 0, whose command row is empty, and the canvas registers itself to receive soft-key commands
     * through `commandAction`.
     */
    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
        this.gameScene = new GameScene(this);
        this.gameScene.start();
        this.keyQueue = new int[6];
        this.keyHead = 0;
        this.keyTail = 0;
        this.state = 0;
        setCommandListener(this);
    }

    /**
     * Loads the three splash frames from images 0 to 2, starts the frame loop and enters the
     * splash state. If any step throws, the method returns quietly, and if the failure comes
     * before `callSerially` no frame loop is running.
     */
    public final void loadAndStart() {
        try {
            for (int i = 0; i < splashFrames.length; i++) {
                splashFrames[i] = MainMidlet.loadImage(i);
            }
            this.midlet.display.callSerially(this);
            setState((byte)1);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One frame: consume at most one key, advance the current state, request a paint, then
     * schedule the next frame. `callSerially` runs its target after the pending repaint has been
     * serviced, so frames are paced by painting, including the 20 ms sleep in `paint`.
     */
    public final void run() {
        pollKeyQueue();
        updateState();
        repaint();
        this.midlet.display.callSerially(this);
    }

    /**
     * `tick` returns the state it wants next; the transition runs only when that differs from the
     * current one.
     */
    private void updateState() {
        byte newState = tick();
        if (newState != this.state)
            setState(newState);
    }

    /**
     * Clears the key queue so keys pressed for the old screen cannot act on the new one. The old
     * commands are removed before `state` changes, because the row is looked up by the current
     * state.
     */
    private void setState(byte newState) {
        this.keyHead = 0;
        this.keyTail = 0;
        for (int i = 0; i < 2; i++) {
            if (commandTable[this.state][i] != null)
                removeCommand(commandTable[this.state][i]);
        }

        // New commands are added, then `onStateEnter` prepares the screen. `serviceRepaints`
        // flushes any paint already pending, and only afterwards is `fullRedraw` set, so the next
        // paint redraws the whole new screen.
        this.state = newState;
        for (int i = 0; i < 2; i++) {
            Command cmd;
            if ((cmd = commandTable[this.state][i]) != null)
                addCommand(cmd);
        }

        onStateEnter();
        serviceRepaints();
        fullRedraw = true;
    }

    /**
     * Handles only the key at the head of the queue. When `handleKey` returns -1, the key stays at
     * the head and is offered again on the next frame; otherwise it is removed and any state
     * change is applied.
     */
    private void pollKeyQueue() {
        byte newState;
        if (this.keyHead != this.keyTail &&
            (newState = handleKey(this.keyQueue[this.keyHead])) != -1) {
            this.keyHead = (byte)((this.keyHead + 1) % 6);
            if (newState != this.state)
                setState(newState);
        }
    }

    /**
     * Called when the canvas is hidden: sound stops, a splash in progress drops back to state 0 so
     * `showNotify` restarts it, and gameplay is paused.
     */
    public final void hideNotify() {
        MainMidlet.stopSound();
        if (this.state == 1)
            this.state = 0;
        if (this.state == 3 && this.gameScene != null)
            this.gameScene.paused = true;
    }

    /**
     * Restarts the splash from its first frame only when the canvas was in state 0, and in every
     * case forces a full redraw because the screen may have been overwritten.
     */
    public final void showNotify() {
        if (this.state == 0) {
            setState((byte)1);
            resetSplash();
        }
        fullRedraw = true;
    }

    /**
     * With the index at -1 and the timer at 0, the next splash tick advances straight to frame 0.
     */
    public final void resetSplash() {
        splashIndex = -1;
        splashTimer = 0;
        repaint();
    }

    public final void commandAction(Command cmd, Displayable d) {
        // soft keys are queued as the two lowest int values
        int key = -1;
        // Commands are matched by position in the current state's row, so a command that is not in
        // that row is ignored.
        if (commandTable[this.state][0] == cmd) {
            key = Integer.MIN_VALUE;
        } else if (commandTable[this.state][1] == cmd) {
            key = Integer.MIN_VALUE + 1;
        }
        if (key != -1)
            enqueueKey(key);
    }

    /**
     * Digit keys and the # and * keys are queued as raw key codes, and every other key is
     * converted to a game action. Raw digit codes never equal a game-action value, so both can
     * share the queue.
     */
    public final void keyPressed(int keyCode) {
        try {
            int action;
            // Pressing FIRE or key 5 during the splash zeroes the timer so the next tick skips to
            // the following frame.
            if (((action = (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_POUND && keyCode != KEY_STAR ?
                getGameAction(keyCode) :
                keyCode) == FIRE || action == KEY_NUM5) && this.state == 1) {
                splashTimer = 0;
            }
            // A key with no game action yields 0 and is not queued.
            if (action != 0) {
                enqueueKey(action);
            }
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * When the queue is full, the new key is dropped rather than overwriting an unread one.
     */
    private void enqueueKey(int key) {
        if ((this.keyTail + 1) % 6 != this.keyHead) {
            this.keyQueue[this.keyTail] = key;
            this.keyTail = (byte)((this.keyTail + 1) % 6);
        }
    }

    /**
     * Held keys repeat through the same path, so holding a direction keeps scrolling or moving the
     * highlight.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Lets callers outside this class force pending paints to run synchronously.
     */
    public final void flushRepaints() {
        serviceRepaints();
    }

    /**
     * Busy overlays are checked in priority order. The scene message is boxed over the existing
     * frame without clearing it, while the saving, loading and please-wait messages each clear the
     * whole screen.
     */
    public final void paint(Graphics g) {
        if (GameScene.showingMessage) {
            g.setColor(0);
            int w = font.stringWidth(Strings.text[148]);
            // The box is one pixel larger than the text on each side of its origin, and anchor 17
            // (top, horizontally centred) centres the message on the box.
            g.fillRect(kHalfWidth - (w >> 1) - 1, kHalfHeight - 1, w + 1, lineHeight + 1);
            g.setColor(16711680);
            g.drawString(Strings.text[148], kHalfWidth, kHalfHeight, 17);
            return;
        }
        if (this.saving) {
            g.setColor(0);
            g.fillRect(0, 0, kScreenWidth, kScreenHeight);
            g.setColor(16711680);
            g.drawString(Strings.text[136], kHalfWidth, kHalfHeight, 17);
            return;
        }
        if (showingLoading) {
            g.setColor(0);
            g.fillRect(0, 0, kScreenWidth, kScreenHeight);
            g.setColor(16711680);
            g.drawString(Strings.text[138], kHalfWidth, kHalfHeight, 17);
            return;
        }
        if (showingPleaseWait) {
            g.setColor(0);
            g.fillRect(0, 0, kScreenWidth, kScreenHeight);
            g.setColor(16711680);
            g.drawString(Strings.text[141], kHalfWidth, kHalfHeight, 17);
            return;
        }

        // After a non-gameplay frame both redraw flags are cleared so later paints redraw only
        // what changed; gameplay leaves them for `GameScene` to manage.
        g.setFont(font);
        paintState(g);
        if (this.state != 3) {
            fullRedraw = false;
            itemChanged = false;
        }
        // The 20 ms sleep inside `paint` also slows the frame loop, because the next `run` waits
        // for the paint to finish.
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Reverses the soft-key encoding of `commandAction`: the two reserved key values map to the
     * two commands in this state's row, and any other key gives null.
     */
    public static final Command commandFor(int key, byte state) {
        if (key == Integer.MIN_VALUE)
            return commandTable[state][0];
        if (key == Integer.MIN_VALUE + 1)
            return commandTable[state][1];
        return null;
    }

    /**
     * A select soft key becomes FIRE so menus treat it like the fire key. Key 5 also becomes FIRE,
     * except during name entry (state 10), where the raw digit must reach the name editor.
     */
    private byte handleKey(int keyCode) {
        Command cmd;
        if ((cmd = commandFor(keyCode, this.state)) == selectCommand)
            keyCode = FIRE;
        if (keyCode == KEY_NUM5 && this.state != 10)
            keyCode = FIRE;
        String menuItem = null;

        // Returns the next state. Menus report a moved highlight by returning the literal "",
        // compared by reference, and a chosen entry by returning that entry's own string.
        switch (this.state) {

        case 3:
            return this.gameScene.handleKey(keyCode, cmd);

        case 10:
            if (cmd == selectCommand) {
                // saving is only true for this one synchronous repaint, so the busy message is on
                // screen while the records below are written and never on later frames.
                this.saving = true;
                repaint();
                serviceRepaints();
                this.saving = false;
                // Level games (level above 0) record the score in store 3, and other games record
                // the total time in store 4.
                int score = gameScene.level > 0 ? gameScene.score : gameScene.totalTime;
                int storageIndex = gameScene.level > 0 ? 3 : 4;
                // Makes room at `editMinIndex` by moving each lower entry down one slot, from slot
                // 6 upward, so slot 7 is overwritten. For example, with `editMinIndex` 2, slots 6
                // to 2 move to 7 to 3 and the new entry goes into slot 2.
                for (int i = 6; i >= editMinIndex; i--) {
                    Strings.setInt(storageIndex, i + 1, 1, Strings.getInt(storageIndex, i, 1));
                    Strings.setBytes(storageIndex, i + 1, 0, Strings.getBytes(storageIndex, i, 0));
                }
                // The editor is finished before its name bytes are read. The same name is also
                // stored in slot 0 of store 6.
                nameEditor.finish();
                Strings.setInt(storageIndex, editMinIndex, 1, score);
                byte[] entry = nameEditor.getNameBytes();
                Strings.setBytes(storageIndex, editMinIndex, 0, entry);
                Strings.setBytes(6, 0, 0, entry);
                rankingsDirty = true;
                return editMode;
            }
            if (cmd == nextCommand) {
                nameEditor.nextSlot();
                itemChanged = true;
            }
            if ((menuItem = nameEditor.handleKey(keyCode)) == "")
                itemChanged = true;
            return this.state;

        case 4:
            // A moved highlight only needs the menu repainted, so the method returns without
            // checking the chosen items.
            if ((menuItem = pauseMenu.handleKey(keyCode)) == "") {
                itemChanged = true;
                return this.state;
            }
            if (menuItem == Strings.text[75])
                return 3;

            if (menuItem == Strings.text[5]) {
                // Options and help remember the pause menu as their return state so that back
                // leads here again, and each help page index restarts at the top.
                optionsReturnState = 4;
                optionsMenu.selected = 0;
                return 5;
            }

            if (menuItem == Strings.text[6]) {
                helpReturnState = 4;
                pageOneReturnState = 13;
                pageTwoReturnState = 13;
                pageThreeReturnState = 13;
                helpMenu.selected = 0;
                pageOneIndex = 0;
                pageTwoIndex = 0;
                pageThreeIndex = 0;
                return 13;
            }
            if (menuItem == Strings.text[69]) {
                // The quit confirmation opens with its second entry highlighted.
                quitMenu.selected = 1;
                return 20;
            }
            return this.state;

        case 12:
            if (cmd == backCommand)
                return 2;
            // Right (5) or the '6' key shows the time table (1), left (2) or '4' the score
            // table (0).
            if (keyCode == RIGHT || keyCode == KEY_NUM6) {
                if (recordsTable == 1)
                    return this.state;
                recordsTable = (byte)(recordsTable + 1);
                fullRedraw = true;
                return this.state;
            }
            if (keyCode == LEFT || keyCode == KEY_NUM4) {
                if (recordsTable == 0)
                    return this.state;
                recordsTable = (byte)(recordsTable - 1);
                fullRedraw = true;
                return this.state;
            }
            return this.state;

        case 13:
            if (cmd == backCommand)
                return helpReturnState;

            // The select soft key opens the highlighted topic directly; other keys go through the
            // menu, which returns an item when FIRE or key 5 is pressed.
            if (cmd == selectCommand) {
                if (helpMenu.items[helpMenu.selected] == Strings.text[142])
                    return 28;
                if (helpMenu.items[helpMenu.selected] == Strings.text[143])
                    return 29;
                if (helpMenu.items[helpMenu.selected] == Strings.text[144]) {
                    return 30;
                }
            }
            if ((menuItem = helpMenu.handleKey(keyCode)) == Strings.text[142])
                return 28;
            if (menuItem == Strings.text[143])
                return 29;
            if (menuItem == Strings.text[144])
                return 30;
            if (menuItem == "")
                itemChanged = true;
            return this.state;

        case 28:
            // Back resets the scroll position and returns to the stored help-menu state. Up and
            // down move one position within 0 to `pageOnePageCount` - 1.
            if (cmd == backCommand) {
                pageOneIndex = 0;
                return pageOneReturnState;
            }
            if ((keyCode == DOWN || keyCode == KEY_NUM8) && pageOneIndex != pageOnePageCount - 1) {
                pageOneIndex++;
                itemChanged = true;
                return this.state;
            }
            if ((keyCode == UP || keyCode == KEY_NUM2) && pageOneIndex != 0) {
                pageOneIndex--;
                itemChanged = true;
                return this.state;
            }
            return this.state;

        case 29:
            if (cmd == backCommand) {
                pageTwoIndex = 0;
                return pageTwoReturnState;
            }
            if ((keyCode == DOWN || keyCode == KEY_NUM8) && pageTwoIndex != pageTwoPageCount - 1) {
                pageTwoIndex++;
                itemChanged = true;
                return this.state;
            }
            if ((keyCode == UP || keyCode == KEY_NUM2) && pageTwoIndex != 0) {
                pageTwoIndex--;
                itemChanged = true;
                return this.state;
            }
            return this.state;

        case 30:
            if (cmd == backCommand) {
                pageThreeIndex = 0;
                return pageThreeReturnState;
            }
            if ((keyCode == DOWN || keyCode == KEY_NUM8) && pageThreeIndex != pageThreePageCount - 1) {
                pageThreeIndex++;
                itemChanged = true;
                return this.state;
            }
            if ((keyCode == UP || keyCode == KEY_NUM2) && pageThreeIndex != 0) {
                pageThreeIndex--;
                itemChanged = true;
                return this.state;
            }
            return this.state;

        case 14:
            // Back keeps `aboutIndex`; it is reset to 0 when the main menu opens this page.
            if (cmd == backCommand)
                return 2;
            if ((keyCode == DOWN || keyCode == KEY_NUM8) && aboutIndex != aboutPageCount - 1) {
                aboutIndex++;
                itemChanged = true;
                return this.state;
            }
            if ((keyCode == UP || keyCode == KEY_NUM2) && aboutIndex != 0) {
                aboutIndex--;
                itemChanged = true;
                return this.state;
            }
            return this.state;

        case 15:
            // resetPages counts the scroll positions of the text plus the yes/no menu under
            // it.
            if ((keyCode == DOWN || keyCode == KEY_NUM8) && resetIndex != resetPages - 1) {
                resetIndex++;
                itemChanged = true;
                return this.state;
            }
            if ((keyCode == UP || keyCode == KEY_NUM2) && resetIndex != 0) {
                resetIndex--;
                itemChanged = true;
                return this.state;
            }

            if ((menuItem = resetMenu.handleKey(keyCode)) == "")
                itemChanged = true;
            if (menuItem == Strings.text[72]) {
                // The busy screen stays up during the synchronous flush that follows.
                showingPleaseWait = true;
                repaint();
                serviceRepaints();
                // Every store from 1 to 6 is deleted and recreated empty; store 0, which holds the
                // option flags, is kept.
                for (int i = 0; i < 7; i++) {
                    if (i != 0) {
                        Strings.deleteStore(i);
                        Strings.createStore(i);
                    }
                }
                showingPleaseWait = false;
                rankingsDirty = true;
                return 2;
            }
            if (menuItem == Strings.text[73])
                return 2;
            return this.state;

        case 16:
            if ((menuItem = exitMenu.handleKey(keyCode)) == "")
                itemChanged = true;
            if (menuItem == Strings.text[72]) {
                // The state is unchanged after `destroyApp`, so no transition runs while the
                // application shuts down.
                midlet.destroyApp(true);
                return this.state;
            }
            if (menuItem == Strings.text[73])
                return 2;
            return this.state;

        case 17:
            if (cmd == backCommand)
                return 2;
            // Left and right step between units 0 and 2 and force a full redraw, because the whole
            // screen shows the chosen unit.
            if (keyCode == RIGHT || keyCode == KEY_NUM6) {
                if (selectedUnit == 2)
                    return this.state;
                selectedUnit = (byte)(selectedUnit + 1);
                fullRedraw = true;
                return this.state;
            }
            if (keyCode == LEFT || keyCode == KEY_NUM4) {
                if (selectedUnit == 0)
                    return this.state;
                selectedUnit = (byte)(selectedUnit - 1);
                fullRedraw = true;
                return this.state;
            }
            if (keyCode == FIRE) {
                // A locked unit plays sound 1 and stays on this screen.
                if (selectedUnit == 1 && unitLevels[0] < 2 || selectedUnit == 2 && unitLevels[1] < 4) {
                    MainMidlet.playSound(1);
                    return this.state;
                }
                if (careerMode == 1) {
                    startUnit = selectedUnit;
                    byte level = unitLevels[startUnit];
                    // In career mode, a unit with no progress starts at session 1 immediately, and
                    // one with progress shows the start menu with a resume choice.
                    if (level == 0) {
                        this.gameScene.startGame(selectedUnit, (short)1, (byte)0, 0, 0);
                        return 3;
                    }
                    // The second start entry names the session a resume would start at: level *
                    // 4 + 1, for example level 2 gives 9.
                    startMenu.items[1] =
                        Strings.format(83, Integer.toString(level * 4 + 1));
                    return 19;
                }
                // For the other game type the game starts with session 0 at the unit's stored
                // level.
                this.gameScene.startGame(selectedUnit, (short)0,
                                  unitLevels[selectedUnit], 0, 0);
                return 3;
            } else {
                return this.state;
            }


        case 18:
            if (cmd == backCommand)
                return 2;
            if ((menuItem = resumeMenu.handleKey(keyCode)) == "")
                itemChanged = true;
            if (menuItem == Strings.text[71])
                return 17;
            if (menuItem == Strings.text[77]) {
                // Field 3 of store 2 equal to 2 shows the yes/no screen (state 11) before
                // resuming. Otherwise the saved game restarts with its stored time sum and
                // progress from fields 2 and 4.
                if (Strings.getInt(2, 0, 3) == 2)
                    return 11;
                int timeSum = Strings.getInt(2, 0, 2);
                int savedProgress = Strings.getInt(2, 0, 4);
                this.gameScene.startGame(savedUnit, savedLevel, unitLevels[savedUnit], timeSum, savedProgress);
                return 3;
            }
            return this.state;

        case 19:
            if (cmd == backCommand)
                return 17;
            // Only a real selection counts; any choice other than 0 or 1 is turned into "" so it
            // just repaints.
            if ((menuItem = startMenu.handleKey(keyCode)) != null && menuItem != "") {
                byte choice = startMenu.selected;
                if (choice == 0) {
                    this.gameScene.startGame(startUnit, (short)1,
                                      unitLevels[startUnit], 0, 0);
                    return 3;
                }
                if (choice == 1) {
                    // Resuming starts at session level*4+1 with the unit's stored time from store
                    // 1 and a progress value of 100. For example, level 2 starts session 9.
                    short session = (short)(unitLevels[startUnit] * 4 + 1);
                    int timeSum = Strings.getInt(1, startUnit, 1);
                    this.gameScene.startGame(startUnit, session, unitLevels[startUnit], timeSum, 100);
                    return 3;
                }
                menuItem = "";
            }
            if (menuItem == "")
                itemChanged = true;
            return this.state;

        case 20:
            if ((menuItem = quitMenu.handleKey(keyCode)) == "")
                itemChanged = true;
            if (menuItem == Strings.text[72]) {
                // Stores the share of targets hit as a whole percentage before ending the game.
                // For example, 10 targets with 3 remaining store (10-3)*100/10 = 70.
                Strings.setInt(2, 0, 4,
                    (gameScene.totalTargets - gameScene.remainingTargets) * 100 /
                    gameScene.totalTargets);
                this.gameScene.endGame();
                return 2;
            }
            if (menuItem == Strings.text[73]) {
                // Declining the quit returns to the pause menu with its first entry highlighted.
                pauseMenu.selected = 0;
                return 4;
            }
            return this.state;

        case 26:
            // Back goes to the results screen (state 8), and any key there returns here.
            if (cmd == backCommand)
                return 8;
            if ((menuItem = continueMenu.handleKey(keyCode)) == "") {
                itemChanged = true;
                return this.state;
            }
            if (menuItem == Strings.text[74]) {
                // Stage n resumes at session 4n+1, e.g. stage 2 gives 9; stage 0 starts with none
                // of its targets counted as hit, later stages with all but one.
                short session = (short)(4 * gameScene.stage + 1);
                int timeSum = Strings.getInt(1, gameScene.mode, 1);
                int clear = (gameScene.stage == 0) ? 0 : 100;
                this.gameScene.startGame(gameScene.mode, session, gameScene.stage, timeSum, clear);
                return 3;
            }
            if (menuItem == Strings.text[69])
                return 2;
            return this.state;

        case 7:
            // The select soft key or any non-null menu result, including "", moves on to the
            // next-level menu.
            if (cmd == selectCommand || (menuItem = confirmMenu.handleKey(keyCode)) != null)
                return 6;
            return this.state;

        case 6:
            // Choice 0 starts `nextLevel`, and choice 1, present only when `updateStatusTexts`
            // added it, starts `skipLevel`.
            if ((menuItem = nextLevelMenu.handleKey(keyCode)) != null && menuItem != "") {
                byte choice = nextLevelMenu.selected;
                if (choice == 0) {
                    this.gameScene.startLevel(nextLevel);
                    return 3;
                }
                if (choice == 1) {
                    this.gameScene.startLevel(skipLevel);
                    return 3;
                }
                menuItem = "";
            }
            if (menuItem == "")
                itemChanged = true;
            return this.state;

        case 5:
            // Select leaves only when a return state was set; otherwise FIRE or key 5 toggles the
            // highlighted option and repaints its label.
            if (cmd == selectCommand && optionsReturnState != -1)
                return optionsReturnState;
            if ((menuItem = optionsMenu.handleKey(keyCode)) != null && menuItem != "") {
                toggleOption(optionsMenu.selected);
                menuItem = "";
            }
            if (menuItem == "")
                itemChanged = true;
            return this.state;

        case 27:
            if (cmd == backCommand)
                return 9;
            if ((menuItem = playAgainMenu.handleKey(keyCode)) == "") {
                itemChanged = true;
                return this.state;
            }
            if (menuItem == Strings.text[74]) {
                // Playing again restarts the same mode at the same stage from session 0 with no
                // time or progress carried over.
                this.gameScene.startGame(gameScene.mode, (short)0, gameScene.stage, 0, 0);
                return 3;
            }
            if (menuItem == Strings.text[69])
                return 2;
            return this.state;

        // Any queued key on the results screens moves to their follow-up menu, state 26 for
        // results of type 8 and state 27 for those of type 9.
        case 8:
            return 26;

        case 9:
            return 27;

        case 2:
            int sel = 0;
            // Up and down move the highlight one row within the menu bounds, play sound 2, mark
            // both the old and the new row dirty, and restart the 200 ms slide-in.
            if ((keyCode == DOWN || keyCode == KEY_NUM8) && selectedIndex != MainMidlet.menuItemCount - 1) {
                sel = 1;
            } else if ((keyCode == UP || keyCode == KEY_NUM2) && selectedIndex != 0) {
                sel = -1;
            }
            if (sel != 0) {
                MainMidlet.playSound(2);
                rowDirty[selectedIndex] = true;
                itemChanged = true;
                selectedIndex = (byte)(selectedIndex + sel);
                cursorAnim = 200;
                rowDirty[selectedIndex] = true;
                itemChanged = true;
                return this.state;
            }
            if (keyCode == FIRE) {
                // FIRE picks the highlighted label, and the label is matched below by reference
                // against `Strings.text`, so `mainMenuLabels` must hold those same objects.
                menuItem = Strings.mainMenuLabels[selectedIndex];
            }
            if (menuItem == Strings.text[0] || menuItem == Strings.text[1]) {

                // Both game types first read every unit's progress from store 1, with times
                // converted from milliseconds to seconds.
                for (int i = 0; i < 3; i++) {
                    unitLevels[i] = (byte)Strings.getInt(1, i, 0);
                    unitTimes[i] = Strings.getInt(1, i, 2) / 1000;
                }
                showingLoading = false;

                if (menuItem == Strings.text[0]) {
                    careerMode = 1;
                    // A value of 3 or more in field 3 clears the saved level, so no resume is
                    // offered.
                    if (Strings.getInt(2, 0, 3) >= 3) {
                        Strings.setInt(2, 0, 0, 0);
                    }
                    short resumeLevel;
                    // A nonzero saved level offers the resume screen (18); zero goes straight to
                    // unit selection.
                    if ((resumeLevel = (short)Strings.getInt(2, 0, 0)) != 0) {
                        savedLevel = resumeLevel;
                        savedUnit = (byte)Strings.getInt(2, 0, 1);
                        return 18;
                    }
                } else if (menuItem == Strings.text[1]) {
                    careerMode = 0;
                }
                // Both game types continue to unit selection unless a career game has a saved
                // level to resume.
                return 17;
            }
            if (menuItem == Strings.text[2]) {
                recordsTable = 0;
                return 12;
            }
            if (menuItem == Strings.text[5]) {
                optionsReturnState = 2;
                optionsMenu.selected = 0;
                return 5;
            }
            if (menuItem == Strings.text[6]) {
                helpReturnState = 2;
                pageOneReturnState = 13;
                pageTwoReturnState = 13;
                pageThreeReturnState = 13;
                helpMenu.selected = 0;
                pageOneIndex = 0;
                pageTwoIndex = 0;
                pageThreeIndex = 0;
                return 13;
            }
            if (menuItem == Strings.text[4]) {
                // The reset and exit confirmations open with their second entry highlighted.
                resetMenu.selected = 1;
                resetIndex = 0;
                return 15;
            }
            if (menuItem == Strings.text[7]) {
                aboutIndex = 0;
                return 14;
            }
            if (menuItem == Strings.text[8]) {
                exitMenu.selected = 1;
                return 16;
            }
            return this.state;

        case 11:
            if ((menuItem = yesNoMenu.handleKey(keyCode)) == "")
                itemChanged = true;
            if (menuItem == Strings.text[73])
                return 2;
            // Confirming restarts the saved game exactly as the resume screen does.
            if (menuItem == Strings.text[72]) {
                int timeSum = Strings.getInt(2, 0, 2);
                int savedProgress = Strings.getInt(2, 0, 4);
                this.gameScene.startGame(savedUnit, savedLevel, unitLevels[savedUnit], timeSum, savedProgress);
                return 3;
            }
            return this.state;

        case 21:
            // The select soft key or any non-null menu result moves on to the next-level menu.
            if (cmd == selectCommand || (menuItem = infoMenu.handleKey(keyCode)) != null)
                return 6;
            return this.state;

        default:
            return this.state;
        }
    }

    private void onStateEnter() {
        switch (this.state) {
        case 1:
            // Starting the splash clock here keeps the first tick from seeing a long elapsed time.
            lastFrameTime = System.currentTimeMillis();
            return;
        case 12:
            if (rankingsDirty) {
                rankingsDirty = false;
                                // Rows with no positive score or time become empty strings, so
                                // unused slots show blank; times are stored in milliseconds and
                                // shown in seconds.
                                for (int i = 0; i < 8; i++) {
                    int score = Strings.getInt(3, i, 1);
                    scoreNames[i] = (score > 0) ?
                        new String(Strings.getBytes(3, i, 0)) :
                        "";
                    scoreValues[i] = (score > 0) ?
                        Integer.toString(score) : "";
                    int time = Strings.getInt(4, i, 1);
                    timeNames[i] = (time > 0) ?
                        new String(Strings.getBytes(4, i, 0)) : "";
                    timeValues[i] = (time > 0) ?
                        MainMidlet.formatTime(time / 1000) :
                        "";
                }
            }
            showingLoading = false;
            return;
        case 8:
            levelValueText = Integer.toString(gameScene.level);
            scoreText = Integer.toString(gameScene.score);
            shotsText = Integer.toString(gameScene.moveCount);
            totalTimeText = MainMidlet.formatTime(gameScene.totalTime / 1000);
            // The level shown is the session the continue option starts from, 4*stage+1; for
            // example, stage 2 shows 9.
            displayedLevel = (short)(4 * gameScene.stage + 1);
            return;
        case 9:
            trialTimeText = MainMidlet.formatTime(gameScene.totalTime / 1000);
            trialScoreText = Integer.toString(gameScene.score);
            trialShotsText = Integer.toString(gameScene.moveCount);
            return;
        case 10:
            if (editMode == 8) {
                scoreText = Integer.toString(gameScene.score);
            } else {
                trialTimeText = MainMidlet.formatTime(gameScene.totalTime / 1000);
            }
            nameEditor.blinkStartTime = System.currentTimeMillis();
            return;
        case 3:
            this.gameScene.paused = false;
            // Setting the scene's last tick one millisecond in the past means the first frame
            // after entering or resuming measures a small, non-zero elapsed time instead of the
            // time spent away.
            this.gameScene.lastTickTime = System.currentTimeMillis() - 1L;
            return;
        case 7:
            pointsText = Integer.toString(gameScene.points);

            if (gameScene.penalties > 0) {
                penaltiesText = Strings.format(95, Integer.toString(gameScene.penalties));
                int deduction;
                // Each penalty costs one twentieth of the points, capped at the points themselves.
                // For example, 200 points with 3 penalties deduct 3*10 = 30 for a total of 170,
                // and 25 penalties would deduct 250, which is capped to 200 for a total of 0.
                if ((deduction = gameScene.penalties * (gameScene.points / 20)) > gameScene.points)
                    deduction = gameScene.points;
                deductionText = "-" + Integer.toString(deduction);
                totalText = Integer.toString(gameScene.points - deduction);
            } else {
                // With no penalties the bonus equals the points, so the total doubles; for
                // example, 200 becomes 400.
                perfectBonusText = Integer.toString(gameScene.points);
                totalText = Integer.toString(2 * gameScene.points);
            }
            return;
        case 21:
            // A first detail line is shown only after mode 0 stage 2 or mode 1 stage 4, naming
            // units 1 and 2 respectively.
            if (gameScene.mode == 0 && gameScene.stage == 2) {
                detailLine1 = Strings.format(116, Strings.unitNames[1]);
            } else if (gameScene.mode == 1 && gameScene.stage == 4) {
                detailLine1 = Strings.format(116, Strings.unitNames[2]);
            } else {
                detailLine1 = null;
            }

            // For stages up to 8 the second line is chosen from the tables below by mode and
            // stage; above stage 8 it is cleared.
            if (gameScene.stage <= 8) {
                String unitLabel = Strings.unitLabels[gameScene.mode];
                switch (gameScene.mode) {
                case 0:
                    switch (gameScene.stage) {
                    case 2:
                        detailLine2 = Strings.format(118, unitLabel);
                        break;
                    case 1:
                        detailLine2 = Strings.formatArgs(119, new String[]{unitLabel, Integer.toString(4)});
                        break;
                    case 4:
                        detailLine2 = Strings.formatArgs(119, new String[]{unitLabel, Integer.toString(5)});
                        break;
                    case 8:
                        detailLine2 = Strings.formatArgs(119, new String[]{unitLabel, Integer.toString(6)});
                        break;
                    case 3:
                    case 5:
                    case 7:
                        detailLine2 = Strings.format(120, unitLabel);
                        break;
                    case 6:
                        detailLine2 = Strings.format(118, unitLabel);
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    switch (gameScene.stage) {
                    case 1:
                        detailLine2 = Strings.formatArgs(121, new String[]{unitLabel, Integer.toString(10)});
                        break;
                    case 2:
                        detailLine2 = Strings.formatArgs(121, new String[]{unitLabel, Integer.toString(18)});
                        break;
                    case 4:
                        detailLine2 = Strings.formatArgs(121, new String[]{unitLabel, Integer.toString(24)});
                        break;
                    case 5:
                        detailLine2 = Strings.formatArgs(121, new String[]{unitLabel, Integer.toString(28)});
                        break;
                    case 7:
                        detailLine2 = Strings.formatArgs(121, new String[]{unitLabel, Integer.toString(31)});
                        break;
                    case 8:
                        detailLine2 = Strings.formatArgs(121, new String[]{unitLabel, Integer.toString(35)});
                        break;
                    case 3:
                    case 6:
                        detailLine2 = Strings.format(118, unitLabel);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    switch (gameScene.stage) {
                    case 1:
                        detailLine2 = Strings.format(122, unitLabel);
                        break;
                    case 2:
                        detailLine2 = Strings.format(123, unitLabel);
                        break;
                    case 4:
                        detailLine2 = Strings.format(124, unitLabel);
                        break;
                    case 6:
                        detailLine2 = Strings.format(125, unitLabel);
                        break;
                    case 8:
                    case 7:
                    case 5:
                    case 3:
                        detailLine2 = Strings.format(118, unitLabel);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            } else {
                detailLine2 = null;
            }

            // The summary always names the current mode's unit and the reached level.
            summaryText = Strings.formatArgs(117, new String[]{
                Strings.unitNames[gameScene.mode],
                Integer.toString(gameScene.level)
            });
            return;
        case 2:
            // The busy screen stays up while the menu images load synchronously.
            showingLoading = true;
            repaint();
            serviceRepaints();
            // The animation clock restarts so the first cursor countdown does not subtract time
            // spent on other screens.
            lastAnimTime = System.currentTimeMillis();
            // Only images that are null are loaded, so re-entering the menu after `releaseImages`
            // reloads just what was dropped.
            if (this.background == null)
                this.background = MainMidlet.loadImage(3);
            for (int i = 0; i < 3; i++) {
                if (this.icons[i] == null)
                    this.icons[i] = MainMidlet.loadImage(7 + i);
            }
            for (int j = 0; j < 2; j++) {
                if (this.altIcons[j + 1] == null)
                    this.altIcons[j + 1] = MainMidlet.loadImage(10 + j);
            }
            if (this.cursorImage == null)
                this.cursorImage = MainMidlet.loadImage(15);
            this.imagesReleased = false;
            showingLoading = false;
            return;
        default:
            return;
        }
    }

    private byte tick() {
        switch (this.state) {

        case 3:
            // Gameplay decides the next state itself through `GameScene.update`.
            return this.gameScene.update();
        case 1:
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - lastFrameTime);
            // A zero timer is not decremented, so after `resetSplash` or a skipped frame the next
            // frame appears at once.
            if (splashTimer != 0)
                splashTimer -= elapsed;
            if (splashTimer <= 0) {
                // The last frame stays up until the scene reports it is ready, checking again
                // every tick; the splash images are then dropped and garbage collection is
                // requested before the main menu opens.
                if (splashIndex == 2) {
                    if (this.gameScene.ready) {
                        splashFrames = null;
                        Runtime.getRuntime().gc();
                        splashImage = null;
                        return 2;
                    }
                    splashTimer = 0;
                } else {
                    // Sound 0 starts as frame 1 replaces frame 0, and each frame lasts 2000 ms.
                    if (splashIndex == 0)
                        MainMidlet.playSound(0);
                    splashIndex++;
                    splashImage = splashFrames[splashIndex];
                    splashTimer = 2000;
                    fullRedraw = true;
                }
            }
            lastFrameTime = now;
            try {
                // The splash ticks are throttled by an extra 30 ms sleep on top of the paint
                // delay.
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
            break;
        case 2:
            long anim = System.currentTimeMillis();
            int animElapsed = (int)(anim - lastAnimTime);
            // While the slide-in runs, the highlighted row is kept dirty so it repaints every
            // frame, and the counter is clamped at 0.
            if (cursorAnim > 0) {
                rowDirty[selectedIndex] = true;
                itemChanged = true;
                cursorAnim -= animElapsed;
                if (cursorAnim < 0)
                    cursorAnim = 0;
            }
            lastAnimTime = anim;
            break;
        case 10:
            // The name editor reports when its display changes, for example for blinking, so that
            // only its line repaints.
            if (nameEditor.update())
                itemChanged = true;
            break;
        default:
            break;
        }
        return this.state;
    }

    private void paintState(Graphics g) {
        switch (this.state) {

        case 1:
            if (splashIndex != -1) {
                // Each splash frame fills the screen with its own colour and draws its image
                // centred with anchor 3 (horizontal and vertical centre).
                g.setColor(splashColors[splashIndex]);
                g.fillRect(0, 0, kScreenWidth, kScreenHeight);
                g.drawImage(splashImage, kHalfWidth, kHalfHeight, 3);
            }
            break;
        case 2:
            try {
                // `fullRedraw` is forced on here, so every paint in this state clears the screen
                // and draws every row.
                fullRedraw = true;
                if (fullRedraw)
                    paintBackground(g);
                // The rows are centred vertically; for example, 5 rows of 20 pixels give a top of
                // (266-100)/2 = 83.
                int top = (kScreenHeight - MainMidlet.menuItemCount * menuFontHeight) / 2;
                // The cursor image is centred within a row's height.
                int cursorOffset = (menuFontHeight - this.cursorImage.getHeight()) / 2;
                for (int i = 0; i < MainMidlet.menuItemCount; i++) {
                    if (rowDirty[i] || fullRedraw) {
                        int rowY = i * menuFontHeight + top;
                        if (!fullRedraw)
                            paintBackgroundClip(g, 0, rowY + cursorOffset, kScreenWidth, menuFontHeight - 2 * cursorOffset);
                        int textShift = 0;
                        if (i == selectedIndex) {
                            // slide the cursor and the label in while cursorAnim counts down
                            int cursorShift = 0;
                            if (cursorAnim > 20) {
                                // Above 20 ms the label moves by roughly a tenth of the elapsed
                                // animation: at 200 it sits at x 40, and at 110 it is shifted by
                                // -9. Once the shift reaches -16 (at about 40 ms left), the cursor
                                // begins moving too.
                                textShift = (cursorAnim - 200) * -18 / -180;
                                if (40 + textShift <= 24)
                                    cursorShift = 40 + textShift - 24;
                            } else {
                                // In the last 20 ms the label settles at shifts from -18 to -16
                                // and the cursor at -2 to 0. At rest the selected label is at x 24
                                // and the cursor's right edge (anchor 24, top and right) is at x
                                // 19.
                                int step = (20 - cursorAnim) * 2 / 20;
                                cursorShift = step - 2;
                                textShift = -18 + step;
                            }
                            g.drawImage(this.cursorImage, 24 + cursorShift - 5, rowY + cursorOffset, 24);
                        }
                        g.setColor(16777215);
                        g.drawString(Strings.mainMenuLabels[i], 40 + textShift, rowY, 20);
                        rowDirty[i] = false;
                    }
                }
            } catch (Exception e) {
                return;
            }
            break;
        case 3:
            this.gameScene.paint(g);
            break;
        case 4:
            // Menu screens draw the background and title only on a full redraw. When just the
            // highlight changes, the background is restored under the menu's rectangle and the
            // menu is redrawn there.
            if (fullRedraw) {
                paintBackground(g);
                contentY = (short)paintTitle(g, Strings.text[70]);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = pauseMenu.getHeight();
                // The menu is centred in the space below `contentY`. For example, with `contentY`
                // 40 and a 60-pixel menu, (266-40-60)/2 = 83 places the menu at y 123.
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                pauseMenu.paint(g, adjusted);
            }
            break;
        case 5:
            if (fullRedraw) {
                paintBackground(g);
                contentY = (short)paintTitle(g, Strings.text[5]);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = optionsMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                optionsMenu.paint(g, adjusted);
            }
            break;

        case 11:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[66]);
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.text[65], 5, titleY, kScreenWidth - 10, font);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = yesNoMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                yesNoMenu.paint(g, adjusted);
            }
            break;
        case 12:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[2]);
                g.setColor(16777215);
                g.setFont(boldFont);
                // Arrows appear only on the sides toward which the table can still switch.
                g.drawString((recordsTable == 0) ? Strings.text[67] : Strings.text[68], kHalfWidth, titleY, 17);
                if (recordsTable != 0)
                    MainMidlet.drawArrow(g, false, 11, titleY, 6, 11, 13619199, 33023, 1, -1, 0);
                if (recordsTable != 1)
                    MainMidlet.drawArrow(g, false, 229, titleY, 6, 11, 13619199, 33023, 1, 1, 0);
                titleY += boldFont.getHeight();
                int rowY = titleY + 3;
                g.setColor(65280);
                String[] labels = (recordsTable == 0) ? scoreNames : timeNames;
                String[] values = (recordsTable == 0) ? scoreValues : timeValues;
                // Eight rows are drawn, with names left-aligned at x 5 and values right-aligned 5
                // pixels from the right edge.
                for (int i = 0; i < 8; i++) {
                    g.setFont(font);
                    g.drawString(labels[i], 5, rowY, 0);
                    g.setFont(largeFont);
                    g.drawString(values[i], kScreenWidth - 5, rowY, 24);
                    rowY += lineHeight;
                }
                g.setFont(font);
            }
            break;

        case 13:
            if (fullRedraw) {
                paintBackground(g);
                contentY = (short)paintTitle(g, Strings.text[6]);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = helpMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                helpMenu.paint(g, adjusted);
            }
            break;
        case 28:
            if (fullRedraw || itemChanged) {
                paintBackground(g);
                int headerHeight = paintTitle(g, Strings.text[142]);
                // An up arrow is drawn when the page can scroll back and a down arrow when it is
                // not at the last position. The text area starts 16 pixels below the title.
                if (pageOneIndex != 0)
                    MainMidlet.drawArrow(g, true, 114, headerHeight + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                headerHeight += 16;
                int listTop = headerHeight + viewportHeight1;
                if (pageOneIndex != pageOnePageCount - 1)
                    MainMidlet.drawArrow(g, true, 114, listTop + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                int textTop = listTop - viewportHeight1;
                // The text is clipped to the viewport and drawn shifted up by one line per scroll
                // position. The translation and clip are undone afterwards so later drawing is not
                // offset.
                g.setClip(0, textTop, kScreenWidth, viewportHeight1);
                g.translate(0, -(pageOneIndex * lineHeight));
                g.setColor(16777215);
                MainMidlet.drawLines(g, pageOneLines, 5, textTop, font);
                g.translate(0, pageOneIndex * lineHeight);
                g.setClip(0, 0, kScreenWidth, kScreenHeight);
            }
            break;
        case 29:
            if (fullRedraw || itemChanged) {
                paintBackground(g);
                int headerHeight = paintTitle(g, Strings.text[143]);
                if (pageTwoIndex != 0)
                    MainMidlet.drawArrow(g, true, 114, headerHeight + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                headerHeight += 16;
                int listTop = headerHeight + viewportHeight2;
                if (pageTwoIndex != pageTwoPageCount - 1)
                    MainMidlet.drawArrow(g, true, 114, listTop + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                int textTop = listTop - viewportHeight2;
                g.setClip(0, textTop, kScreenWidth, viewportHeight2);
                g.translate(0, -(pageTwoIndex * lineHeight));
                g.setColor(16777215);
                MainMidlet.drawLines(g, pageTwoLines, 5, textTop, font);
                g.translate(0, pageTwoIndex * lineHeight);
                g.setClip(0, 0, kScreenWidth, kScreenHeight);
            }

            break;
        case 30:
            if (fullRedraw || itemChanged) {
                paintBackground(g);
                int headerHeight = paintTitle(g, Strings.text[144]);
                if (pageThreeIndex != 0)
                    MainMidlet.drawArrow(g, true, 114, headerHeight + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                headerHeight += 16;
                int listTop = headerHeight + viewportHeight3;
                if (pageThreeIndex != pageThreePageCount - 1)
                    MainMidlet.drawArrow(g, true, 114, listTop + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                int textTop = listTop - viewportHeight3;
                g.setClip(0, textTop, kScreenWidth, viewportHeight3);
                g.translate(0, -(pageThreeIndex * lineHeight));
                g.setColor(16777215);
                MainMidlet.drawLines(g, pageThreeLines, 5, textTop, font);
                g.translate(0, pageThreeIndex * lineHeight);
                g.setClip(0, 0, kScreenWidth, kScreenHeight);
            }

            break;
        case 14:
            if (fullRedraw || itemChanged) {
                paintBackground(g);
                int headerHeight = paintTitle(g, Strings.text[7]);
                if (aboutIndex != 0)
                    MainMidlet.drawArrow(g, true, 114, headerHeight + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                headerHeight += 16;
                int listTop = headerHeight + aboutViewportHeight;
                if (aboutIndex != aboutPageCount - 1)
                    MainMidlet.drawArrow(g, true, 114, listTop + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                int textTop = listTop - aboutViewportHeight;
                g.setClip(0, textTop, kScreenWidth, aboutViewportHeight);
                g.translate(0, -(aboutIndex * lineHeight));
                g.setColor(16777215);
                MainMidlet.drawLines(g, aboutLines, 5, textTop, font);
                g.translate(0, aboutIndex * lineHeight);
                g.setClip(0, 0, kScreenWidth, kScreenHeight);
            }
            break;
        case 15:
            if (fullRedraw || itemChanged) {
                paintBackground(g);
                int headerHeight = paintTitle(g, Strings.text[4]);
                if (resetIndex != 0)
                    MainMidlet.drawArrow(g, true, 114, headerHeight + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                headerHeight += 16;
                int listTop = headerHeight + aboutViewportHeight;
                if (resetIndex != resetPages - 1)
                    MainMidlet.drawArrow(g, true, 114, listTop + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                int textTop = listTop - aboutViewportHeight;
                // The reset text and its yes/no menu are drawn inside the same clipped, shifted
                // region, so the menu scrolls into view with the text.
                g.setClip(0, textTop, kScreenWidth, aboutViewportHeight);
                g.translate(0, -(resetIndex * lineHeight));
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.text[54], 5, textTop, kScreenWidth - 10, font);
                int menuTop = contentY + 4;
                resetMenu.paint(g, menuTop);
                g.translate(0, resetIndex * lineHeight);
                g.setClip(0, 0, kScreenWidth, kScreenHeight);
            }
            break;
        case 16:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[8] + "?");
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.text[64], 5, titleY, kScreenWidth - 10, font);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = exitMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                exitMenu.paint(g, adjusted);
            }
            break;
        case 17:
            // Nothing is drawn while the images are released, because the icons it needs would be
            // null.
            if (this.imagesReleased)
                break;
            if (fullRedraw) {
                paintBackground(g);
                int unitY = paintTitle(g, Strings.text[89]);
                g.setFont(boldFont);
                g.setColor(16777215);
                g.drawString(Strings.unitNames[selectedUnit], kHalfWidth, unitY, 17);
                if (selectedUnit != 0)
                    MainMidlet.drawArrow(g, false, 11, unitY, 6, 11, 13619199, 33023, 1, -1, 0);
                if (selectedUnit != 2)
                    MainMidlet.drawArrow(g, false, 229, unitY, 6, 11, 13619199, 33023, 1, 1, 0);
                g.setColor(16777215);
                g.setFont(font);
                unitY += boldFont.getHeight();
                // Unit 0 always shows `icons[0]`. Units 1 and 2 show their normal icon once
                // unlocked, using the same thresholds as `handleKey`, and the alternate icon
                // otherwise.
                Image image = (selectedUnit == 0) ?
                    icons[0] :
                    ((selectedUnit == 1 && unitLevels[0] >= 2) || (selectedUnit == 2 && unitLevels[1] >= 4)) ?
                    icons[selectedUnit] : altIcons[selectedUnit];
                g.drawImage(image, kHalfWidth, unitY, 17);
                unitY += 108;
                // Progress is shown out of 8 and capped there. The second line shows 4×level in
                // career mode and the unit's best time otherwise.
                int levelCap = Math.min(unitLevels[selectedUnit], 8);
                g.drawString(Strings.unitLabels[selectedUnit] + ": " + levelCap + "/8", kHalfWidth, unitY, 17);
                int timeY = unitY + lineHeight;
                if (careerMode == 1) {
                    g.drawString(Strings.text[108] + ": " + (4 * unitLevels[selectedUnit]), kHalfWidth, timeY, 17);
                } else {
                    g.drawString(Strings.text[110] + ": " + MainMidlet.formatTime(unitTimes[selectedUnit]), kHalfWidth, timeY, 17);
                }
            }

            break;

        case 18:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[77] + "?");
                g.setColor(16777215);
                int promptY = MainMidlet.drawWrapped(g, Strings.text[58], 5, titleY, kScreenWidth - 10, font);
                promptY += 4;
                g.setColor(0);
                // The saved unit and level are drawn inside a filled strip 10 pixels in from each
                // side, with the unit on the left and the level on the right.
                g.fillRect(10, promptY - 1, kScreenWidth - 20, lineHeight + 2);
                String unitName = Strings.unitNames[savedUnit];
                g.setColor(255);
                g.setFont(boldFont);
                g.drawString(unitName, 16, promptY, 0);
                g.drawString(Strings.format(59, Integer.toString(savedLevel)), kScreenWidth - 16, promptY, 24);
                g.setFont(font);
                contentY = (short)(promptY + (boldFont.getHeight() + 12));
            }
            if (fullRedraw || itemChanged) {
                paintBackgroundClip(g, 0, contentY, kScreenWidth, resumeMenu.getHeight());
                resumeMenu.paint(g, contentY);
            }

            break;
        case 19:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[62]);
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.text[61], 5, titleY, kScreenWidth - 10, font);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = startMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                startMenu.paint(g, adjusted);
            }
            break;
        case 20:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[78] + "?");
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.text[63], 5, titleY, kScreenWidth - 10, boldFont);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = quitMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                quitMenu.paint(g, adjusted);
            }
            break;
        case 21:
            if (fullRedraw) {
                paintBackground(g);
                int timeY = paintTitle(g, Strings.text[115]);
                if (detailLine1 != null) {
                    g.setColor(16777215);
                    g.drawString(detailLine1, 5, timeY, 0);
                    timeY += lineHeight;
                    timeY += 4;
                }
                if (detailLine2 != null) {
                    g.setColor(43008);
                    timeY = MainMidlet.drawWrapped(g, detailLine2, 5, timeY, kScreenWidth - 10, font);
                    timeY += 4;
                }
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, summaryText, 5, timeY, kScreenWidth - 10, font);
                // This screen draws its menu only with the full redraw, centred under the summary
                // text.
                int menuY = (kScreenHeight - contentY - infoMenu.getHeight()) / 2 + contentY;
                infoMenu.paint(g, menuY);
            }
            break;
        case 6:
            if (fullRedraw) {
                paintBackground(g);
                int startY = paintTitle(g, Strings.text[90]);
                g.setColor(16777215);
                g.drawString(Strings.text[88], 5, startY, 0);
                g.drawString(levelScoreText, kScreenWidth - 5, startY, 24);
                int secondY = startY + lineHeight;
                g.drawString(Strings.text[86], 5, secondY, 0);
                g.drawString(levelShotsText, kScreenWidth - 5, secondY, 24);
                int thirdY = secondY + lineHeight;
                g.drawString(Strings.text[91], 5, thirdY, 0);
                g.drawString(levelTimeText, kScreenWidth - 5, thirdY, 24);
                int fourthY = thirdY + lineHeight;
                g.drawString(Strings.text[92], 5, fourthY, 0);
                contentY = (short)(fourthY + lineHeight);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = nextLevelMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                nextLevelMenu.paint(g, adjusted);
            }
            break;
        case 7:
            if (fullRedraw) {
                // Sound is stopped when the bonus screen is drawn in full.
                MainMidlet.stopSound();
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[93]);
                g.setColor(16777215);
                g.drawString(Strings.text[94], 5, titleY, 0);
                g.drawString(pointsText, kScreenWidth - 5, titleY, 24);
                titleY += lineHeight;
                titleY += 4;
                if (gameScene.penalties > 0) {
                    g.drawString(penaltiesText, 5, titleY, 0);
                    g.drawString(deductionText, kScreenWidth - 5, titleY, 24);
                    titleY += lineHeight;
                    titleY += 4;
                    g.setColor(16752640);
                    g.drawString(Strings.text[96], kHalfWidth, titleY, 17);
                    g.setColor(16777215);
                    titleY += lineHeight;
                } else {
                    g.setColor(43008);
                    g.drawString(Strings.text[98], kHalfWidth, titleY, 17);
                    g.setColor(16777215);
                    titleY += lineHeight;
                    titleY += 4;
                    g.drawString(Strings.text[99], 5, titleY, 0);
                    g.drawString(perfectBonusText, kScreenWidth - 5, titleY, 24);
                    titleY += lineHeight;
                }
                titleY += 4;
                // A one-pixel divider, 15 pixels in from each side, separates the breakdown from
                // the total.
                g.fillRect(15, titleY, kScreenWidth - 15 - 15, 1);
                titleY += 4;
                g.drawString(Strings.text[101], 5, titleY, 0);
                g.drawString(totalText, kScreenWidth - 5, titleY, 24);
                contentY = (short)(titleY + lineHeight);
                int menuY = (kScreenHeight - contentY - confirmMenu.getHeight()) / 2 + contentY;
                confirmMenu.paint(g, menuY);
            }
            break;
        case 10:
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[111]);
                String prompt = (editMode == 8) ?
                    Strings.format(112, scoreText) :
                    Strings.format(113, trialTimeText);
                g.setColor(16777215);
                titleY = MainMidlet.drawWrapped(g, prompt, 5, titleY,
                                           kScreenWidth - 10, font);
                contentY =
                    MainMidlet.drawWrapped(g, Strings.text[114], 5, titleY, kScreenWidth -
                                   10, font);
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = lineHeight;
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                // Only one name-editor line is cleared, sized by the editor's own font.
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, nameEditor.font.getHeight());
                g.setColor(16777215);
                nameEditor.paint(g, 5, adjusted);
                g.setFont(font);
            }
            break;
        case 8:
            if (fullRedraw) {
                paintBackground(g);
                int yPos = paintTitle(g, Strings.text[85]);
                g.setColor(16777215);
                g.drawString(Strings.text[102], 5, yPos, 0);
                g.drawString(levelValueText, kScreenWidth - 5, yPos, 24);
                yPos += lineHeight;
                g.drawString(Strings.text[88], 5, yPos, 0);
                g.drawString(scoreText, kScreenWidth - 5, yPos, 24);
                yPos += lineHeight;
                g.drawString(Strings.text[86], 5, yPos, 0);
                g.drawString(shotsText, kScreenWidth - 5, yPos, 24);
                yPos += lineHeight;
                g.drawString(Strings.text[87], 5, yPos, 0);
                g.drawString(totalTimeText, kScreenWidth - 5, yPos, 24);
                // The full redraw returns before the menu, so in this state the continue menu is
                // drawn only by a later paint with `itemChanged` set.
                return;
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = continueMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2 - 4;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                continueMenu.paint(g, adjusted);
            }
            break;
        case 26: {
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[74] + "?");
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.format(103, Integer.toString(displayedLevel)), 5,
                                   titleY, kScreenWidth - 10, font);
            }
            // Here the menu is repainted on every paint, not only when the flags are set, and it
            // sits 4 pixels above centre.
            int itemsHeight = continueMenu.getHeight();
            int centerY = (kScreenHeight - contentY - itemsHeight) / 2 - 4;
            int adjusted = contentY + centerY;
            paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
            continueMenu.paint(g, adjusted);
            break;
        }
        case 9:
            if (fullRedraw) {
                paintBackground(g);
                int yPos = paintTitle(g, Strings.text[85]);
                g.setColor(16777215);
                g.drawString(Strings.text[106], 5, yPos, 0);
                g.drawString(trialTimeText, kScreenWidth - 5, yPos, 24);
                yPos += lineHeight;
                g.drawString(Strings.text[88], 5, yPos, 0);
                g.drawString(trialScoreText, kScreenWidth - 5, yPos, 24);
                yPos += lineHeight;
                g.drawString(Strings.text[86], 5, yPos, 0);
                g.drawString(trialShotsText, kScreenWidth - 5, yPos, 24);
                return;
            }
            if (fullRedraw || itemChanged) {
                int itemsHeight = playAgainMenu.getHeight();
                int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
                int adjusted = contentY + centerY;
                paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
                playAgainMenu.paint(g, adjusted);
            }
            break;
        case 27: {
            if (fullRedraw) {
                paintBackground(g);
                int titleY = paintTitle(g, Strings.text[74] + "?");
                g.setColor(16777215);
                contentY = MainMidlet.drawWrapped(g, Strings.text[107], 5, titleY, kScreenWidth - 10, font);
            }
            int itemsHeight = playAgainMenu.getHeight();
            int centerY = (kScreenHeight - contentY - itemsHeight) / 2;
            int adjusted = contentY + centerY;
            paintBackgroundClip(g, 0, adjusted, kScreenWidth, itemsHeight);
            playAgainMenu.paint(g, adjusted);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Repaints the background inside one rectangle only, then restores the full-screen clip so
     * later drawing is not cut off.
     */
    public final void paintBackgroundClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        paintBackground(g);
        g.setClip(0, 0, kScreenWidth, kScreenHeight);
    }

    /**
     * The screen is filled black first so the area outside the background image, or the whole
     * screen when no image is loaded, is cleared.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, kScreenWidth, kScreenHeight);
        if (this.background != null)
            g.drawImage(this.background, kHalfWidth, kHalfHeight, 3);
    }

    /**
     * Centres the title at y 6 and returns the y where content may start, `menuFontHeight` + 12,
     * which is the same for every title.
     */
    public final int paintTitle(Graphics g, String title) {
        int width = menuFont.stringWidth(title);
        g.setColor(16777215);
        g.drawString(title, kHalfWidth - width / 2, 6, 20);
        return menuFontHeight + 6 + 6;
    }

    public final void updateStatusTexts() {
        levelScoreText = Integer.toString(this.gameScene.levelScore);
        levelShotsText = Integer.toString(this.gameScene.levelMoves);
        levelTimeText = MainMidlet.formatTime(this.gameScene.levelTime / 1000);
        // For positive levels the next level is level+1; otherwise it is 4×(-level), so for
        // example level -2 gives 8 and level 0 gives 0.
        nextLevel = (short)(1 + ((this.gameScene.level > 0) ?
                                          this.gameScene.level :
                                          4 * -this.gameScene.level - 1));
        nextLevelMenu.items = new String[] {
            Strings.format(83, Integer.toString(nextLevel))
        };
        // A second choice appears only if the stage reaches the next multiple-of-4 step: next
        // level 5 gives steps 2 and skip level 8.
        int steps = nextLevel / 4 + 1;
        nextLevelMenu.selected = 0;
        if (this.gameScene.stage >= steps) {
            skipLevel = (short)(steps * 4);
            nextLevelMenu.items = new String[] {
                Strings.format(83, Integer.toString(nextLevel)),
                Strings.format(84, Integer.toString(skipLevel))
            };
        }
    }

    /**
     * Flips the stored flag between 0 and 1 and returns the new state, which is on when the old
     * value was 0. Option 0 controls sound, stops any playing sound when it is turned off, and
     * plays sound 32 as feedback; option 1 controls vibration and vibrates for 500 ms.
     */
    public final boolean toggleOption(int index) {
        int currentValue = Strings.getInt(0, 0, index);
        Strings.setInt(0, 0, index, 1 - currentValue);
        boolean enabled = (currentValue == 0);
        optionsMenuItems[index] = enabled ? Strings.optionOnLabels[index] : Strings.optionOffLabels[
            index];

        if (index == 0) {
            if (!enabled) {
                MainMidlet.stopSound();
            }
            MainMidlet.setSoundEnabled(enabled);
            MainMidlet.playSound(32);
        } else if (index == 1) {
            MainMidlet.setVibrationEnabled(enabled);
            MainMidlet.vibrate(500);
        }
        return enabled;
    }

    /**
     * Replaces only the first match; with no match the original string is returned. For example,
     * "a%Ub%U" with "%U" and "x" gives "axb%U".
     */
    public static final String replaceFirst(String original, String search,
                                            String replacement) {
        int startIndex;
        String result;
        if ((startIndex = original.indexOf(search)) != -1) {
            result = original.substring(0, startIndex) + replacement + original.substring(startIndex +
                search.length());
        } else {
            result = original;
        }
        return result;
    }
}
