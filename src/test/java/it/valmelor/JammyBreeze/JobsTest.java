/*
 * Plays the game end to end as a player would, through Phone's helpers. Each test launches TheMain
 * in the headless emulator, presses keys on its canvas, and then checks TheGame's state, level and
 * scores, or Campo's board, cursor and clock. All of this is static state shared across tests.
 * Each test therefore begins with start or play, which first stops whatever game the previous test
 * left running. The saved record store survives between starts unless start(true) deletes it, so
 * the save-and-continue tests use start(false).
 */
package it.valmelor.JammyBreeze;

import static it.valmelor.JammyBreeze.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** One test for each job of the game, run as a player runs it: keys on the phone's canvas. */
public class JobsTest {

    /**
     * Runs once after every test: the last test leaves a game and its loop running, and stop
     * closes it and waits until the loop halts.
     */
    @AfterClass
    public static void close() {
        stop();
    }

    @Test
    public void startShowsTheLogoThenTheMenuOnNewGame() {
        // start reads the state right after launch and only then waits for the menu, so LOGO here
        // shows the logo comes first.
        assertEquals(LOGO, start(true));
        assertEquals(MENU, TheGame.state);
        press(FIRE);
        assertEquals(INTRO, TheGame.state);
        assertEquals(1, TheGame.level);
    }

    @Test
    public void menuSkipsContinueWithNoGameAndTheRightSoftKeyExits() {
        start(true);
        // With no saved game there is no continue entry, so one DOWN lands on help; the left soft
        // key selects just as FIRE does.
        press(DOWN, SOFT_LEFT);
        assertEquals(HELP, TheGame.state);
        // Any key leaves help, UP returns to the first entry, and FIRE there opens a new game's
        // intro.
        press(FIRE, UP, FIRE);
        assertEquals(INTRO, TheGame.state);
        // FIRE leaves the intro for play, and KEY_0 during play pauses back to the menu.
        press(FIRE, KEY_0);
        assertEquals(MENU, TheGame.state);
        press(SOFT_RIGHT);
        waitFor("the game to close", () -> !(current() instanceof TheCanvas));
    }

    @Test
    public void newGameDealsFourColoursWithNoLineAndAKeyStartsIt() {
        start(true);
        press(FIRE);
        assertEquals(INTRO, TheGame.state);
        // A level-1 deal uses only the four colours 0 to 3.
        for (int[] column : board())
            for (int colour : column)
                assertTrue(colour >= 0 && colour < 4);
        assertFalse(hasLine());
        // Any key leaves the intro; RIGHT shows it need not be FIRE.
        press(RIGHT);
        assertEquals(PLAY, TheGame.state);
    }

    @Test
    public void cursorStaysOnTheBoardAndATurnThatMakesALineExplodesIt() {
        play();
        // The cursor is the lower-right cell of the 2x2 square it turns, so extra presses stop it
        // at 1 and, below, at 6 on the 7x7 board.
        press(LEFT, LEFT, LEFT, UP, UP, UP, UP);
        assertEquals(1, Campo.xCur);
        assertEquals(1, Campo.yCur);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(6, Campo.xCur);
        assertEquals(6, Campo.yCur);
        press(LEFT, LEFT, LEFT);
        // Eskimos fill the board first, so only the six penguins laid next can form a line: 5s at
        // (0,6), (1,6), (3,6) and 4s at (1,4), (2,4), (2,5), with the cursor now at (3,6).
        eskimoBoard();
        for (int x : new int[] {0, 1, 3})
            Campo.putPinguino(x, 6, 5, false, 0);
        Campo.putPinguino(1, 4, 4, false, 0);
        Campo.putPinguino(2, 4, 4, false, 0);
        Campo.putPinguino(2, 5, 4, false, 0);
        // Clockwise around (3,6) the 5 on the right moves left, beside the other two, and a 4
        // moves right; once the 5s explode, the 4s above them fall beside it and explode in turn.
        press(FIRE);
        // Waits for the turn, both explosions and the falls to end before the board is judged.
        settle();
        assertTrue(Campo.score >= 30);
        assertFalse(hasLine());
        // The six that exploded came down again as new penguins; eskimos never explode.
        assertEquals(0, count(4) + count(5));
        // The 49 cells less the six laid penguins: the refills bring no eskimo on level 1.
        assertEquals(43, count(6));
    }

    @Test
    public void reachingThePointsOpensTheNextLevelWithItsColoursEskimosAndBlocks() {
        play();
        // A score of 500 ends level 1 on the loop's next tick; the level's score is then added to
        // totalScore.
        Campo.score = 500;
        waitFor("level 2", () -> TheGame.state == INTRO);
        assertEquals(2, TheGame.level);
        assertEquals(500, TheGame.totalScore);
        // Level 2 adds colour 4 but still deals no 5, eskimo or block.
        assertTrue(count(4) > 0 && count(5) + count(6) + count(7) == 0);
        press(FIRE);
        // 699 is one short of level 2's 700; letting the clock pass 200 ms gives the loop ticks in
        // which it must not end the level.
        Campo.score = 699;
        waitFor("the clock", () -> Campo.time > 200);
        assertEquals(PLAY, TheGame.state);
        Campo.score = 700;
        waitFor("level 3", () -> TheGame.state == INTRO);
        // 500 from level 1 plus 700 from level 2.
        assertEquals(1200, TheGame.totalScore);
        // Levels 3 to 6 each deal eskimos, and blocks appear only from level 6.
        for (int level = 3; level <= 6; level++) {
            assertEquals(level, TheGame.level);
            assertFalse(hasLine());
            assertTrue(count(6) > 0);
            assertEquals(level >= 6, count(7) > 0);
            for (int x = 0; x < Campo.NPING; x++)
                assertTrue(colour(x, Campo.NPING - 1) != 7);
            press(FIRE);
            Campo.score = 100000;
            // The lambda needs a final copy of the loop variable.
            final int next = level + 1;
            waitFor("level " + next, () -> TheGame.level == next && TheGame.state == INTRO);
        }
    }

    @Test
    public void runningOutOfTimeShowsGameOverAndTheMenuSkipsContinueAgain() {
        play();
        Campo.score = 40;
        // runOutOfTime sets the clock to 60000 during the pause; the level's 40 points still reach
        // totalScore.
        runOutOfTime();
        assertEquals(40, TheGame.totalScore);
        press(FIRE);
        assertEquals(MENU, TheGame.state);
        // A game that has ended leaves no continue entry, so one DOWN lands on help again.
        press(DOWN, FIRE);
        assertEquals(HELP, TheGame.state);
    }

    @Test
    public void pauseKeepsTheBoardAndContinueGoesOnFromTheStoppedClock() throws Exception {
        play();
        waitFor("the clock", () -> Campo.time > 200);
        press(KEY_0);
        assertEquals(MENU, TheGame.state);
        int[][] before = board();
        long stopped = Campo.time;
        Thread.sleep(1000); // the pause itself, which the clock must not count
        long resumed = System.currentTimeMillis();
        press(FIRE);
        assertEquals(PLAY, TheGame.state);
        waitFor("the clock", () -> Campo.time > stopped);
        // The clock can have grown only by the time since continuing, so the 1 s pause was not
        // counted.
        assertTrue(Campo.time - stopped <= System.currentTimeMillis() - resumed);
        assertArrayEquals(before, board());
    }

    @Test
    public void optionsAreSavedAndTheNextStartLoadsThem() {
        start(true);
        // Without a continue entry the third entry is options.
        press(DOWN, DOWN, FIRE);
        assertEquals(OPTIONS, TheGame.state);
        // Each FIRE toggles the entry under the cursor: sound on, vibration on, and the language
        // moves from English to Italian.
        press(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertTrue(TheOptions.bSoundOn);
        assertTrue(TheOptions.bVibraOn);
        assertEquals(TheOptions.ITALIAN, TheOptions.lang);
        // Three more presses bring the language to English and one more back to Italian, the value
        // to be saved.
        press(FIRE, FIRE, FIRE);
        assertEquals(TheOptions.ENGLISH, TheOptions.lang);
        press(FIRE, SOFT_RIGHT);
        assertEquals(MENU, TheGame.state);
        // Clearing the fields in memory means only the stored options can bring them back.
        TheOptions.bSoundOn = TheOptions.bVibraOn = false;
        TheOptions.lang = TheOptions.ENGLISH;
        start(false);
        assertTrue(TheOptions.bSoundOn);
        assertTrue(TheOptions.bVibraOn);
        assertEquals(TheOptions.ITALIAN, TheOptions.lang);
    }

    @Test
    public void helpOpensAndAnyKeyReturnsToTheMenu() {
        start(true);
        press(DOWN, FIRE);
        assertEquals(HELP, TheGame.state);
        // KEY_3 has no menu role, so it shows that any key leaves help.
        press(KEY_3);
        assertEquals(MENU, TheGame.state);
    }

    @Test
    public void creditsOpenAndAnyKeyReturnsToTheMenu() {
        start(true);
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(CREDITS, TheGame.state);
        press(FIRE);
        assertEquals(MENU, TheGame.state);
    }

    @Test
    public void exitSavesTheGameAndTheNextStartContinuesIt() {
        play();
        // From the starting cell (3,4), LEFT and UP move the cursor to (2,3), which the restart
        // must restore.
        press(LEFT, UP);
        Campo.score = 35;
        TheGame.totalScore = 120;
        waitFor("the clock", () -> Campo.time > 200);
        // The first KEY_0 pauses to the menu, and the second exits, saving the game.
        press(KEY_0);
        long time = Campo.time;
        int[][] board = board();
        press(KEY_0);
        waitFor("the game to close", () -> !(current() instanceof TheCanvas));
        // Forget what this run left in memory, as a new start of the phone would.
        TheGame.level = TheGame.totalScore = Campo.score = Campo.xCur = Campo.yCur = 0;
        Campo.time = 0;
        start(false);
        assertEquals(1, TheGame.level);
        assertEquals(35, Campo.score);
        assertEquals(120, TheGame.totalScore);
        assertEquals(time, Campo.time);
        assertEquals(2, Campo.xCur);
        assertEquals(3, Campo.yCur);
        assertArrayEquals(board, board());
        // With a saved game, FIRE on the first entry continues straight into play with no intro.
        press(FIRE);
        assertEquals(PLAY, TheGame.state);
    }

    @Test
    public void soundsPlayForNewGameLevelAndGameOverOnlyWithSoundOn() {
        play();
        Campo.score = 500;
        waitFor("level 2", () -> TheGame.state == INTRO);
        // Sound starts off, so the level change plays nothing.
        assertEquals(-1, TheGame.CurrentSnd);
        start(true);
        // This opens options, turns sound on, goes back with the right soft key and starts a new
        // game: sound 0 plays.
        press(DOWN, DOWN, FIRE, FIRE, SOFT_RIGHT, FIRE);
        assertEquals(0, TheGame.CurrentSnd);
        press(FIRE);
        Campo.score = 500;
        waitFor("level 2", () -> TheGame.state == INTRO);
        // Sound 1 plays on a new level, and sound 2 plays at game over.
        assertEquals(1, TheGame.CurrentSnd);
        press(FIRE);
        runOutOfTime();
        assertEquals(2, TheGame.CurrentSnd);
    }

    @Test
    public void aHiddenGamePausesAndRunsAgainOnceShown() {
        play();
        // Hiding the canvas pauses to the menu and ends the loop thread; a clock that moves after
        // FIRE shows a new loop has started.
        canvas.hideNotify();
        assertEquals(MENU, TheGame.state);
        waitFor("the game loop to end", () -> !loop.isAlive());
        canvas.showNotify();
        press(FIRE);
        assertEquals(PLAY, TheGame.state);
        long time = Campo.time;
        waitFor("the clock", () -> Campo.time > time);
        // A full turn on a board without lines shows that the new loop also drives the pieces.
        plainBoard();
        press(FIRE);
        settle();
    }

    private static int count(int colour) {
        int n = 0;
        for (int[] column : board())
            for (int c : column)
                if (c == colour) n++;
        return n;
    }
}
