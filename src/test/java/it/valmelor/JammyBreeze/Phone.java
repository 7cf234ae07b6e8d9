package it.valmelor.JammyBreeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TheMain in MicroEmulator's headless launcher, as the phone does, and presses keys on its
 * canvas. The record stores live under user.home, which the build points at target/home.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48, KEY_3 = 51;
    static final int LOGO = 0, MENU = 1, OPTIONS = 2, CREDITS = 3, HELP = 4, PLAY = 5, GAME_OVER = 6,
            INTRO = 7;

    static TheCanvas canvas;
    /** The thread that runs the started game's loop. */
    static Thread loop;

    private Phone() {
    }

    /**
     * Ends the game that runs, if any, then starts TheMain and waits for its menu; fresh removes
     * the saved options and game first. Returns the state the game shows right after it starts.
     */
    static int start(boolean fresh) {
        stop();
        if (fresh) delete(new File(System.getProperty("user.home"), ".microemulator"));
        // A phone starts the game in a new VM: no turn or sound is left over from the last run.
        Campo.rotating = Campo.exploding = Campo.falling = Campo.mossa = false;
        TheGame.CurrentSnd = -1;
        Set<Thread> before = loops();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", TheMain.class.getName()});
        int first = TheGame.state;
        waitFor("the menu", () -> TheGame.state == MENU && current() instanceof TheCanvas);
        canvas = (TheCanvas) current();
        Set<Thread> started = loops();
        started.removeAll(before);
        loop = started.iterator().next();
        return first;
    }

    /** Starts afresh and opens a new game at level 1. */
    static void play() {
        start(true);
        press(FIRE);
        press(FIRE);
        waitFor("play", () -> TheGame.state == PLAY);
    }

    /** Pauses, sets the clock past the level's 60 s and continues: the time runs out. */
    static void runOutOfTime() {
        press(KEY_0);
        Campo.time = 60000;
        press(FIRE);
        waitFor("game over", () -> TheGame.state == GAME_OVER);
        assertEquals(-1, TheGame.level);
    }

    /**
     * Closes the MIDlet as the platform does, and waits for the game loop to end. A closed MIDlet's
     * loop may wait in serviceRepaints for a paint that never comes: it never ticks again.
     */
    static void stop() {
        if (MIDletBridge.getCurrentMIDlet() instanceof TheMain) ((TheMain) MIDletBridge.getCurrentMIDlet()).exit();
        waitFor("the game loop to end", () -> loops().stream().allMatch(thread -> thread.getState() == Thread.State.WAITING
                && Arrays.toString(thread.getStackTrace()).contains(".serviceRepaints(")));
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** The threads that run a game loop, the started one and those of closed MIDlets. */
    private static Set<Thread> loops() {
        Set<Thread> loops = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (Arrays.toString(thread.getValue()).contains(TheCanvas.class.getName() + ".run("))
                loops.add(thread.getKey());
        return loops;
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The game moves to a new state within a tick, which holds the canvas, and goes on with
        // that tick (the next board, a sound): let it end first.
        if (canvas != null) synchronized (canvas) { }
    }

    /** Waits until no piece moves and no turn waits to be judged. */
    static void settle() {
        waitFor("the pieces to stop", () -> !Campo.rotating && !Campo.exploding && !Campo.falling && !Campo.mossa);
    }

    /** Lays eskimos everywhere: none of them ever makes a line. */
    static void eskimoBoard() {
        for (int x = 0; x < Campo.NPING; x++)
            for (int y = 0; y < Campo.NPING; y++)
                Campo.putPinguino(x, y, 6, false, 0);
    }

    /** Lays a board with no line of three: colour (x + 2y) mod 4. */
    static void plainBoard() {
        for (int x = 0; x < Campo.NPING; x++)
            for (int y = 0; y < Campo.NPING; y++)
                Campo.putPinguino(x, y, (x + 2 * y) % 4, false, 0);
    }

    static int colour(int x, int y) {
        return Campo.getPinguino(x, y).getColour();
    }

    static int[][] board() {
        int[][] colours = new int[Campo.NPING][Campo.NPING];
        for (int x = 0; x < Campo.NPING; x++)
            for (int y = 0; y < Campo.NPING; y++)
                colours[x][y] = colour(x, y);
        return colours;
    }

    /** True when three equal penguins (colour below 6) stand in a row, column or diagonal. */
    static boolean hasLine() {
        int[][] c = board();
        int[][] steps = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int x = 0; x < Campo.NPING; x++)
            for (int y = 0; y < Campo.NPING; y++)
                for (int[] s : steps) {
                    int x2 = x + 2 * s[0], y2 = y + 2 * s[1];
                    if (x2 < Campo.NPING && y2 >= 0 && y2 < Campo.NPING && c[x][y] < 6
                            && c[x][y] == c[x + s[0]][y + s[1]] && c[x][y] == c[x2][y2])
                        return true;
                }
        return false;
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null)
            for (File f : inside)
                delete(f);
        file.delete();
    }
}
