/*
 * Drives whole games through Harness as a player would, with key presses and soft keys moving the
 * canvas between numbered states. Direct edits to GameScene on the display thread (raised targets,
 * forced clocks, preset scores) reach each case quickly. Each test checks the scene's counters and
 * what the game writes to its record stores. The suite shares those stores, so most tests first
 * clear or seed the ones they read. Each step waits for a state because keys and state changes are
 * handled on the display thread, not the test's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameSceneTest {

    /**
     * The one scene Harness captured at boot; every game in these tests runs on it, so a local
     * copy taken earlier still sees later games.
     */
    private static final GameScene scene() {
        return Harness.scene;
    }

    @Test
    public void careerClearsLevelsAndPromotesTheUnit() throws Exception {
        // Empty stores mean the unit has no stage yet, so the career menu below does not ask where
        // to start.
        Harness.clearRecords();
        Harness.mainMenuRow(0);
        Harness.awaitState(17);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        // The first FIRE leaves the canvas in state 17, so a second choice (LEFT, FIRE) is needed
        // before play begins.
        Harness.awaitState(17);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(1, scene().level);
        assertEquals(6, scene().totalTargets);
        // clearLevel leaves one target and hits it, so the level ends on that shot; the "10" shown
        // next is the score of that single hit.
        Harness.clearLevel();
        Harness.awaitState(6);
        assertEquals("10", GameCanvas.levelScoreText);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(2, scene().level);

        // Jumping to level 4 and clearing it reaches state 21, which records stage 1 in field 0 of
        // store 1 and the career's total time in field 1.
        Harness.ui(() -> scene().startLevel((short)4));
        Harness.clearLevel();
        Harness.awaitState(21);
        assertEquals(1, scene().stage);
        assertEquals(1, Strings.getInt(1, 0, 0));
        assertEquals(scene().totalTime, Strings.getInt(1, 0, 1));
        Harness.press(Harness.FIRE);
        Harness.awaitState(6);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(5, scene().level);

        // a unit with a stage asks where to start
        Harness.mainMenuRow(0);
        Harness.awaitState(17);
        Harness.press(Harness.FIRE);
        Harness.awaitState(19);
        // RIGHT then FIRE takes the stage's starting point, so play resumes at level 5, the level
        // after the cleared level 4.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(5, scene().level);
        assertEquals(1, scene().remainingTargets);
    }

    @Test
    public void bonusRoundFollowsLevelThreeAndAddsItsResult() throws Exception {
        // Clearing level 3 keeps the canvas in play (state 3) but switches the scene to level -1,
        // the bonus round with 10 targets.
        GameScene scene = Harness.play(0, 3, 0);
        Harness.clearLevel();
        assertEquals(3, Harness.canvas.state);
        assertEquals(-1, scene.level);
        assertEquals(10, scene.totalTargets);
        Harness.raise(scene.cursor, false);
        Harness.press(Harness.FIRE);
        assertEquals(10, scene.points);
        assertEquals(9, scene.remainingTargets);
        // With 100 bonus points the total shown is 200, and the score becomes 210: the 10 from the
        // level-3 hit plus that 200.
        Harness.ui(() -> scene.points = 100);
        Harness.timeUp();
        Harness.awaitState(7);
        assertEquals(210, scene.score);
        assertEquals("200", GameCanvas.totalText);
        Harness.press(Harness.FIRE);
        Harness.awaitState(6);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(4, scene.level);
    }

    @Test
    public void bonusPenaltiesCostAShareOfThePoints() throws Exception {
        GameScene scene = Harness.play(0, -1, 0);
        // A red target counts a penalty, scores nothing and leaves the remaining count at 10.
        Harness.raise(scene.cursor, true);
        Harness.press(Harness.FIRE);
        assertEquals(1, scene.penalties);
        assertEquals(0, scene.points);
        assertEquals(10, scene.remainingTargets);
        // With 100 points and 3 penalties the total is 85, a loss of 15 points. The score equals
        // it because this game began in the bonus round.
        Harness.ui(() -> {
            scene.points = 100;
            scene.penalties = 3;
        });
        Harness.timeUp();
        Harness.awaitState(7);
        assertEquals(85, scene.score);
        assertEquals("85", GameCanvas.totalText);
    }

    @Test
    public void timeOutEndsTheCareerAndContinuesFromTheStage() throws Exception {
        Harness.clearRecords();
        // Every rank already holds 1000000, so the 30-point score earns no record, and time-out
        // goes to state 8 instead of name entry.
        Harness.fillTable(3, 1000000);
        Strings.setInt(1, 0, 0, 1);
        Strings.setInt(1, 0, 1, 45000);
        // A saved career at level 3, which the time-out must erase (field 0 back to 0).
        Strings.setInt(2, 0, 0, 3);
        GameScene scene = Harness.play(0, 6, 1);
        Harness.ui(() -> scene.score = 30);
        Harness.timeUp();
        Harness.awaitState(8);
        assertEquals(0, Strings.getInt(2, 0, 0));
        // Stage 1 is offered as a restart from level 5, the same level the stage led to in the
        // career test.
        assertEquals(5, GameCanvas.displayedLevel);
        Harness.press(Harness.FIRE);
        Harness.awaitState(26);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(5, scene.level);
        assertEquals(0, scene.score);
        // The restart begins from the stage's stored 45000, so the total can only be that or more.
        assertTrue(scene.totalTime >= 45000);
    }

    @Test
    public void timeTrialKeepsTheBestTimeAndEntersItsRecord() throws Exception {
        Harness.clearRecords();
        // Ranks 0 and 1 hold 50000 and 70000; a lower time ranks higher, so 65000 lands at rank 1
        // (editMinIndex) and pushes 70000 down to rank 2.
        Strings.setInt(4, 0, 1, 50000);
        Strings.setInt(4, 1, 1, 70000);
        Harness.mainMenuRow(1);
        Harness.awaitState(17);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        GameScene scene = scene();
        assertEquals(0, scene.level);
        assertEquals(20, scene.totalTargets);
        assertEquals(0, scene.timeLimit);
        Harness.ui(() -> scene.totalTime = 65000);
        Harness.clearLevel();
        Harness.awaitState(10);
        assertEquals(9, GameCanvas.editMode);
        assertEquals(1, GameCanvas.editMinIndex);
        int time = scene.totalTime;
        assertEquals(time, Strings.getInt(1, scene.mode, 2));
        // Soft key 0 confirms the name and writes the time into its rank.
        Harness.soft(0);
        Harness.awaitState(9);
        assertEquals(time, Strings.getInt(4, 1, 1));
        assertEquals(70000, Strings.getInt(4, 2, 1));
        Harness.press(Harness.FIRE);
        Harness.awaitState(27);
        Harness.press(Harness.FIRE);
        Harness.awaitState(3);
        assertEquals(0, scene.level);

        // a slower run keeps the best time and earns no record when every rank is faster
        Harness.fillTable(4, 1000);
        Harness.ui(() -> scene.totalTime = 90000);
        Harness.clearLevel();
        Harness.awaitState(9);
        // The 90000 run is slower than the kept 65000, so the unit's best time stays unchanged and
        // no name entry is shown.
        assertEquals(time, Strings.getInt(1, scene.mode, 2));
        Harness.mainMenuRow(1);
        Harness.awaitState(17);
        // The unit screen shows the best time in whole units of 1000: 65000 / 1000 = 65.
        assertEquals(time / 1000, GameCanvas.unitTimes[scene.mode]);
    }

    @Test
    public void quitSavesTheCareerToResumeAtMostThreeTimes() throws Exception {
        Harness.clearRecords();
        Harness.play(0, 2, 0);
        for (int save = 1; save <= 3; save++) {
            Harness.soft(0);
            Harness.awaitState(4);
            // Three DOWNs reach the pause menu's last row, the quit row; LEFT then FIRE in state
            // 20 takes the first answer, which saves the career.
            for (int i = 0; i < 3; i++)
                Harness.press(Harness.DOWN);
            Harness.press(Harness.FIRE);
            Harness.awaitState(20);
            Harness.press(Harness.LEFT);
            Harness.press(Harness.FIRE);
            Harness.awaitState(2);
            assertEquals(2, Strings.getInt(2, 0, 0));
            // Field 3 counts the saves, 1 to 3 over the loop, while field 0 keeps level 2.
            assertEquals(save, Strings.getInt(2, 0, 3));
            Harness.mainMenuRow(0);
            // After the third save the career menu no longer offers to resume and goes straight to
            // state 17, as a new career does.
            if (save == 3) {
                Harness.awaitState(17);
                return;
            }
            Harness.awaitState(18);
            Harness.press(Harness.LEFT);
            Harness.press(Harness.FIRE);
            // The second resume asks one more question (state 11) before play.
            if (save == 2) {
                Harness.awaitState(11);
                Harness.press(Harness.LEFT);
                Harness.press(Harness.FIRE);
            }
            Harness.awaitState(3);
            assertEquals(2, scene().level);
        }
    }

    @Test
    public void hiddenGameStopsItsClockUntilAKey() throws Exception {
        GameScene scene = Harness.play(0, 1, 0);
        int cursor = scene.cursor;
        // hideNotify runs on the display thread, as the emulator calls it, and brings up the
        // message.
        Harness.ui(() -> Harness.canvas.hideNotify());
        Harness.idle();
        assertTrue(GameScene.showingMessage);
        int time = scene.levelTime;
        // 200 ms later levelTime has not moved: the clock stands still while the message shows.
        Thread.sleep(200);
        Harness.idle();
        assertEquals(time, scene.levelTime);
        // The key that dismisses the message is used up by that, so RIGHT does not move the
        // crosshair.
        Harness.press(Harness.RIGHT);
        assertFalse(GameScene.showingMessage);
        assertFalse(scene.paused);
        assertEquals(cursor, scene.cursor);
        Thread.sleep(100);
        Harness.idle();
        assertTrue(scene.levelTime > time);
    }

    @Test
    public void aShotCountsHitOrMissAndHitsOnlyItsCells() throws Exception {
        GameScene scene = Harness.play(0, 1, 0);
        Harness.raise(6, false);
        // The crosshair starts one cell short of cell 6, so this shot misses. It still counts a
        // move and leaves the target up.
        Harness.press(Harness.FIRE);
        assertEquals(1, scene.levelMoves);
        assertEquals(6, scene.remainingTargets);
        assertTrue(scene.dropTime[6] != 0);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(2, scene.moveCount);
        assertEquals(5, scene.remainingTargets);
        assertEquals(10, scene.levelScore);
        // RIGHT put the crosshair on cell 6, so the second shot hits. The hit scores 10, counts a
        // move and sets the cell's drop time back to 0.
        assertEquals(0, scene.dropTime[6]);
    }

    @Test
    public void emptyMagazineRefusesToShootUntilRefilled() throws Exception {
        // Stage 1 gives a magazine of 4; the fifth FIRE is refused and is not counted as a move.
        GameScene scene = Harness.play(0, 1, 1);
        assertEquals(4, scene.shotsLeft);
        for (int i = 0; i < 5; i++)
            Harness.press(Harness.FIRE);
        assertEquals(4, scene.levelMoves);
        assertEquals(0, scene.shotsLeft);
        // Waiting a little over one second refills all 4 shots.
        Thread.sleep(1100);
        Harness.idle();
        assertEquals(4, scene.shotsLeft);
        Harness.press(Harness.FIRE);
        assertEquals(5, scene.levelMoves);
    }

    @Test
    public void shotgunShotGrowsWithItsStage() throws Exception {
        GameScene scene = Harness.play(2, 1, 2);
        Harness.ui(() -> scene.cursor = 5);
        int[] cells = {4, 5, 6, 9, 1};
        for (int i = 0; i < cells.length; i++)
            Harness.raise(cells[i], false);
        Harness.press(Harness.FIRE);
        // From cell 5 the stage-2 shot takes cells 5, 6 and 9 but leaves 4 and 1 standing, for 3
        // hits and 60 points.
        assertEquals(3, scene.totalTargets - scene.remainingTargets);
        assertEquals(60, scene.score);
        assertTrue(scene.dropTime[4] != 0 && scene.dropTime[1] != 0);
        // From cell 7 the shot misses cell 8, so which cells a shot covers depends on where it is
        // fired, not just on their offset.
        Harness.ui(() -> scene.cursor = 7);
        Harness.raise(8, false);
        Harness.press(Harness.FIRE);
        assertTrue(scene.dropTime[8] != 0);
    }
}
