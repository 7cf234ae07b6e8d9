/*
 * Checks the board rules behind the jobs. Some tests call Campo directly on boards laid by hand:
 * tris on lines and blocks, and rRotate/lRotate next to a block. Others press keys to check how
 * turns are refused, turned back and penalised, and what a saved game holds. The board, cursor,
 * clock and turn flags are static, so a new Campo instance acts on the running game's board. Every
 * test begins with start(true) or play, giving a fresh canvas and, where it matters, an empty
 * record store.
 */
package it.valmelor.JammyBreeze;

import static it.valmelor.JammyBreeze.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The rules the jobs rest on: lines, blocks, turns judged and turned back, saved games. */
public class RulesTest {

    /**
     * Stops the last game so its loop does not outlive the tests.
     */
    @AfterClass
    public static void close() {
        stop();
    }

    @Test
    public void linesOfThreeOrMoreExplodeInEveryDirectionButNeverOfEskimos() {
        start(true);
        Campo campo = new Campo();
        int[][][] lines = {
            {{3, 2}, {4, 2}, {5, 2}, {6, 2}}, // a row, to the right edge
            {{3, 1}, {3, 2}, {3, 3}}, // a column
            {{0, 5}, {1, 4}, {2, 3}}, // up and right, from the left edge
            {{4, 6}, {5, 5}, {6, 4}}, // up and right, from the bottom edge
            {{2, 0}, {3, 1}, {4, 2}}, // down and right, from the top edge
            {{2, 4}, {3, 5}, {4, 6}}, // down and right, from the left edge
        };
        // plainBoard holds no line and only colours 0 to 3, so tris must mark exactly the laid 5s
        // as exploding and nothing else.
        for (int[][] line : lines) {
            plainBoard();
            for (int[] cell : line)
                Campo.putPinguino(cell[0], cell[1], 5, false, 0);
            assertTrue(campo.tris());
            for (int x = 0; x < Campo.NPING; x++)
                for (int y = 0; y < Campo.NPING; y++)
                    assertEquals("(" + x + "," + y + ") of line " + line[0][0] + "," + line[0][1], colour(x, y) == 5, Campo.getPinguino(x, y).isExploding());
        }
        // Three eskimos in a row never make a line.
        plainBoard();
        for (int x = 1; x < 4; x++)
            Campo.putPinguino(x, 3, 6, false, 0);
        assertFalse(campo.tris());
    }

    @Test
    public void aBlockRefusesToTurnAndOnTheBottomRowExplodesForTwentyPoints() {
        start(true);
        Campo campo = new Campo();
        plainBoard();
        // The block at (2,3) lies inside the square turned around the cursor (3,4), so both turns
        // are refused and leave no rotation or pending move.
        Campo.putPinguino(2, 3, 7, false, 0);
        int[][] before = board();
        Campo.xCur = 3;
        Campo.yCur = 4;
        campo.rRotate();
        campo.lRotate();
        assertArrayEquals(before, board());
        assertFalse(Campo.rotating || Campo.mossa);
        assertFalse(campo.tris());
        // Only on the bottom row does tris mark a block to explode.
        Campo.putPinguino(2, 6, 7, false, 0);
        assertTrue(campo.tris());
        Pinguino block = Campo.getPinguino(2, 6);
        assertTrue(block.isExploding());
        int score = Campo.score;
        // Drives the block's explosion by hand until it is dead; it is worth 20 points.
        while (!block.isDead())
            block.updateExplosion();
        assertEquals(score + 20, Campo.score);
    }

    @Test
    public void aTurnThatMakesNoLineIsTurnedBackForThreeSecondsAndNoTurnStartsWhilePiecesMove() {
        play();
        plainBoard();
        int[][] before = board();
        // The second FIRE comes while the first turn still moves and is ignored; that one turn
        // makes no line, so it is turned back with a penalty of at least 3000 ms and no points.
        press(FIRE, FIRE);
        settle();
        assertArrayEquals(before, board());
        assertTrue(Campo.time >= 3000);
        assertEquals(0, Campo.score);
    }

    @Test
    public void theLeftSoftKeyTurnsCounterClockwiseAndTheRightOneClockwise() {
        play();
        plainBoard();
        int[] square = square();
        press(SOFT_LEFT);
        // The colours already show the turn when the key returns: counter-clockwise, top-left
        // takes top-right, top-right takes bottom-right, and so on.
        assertArrayEquals(new int[] {square[1], square[3], square[0], square[2]}, square());
        // This turn makes no line and is turned back, so settle waits for that; the right key's
        // clockwise turn is then measured against the same square.
        settle();
        press(SOFT_RIGHT);
        assertArrayEquals(new int[] {square[2], square[0], square[3], square[1]}, square());
    }

    @Test
    public void aGameSavedMidTurnFinishesAndJudgesTheTurnWhenContinued() {
        play();
        plainBoard();
        int[][] before = board();
        // FIRE starts a turn, and the two KEY_0 presses pause and exit while it is still under
        // way.
        press(FIRE, KEY_0, KEY_0);
        start(false);
        // start resets these flags, so true here means they were loaded from the save.
        assertTrue(Campo.rotating && Campo.mossa);
        press(FIRE);
        settle();
        assertArrayEquals(before, board());
        assertTrue(Campo.time >= 3000);
    }

    @Test
    public void exitWithNoGameInProgressLeavesNoSaveEvenAfterAnEarlierOne() {
        // The first run saves a game, the second continues it until the time runs out, and then it
        // exits with no game in progress. FIRE on the first entry then opens a new game's intro,
        // not play.
        play();
        press(KEY_0, KEY_0);
        start(false);
        press(FIRE);
        runOutOfTime();
        press(FIRE, KEY_0);
        start(false);
        press(FIRE);
        assertEquals(INTRO, TheGame.state);
    }

    /** The 2x2 square turned around the cursor at (3,4): top-left, top-right, bottom-left, bottom-right. */
    private static int[] square() {
        return new int[] {colour(2, 3), colour(3, 3), colour(2, 4), colour(3, 4)};
    }
}
