/*
 * Runs one game on the 4x4 field. startGame or startLevel set up a level; then GameCanvas feeds
 * keys to handleKey and frames to update, and each returns the state to stay in (3) or move to,
 * while paint draws the field. dropTime is the state they all share: raiseTarget fills a free
 * cell, shoot and update empty cells, and paint draws every raised cell. The stage shapes each
 * unit: unit 0's magazine, unit 1's extra career seconds and unit 2's shot spread. A finished
 * level, bonus round or trial writes progress and records through Strings and picks the next
 * screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: targets rise in a 4x4 field and drop again; the player aims a crosshair and shoots
 * them. GameCanvas hands it the keys and frames of state 3 and shows the screens that follow.
 */
public final class GameScene extends Thread {

    /**
     * Height of the row above the field that holds the level name, score, time and magazine; the
     * field starts at this y.
     */
    private static final int kHudHeight = 26;
    /**
     * Cell i sits at column i % 4 and row i / 4, each cell a square of this many pixels.
     */
    private static final int kCellSize = 60;
    // unit 1's extra seconds on career levels, by stage 0-8
    private static final int[] extraSeconds = {0, 10, 18, 18, 24, 28, 28, 31, 35};

    /**
     * update sets this while the game is paused, and the key that resumes play clears it.
     */
    public static boolean showingMessage;

    /**
     * Set by run once the three images have been loaded.
     */
    public boolean ready;
    public boolean paused;
    /**
     * update adds the gap since this time to both clocks; moving it forward on every paused frame
     * and on resume keeps pause time out of them.
     */
    public long lastTickTime;
    /**
     * Positive for a career level, 0 for the time trial, and -k for the bonus round after level
     * 4k-1.
     */
    public short level;
    public byte mode;
    public byte stage;
    public int score;
    /**
     * Bonus-round hits go here rather than to score; finishBonus adds the result to score.
     */
    public int points;
    public int penalties;
    public int moveCount;
    /**
     * Game time in ms across all levels; it starts from startGame's timeSum.
     */
    public int totalTime;
    public int levelScore;
    public int levelMoves;
    public int levelTime;
    public int totalTargets;
    /**
     * Hits still needed to finish the level; white targets only, since red hits leave it
     * unchanged.
     */
    public int remainingTargets;

    // per cell, the level time at which its raised target drops; 0 while the cell is empty
    public int[] dropTime = new int[16];
    /**
     * Only read while the cell's dropTime is set; only bonus rounds raise red targets.
     */
    public boolean[] redTarget = new boolean[16];
    /**
     * The crosshair cell, 0-15 row by row.
     */
    public int cursor;
    /**
     * The level time of the next raiseTarget attempt.
     */
    public int nextRiseTime;
    public int shotsLeft;
    // the level time at which unit 0's empty magazine is full again; 0 while it is not empty
    private int reloadEndTime;
    // the level's time limit in ms; 0 for none
    public int timeLimit;

    private GameCallbacks callbacks;
    private Image fieldImage;
    private Image targetImage;
    private Image penaltyImage;
    private Random random = new Random();

    public GameScene(GameCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * loadImage returns null for an image it cannot load, and paint skips a null image.
     */
    public void run() {
        this.fieldImage = MainMidlet.loadImage(4);
        this.targetImage = MainMidlet.loadImage(5);
        this.penaltyImage = MainMidlet.loadImage(6);
        this.ready = true;
    }

    /** Session 0 starts the time trial, any other session that career level. */
    public void startGame(byte mode, short session, byte stage, int timeSum, int clear) {
        // The level's percentage clear goes to beginLevel; totalTime starts at timeSum so a
        // resumed career keeps its clock.
        this.mode = mode;
        this.stage = stage;
        this.score = 0;
        this.points = 0;
        this.penalties = 0;
        this.moveCount = 0;
        this.totalTime = timeSum;
        this.callbacks.releaseImages();
        beginLevel(session, clear);
    }

    public void startLevel(short level) {
        // Score and game totals are kept; only the level's own figures restart.
        beginLevel(level, 0);
    }

    private void beginLevel(int n, int clear) {
        this.level = (short)n;
        this.levelScore = 0;
        this.levelMoves = 0;
        this.levelTime = 0;
        // No target from the previous level stays up.
        for (int i = 0; i < 16; i++)
            this.dropTime[i] = 0;
        // Cell 5 is the second column of the second row.
        this.cursor = 5;
        this.shotsLeft = magazineSize();
        this.reloadEndTime = 0;
        this.nextRiseTime = riseInterval();
        // The trial has no limit, so update never times it out and paint shows the total clock.
        if (n == 0) {
            this.totalTargets = 20;
            this.timeLimit = 0;
        } else if (n < 0) {
            // a bonus round scores its own points and penalties
            this.points = 0;
            this.penalties = 0;
            this.totalTargets = 10;
            this.timeLimit = 20000;
        } else {
            // Level n needs 5 + n hits in 30 s, plus unit 1's extra seconds; unit 1 at stage 3
            // gets 30000 + 18000 = 48000 ms.
            this.totalTargets = 5 + n;
            this.timeLimit = 30000 + (this.mode == 1 ? 1000 * extraSeconds[Math.min(this.stage, 8)] : 0);
        }
        // The clear percentage counts as already hit, rounded down; 10 targets with clear 50 leave
        // 10 - 5 = 5. At least one target is always left, so clear 100 still needs one hit.
        this.remainingTargets = Math.max(1, this.totalTargets - this.totalTargets * clear / 100);
    }

    /** The career level whose pace a level has: bonus round -k plays as level 4k-1, the trial as 1. */
    private int pace() {
        if (this.level > 0)
            return this.level;
        // Bonus round -2 plays at the pace of level 7.
        return this.level < 0 ? -4 * this.level - 1 : 1;
    }

    private int riseInterval() {
        // Level 10 raises every 800 ms; the 300 ms floor is reached at pace 35.
        return Math.max(300, 1000 - 20 * pace());
    }

    private int hitValue() {
        // Stage 2 scores 20 per hit.
        return 10 + 5 * this.stage;
    }

    /** Unit 0's shots before it reloads. */
    private int magazineSize() {
        return this.stage >= 8 ? 6 : this.stage >= 4 ? 5 : this.stage >= 1 ? 4 : 3;
    }

    /** The cells a shot at the crosshair covers: unit 2's grows right, down, left, up by stage. */
    private boolean covers(int cell) {
        if (cell == this.cursor)
            return true;
        if (this.mode != 2)
            return false;
        // The column check keeps a shot from the right or left edge from wrapping into the next or
        // previous row; cells below or above the field are never matched, since shoot only tests
        // cells 0-15.
        int col = this.cursor % 4;
        return (this.stage >= 1 && col < 3 && cell == this.cursor + 1)
            || (this.stage >= 2 && cell == this.cursor + 4)
            || (this.stage >= 4 && col > 0 && cell == this.cursor - 1)
            || (this.stage >= 6 && cell == this.cursor - 4);
    }

    public byte handleKey(int key, Command cmd) {
        // Any key while paused only resumes, and restarting the clock from now leaves the paused
        // time uncounted.
        if (this.paused) {
            this.paused = false;
            showingMessage = false;
            this.lastTickTime = System.currentTimeMillis();
            return 3;
        }
        if (cmd == GameCanvas.startCommand)
            return 4;
        // Moves stop at the field's edges: UP needs a row above, RIGHT a column to the right.
        int col = this.cursor % 4;
        if ((key == Canvas.UP || key == Canvas.KEY_NUM2) && this.cursor >= 4)
            this.cursor -= 4;
        else if ((key == Canvas.DOWN || key == Canvas.KEY_NUM8) && this.cursor < 12)
            this.cursor += 4;
        else if ((key == Canvas.LEFT || key == Canvas.KEY_NUM4) && col > 0)
            this.cursor--;
        else if ((key == Canvas.RIGHT || key == Canvas.KEY_NUM6) && col < 3)
            this.cursor++;
        else if (key == Canvas.FIRE)
            shoot();
        return 3;
    }

    private void shoot() {
        if (this.mode == 0) {
            // an empty magazine is reloading: the trigger does nothing
            if (this.shotsLeft == 0)
                return;
            // The last shot starts a 1000 ms reload that update completes.
            if (--this.shotsLeft == 0)
                this.reloadEndTime = this.levelTime + 1000;
        }
        // Each shot counts as a move, hit or miss.
        this.levelMoves++;
        this.moveCount++;
        // Every covered cell with a raised target is hit, so one unit 2 shot can hit several.
        for (int i = 0; i < 16; i++) {
            if (this.dropTime[i] == 0 || !covers(i))
                continue;
            this.dropTime[i] = 0;
            if (this.redTarget[i]) {
                this.penalties++;
            } else {
                this.remainingTargets--;
                if (this.level < 0) {
                    this.points += hitValue();
                } else {
                    this.score += hitValue();
                    this.levelScore += hitValue();
                }
            }
        }
    }

    public byte update() {
        long now = System.currentTimeMillis();
        // While paused the clocks are held by moving lastTickTime forward on every frame.
        if (this.paused) {
            showingMessage = true;
            this.lastTickTime = now;
            return 3;
        }
        int elapsed = (int)(now - this.lastTickTime);
        this.lastTickTime = now;
        this.levelTime += elapsed;
        this.totalTime += elapsed;
        // A target whose time has come drops without a hit or a penalty.
        for (int i = 0; i < 16; i++) {
            if (this.dropTime[i] != 0 && this.dropTime[i] <= this.levelTime)
                this.dropTime[i] = 0;
        }
        // The magazine refills with the stage's size once the reload time has passed.
        if (this.reloadEndTime != 0 && this.levelTime >= this.reloadEndTime) {
            this.reloadEndTime = 0;
            this.shotsLeft = magazineSize();
        }
        // Clearing is checked before the time limit, so a last hit in the final frame still counts
        // as a clear.
        if (this.remainingTargets == 0)
            return this.level < 0 ? finishBonus() : this.level == 0 ? finishTrial() : finishLevel();
        // Only career levels and bonus rounds reach this check, as the trial's limit is 0; a bonus
        // round ends normally, while a career level ends the game.
        if (this.timeLimit != 0 && this.levelTime >= this.timeLimit)
            return this.level < 0 ? finishBonus() : gameOver();
        if (this.levelTime >= this.nextRiseTime) {
            raiseTarget();
            // The next attempt is scheduled whether or not a target rose.
            this.nextRiseTime = this.levelTime + riseInterval();
        }
        return 3;
    }

    /** A target rises in a random free cell while fewer than 1 + pace/6 are up. */
    private void raiseTarget() {
        int up = 0;
        int whitesUp = 0;
        for (int i = 0; i < 16; i++) {
            if (this.dropTime[i] != 0) {
                up++;
                if (!this.redTarget[i])
                    whitesUp++;
            }
        }
        // One bonus target in three, on average, is red.
        boolean red = this.level < 0 && this.random.nextInt(3) == 0;
        // Pace 12 allows 3 targets up at once; no white target rises while as many white ones are
        // already up as hits remain, while a red one ignores that count.
        if (up >= 1 + pace() / 6 || !red && whitesUp >= this.remainingTargets)
            return;
        // free picks the free-th empty cell, and 16 - up empty cells exist for the loop below to
        // count through.
        int free = this.random.nextInt(16 - up);
        for (int i = 0; i < 16; i++) {
            if (this.dropTime[i] == 0 && free-- == 0) {
                // A target stays up max(700, 1800 - 30 * pace) ms plus 100 ms per stage; level 5
                // at stage 2 gives 1650 + 200 = 1850 ms.
                this.dropTime[i] = this.levelTime + Math.max(700, 1800 - 30 * pace()) + 100 * this.stage;
                this.redTarget[i] = red;
                return;
            }
        }
    }

    private byte finishLevel() {
        int n = this.level;
        // Levels 3, 7, 11 and so on lead into bonus round -(n + 1) / 4, level 7 into -2, and play
        // stays in state 3.
        if (n % 4 == 3) {
            beginLevel(-(n + 1) / 4, 0);
            return 3;
        }
        // A level that is a multiple of 4 promotes the unit when it is beyond the stage reached,
        // so level 8 at stage 1 sets stage 2. The stage and total time are saved in store 1 under
        // the unit's record.
        if (n % 4 == 0 && n / 4 > this.stage) {
            this.stage = (byte)(n / 4);
            Strings.setInt(1, this.mode, 0, this.stage);
            Strings.setInt(1, this.mode, 1, this.totalTime);
            this.callbacks.updateStatusTexts();
            return 21;
        }
        this.callbacks.updateStatusTexts();
        return 6;
    }

    private byte finishBonus() {
        // Without penalties the points double; each penalty costs points / 20, down to 0 at most.
        // 100 points with 3 penalties give 100 - 15 = 85.
        int result = this.penalties > 0 ?
            this.points - Math.min(this.points, this.penalties * (this.points / 20)) :
            2 * this.points;
        this.score += result;
        this.levelScore = result;
        this.callbacks.updateStatusTexts();
        return 7;
    }

    private byte gameOver() {
        // A lost career clears the saved game's level and resume count in store 2.
        Strings.setInt(2, 0, 0, 0);
        Strings.setInt(2, 0, 3, 0);
        // Only a positive score is ranked in the score table, store 3; with no rank the game goes
        // to state 8, otherwise to name entry (state 10) at that rank.
        int rank = this.score > 0 ? rankIn(3, this.score, true) : -1;
        if (rank < 0)
            return 8;
        GameCanvas.editMode = 8;
        GameCanvas.editMinIndex = (byte)rank;
        return 10;
    }

    private byte finishTrial() {
        int best = Strings.getInt(1, this.mode, 2);
        // The unit's best time in store 1 is 0 while none is set, so any time beats it.
        if (best == 0 || this.totalTime < best)
            Strings.setInt(1, this.mode, 2, this.totalTime);
        // Lower times win in the time table, store 4.
        int rank = rankIn(4, this.totalTime, false);
        if (rank < 0)
            return 9;
        GameCanvas.editMode = 9;
        GameCanvas.editMinIndex = (byte)rank;
        return 10;
    }

    /** The first of the table's 8 ranks that value beats (an empty rank holds 0), or -1. */
    private static int rankIn(int store, int value, boolean higherWins) {
        // Each rank's value is field 1 of its record. With scores {500, 300, 0, ...} a score of
        // 400 takes rank 1; for times an empty rank is taken by any value.
        for (int i = 0; i < 8; i++) {
            int held = Strings.getInt(store, i, 1);
            if (higherWins ? value > held : held == 0 || value < held)
                return i;
        }
        return -1;
    }

    /** Quit from the pause menu: a career game is saved to be resumed. */
    public void endGame() {
        // The time trial is not saved.
        if (this.level == 0)
            return;
        // A bonus round -k is saved as level 4k, the career level that follows it.
        Strings.setInt(2, 0, 0, this.level > 0 ? this.level : -4 * this.level);
        Strings.setInt(2, 0, 1, this.mode);
        Strings.setInt(2, 0, 2, this.totalTime);
        // Field 3 counts how many times this game has been saved.
        Strings.setInt(2, 0, 3, Strings.getInt(2, 0, 3) + 1);
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.kScreenWidth, kHudHeight);
        g.setFont(GameCanvas.font);
        g.setColor(16777215);
        // The text is centred vertically in the row.
        int textY = (kHudHeight - GameCanvas.font.getHeight()) / 2;
        String name = this.level > 0 ? Strings.format(83, Integer.toString(this.level)) :
            Strings.text[this.level < 0 ? 9 : 1];
        g.drawString(name, 4, textY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(this.score), 112, textY, Graphics.TOP | Graphics.HCENTER);
        // Remaining time rounds up to whole seconds, so 1 ms left shows 1; with no limit the game
        // clock shows as m:ss.
        String time = this.timeLimit != 0 ?
            Integer.toString(Math.max(0, this.timeLimit - this.levelTime + 999) / 1000) :
            MainMidlet.formatTime(this.totalTime / 1000);
        g.drawString(time, 165, textY, Graphics.TOP | Graphics.HCENTER);
        // Unit 0's shots show as bars drawn leftward from the right edge, or as the reload text
        // while the magazine is empty.
        if (this.mode == 0) {
            if (this.shotsLeft == 0) {
                g.setColor(16752640);
                g.drawString(Strings.text[10], 236, textY, Graphics.TOP | Graphics.RIGHT);
            } else {
                for (int i = 0; i < this.shotsLeft; i++)
                    g.fillRect(232 - 6 * i, 6, 4, kHudHeight - 12);
            }
        }

        g.setColor(2105376);
        g.fillRect(0, kHudHeight, GameCanvas.kScreenWidth, GameCanvas.kScreenHeight - kHudHeight);
        if (this.fieldImage != null)
            g.drawImage(this.fieldImage, 0, kHudHeight, Graphics.TOP | Graphics.LEFT);
        g.setColor(4210752);
        // Three lines each way split the field into the 4x4 cells.
        for (int i = 1; i < 4; i++) {
            g.drawLine(i * kCellSize, kHudHeight, i * kCellSize, kHudHeight + 4 * kCellSize);
            g.drawLine(0, kHudHeight + i * kCellSize, GameCanvas.kScreenWidth, kHudHeight + i * kCellSize);
        }
        for (int i = 0; i < 16; i++) {
            int x = (i % 4) * kCellSize;
            int y = kHudHeight + (i / 4) * kCellSize;
            if (this.dropTime[i] != 0) {
                Image image = this.redTarget[i] ? this.penaltyImage : this.targetImage;
                if (image != null)
                    g.drawImage(image, x + kCellSize / 2, y + kCellSize / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (covers(i)) {
                // Covered cells get a frame, in another colour while the magazine is empty, and
                // the crosshair cell a second frame inside it.
                g.setColor(this.mode == 0 && this.shotsLeft == 0 ? 8421504 : 16776960);
                g.drawRect(x + 3, y + 3, kCellSize - 7, kCellSize - 7);
                if (i == this.cursor)
                    g.drawRect(x + 4, y + 4, kCellSize - 9, kCellSize - 9);
            }
        }
    }
}
