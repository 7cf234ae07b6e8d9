/*
 * Runs the game loop on its own thread, ticking the TheGame it creates and repainting it, with
 * each pass taking at least 20 ms. Key presses and releases go to the game as raw codes plus game
 * actions. Visibility callbacks pause and restart the loop through gameActive.
 */
package it.valmelor.JammyBreeze;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class TheCanvas extends FullCanvas implements Runnable {
    
    /**
     * A 20 ms minimum per pass caps the loop at 50 ticks a second.
     */
    private final int MILLIS_PER_TICK = 20;
    
    private boolean gameActive = true;
    private Thread thread;
    private TheMain main;
    private TheGame game = null;
    
    public TheOptions options;
    
    public TheCanvas(TheMain m) {
        
        options = new TheOptions();
        main = m;
        options.Init();
        game = new TheGame(this);
        
        // Start
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Ends the loop only after its current pass; the thread is not interrupted.
     */
    public void Destroy() {
        // Ferma Thread
        gameActive = false;
        thread = null;
    }
    
    public void Exit() {
        // Esci
        thread = null;
        main.exit();
    }
    
    public void paint(Graphics g) {
        game.paint(g);
    }
    
    public void keyPressed(int key) {
        int action = getGameAction(key);
        game.inputDown(key, action);
    }
    
    public void keyReleased(int key) {
        int action = getGameAction(key);
        game.inputUp(key, action);
    }
    
    /**
     * Runs until hideNotify clears gameActive; showNotify starts it again.
     */
    public void run() {
        while (gameActive) {
            long startTime = System.currentTimeMillis();
            tick();
            repaint();
            // serviceRepaints waits for paint to finish, so the frame's drawing counts in
            // timeTaken.
            serviceRepaints();
            long timeTaken = System.currentTimeMillis() - startTime;
            if (timeTaken < MILLIS_PER_TICK) {
                // wait needs this object's monitor, the same one tick locks. It sleeps the rest of
                // the 20 ms, for example 6 ms after a 14 ms pass.
                synchronized (this) {
                    try {
                        wait(MILLIS_PER_TICK - timeTaken);
                    } catch (Exception e) { }
                }
            } else {
                // A pass that overran starts the next one right after yielding.
                Thread.yield();
            }
        }
    }
    
    private synchronized void tick() {
        game.tick();
    }
    
    public void hideNotify() {
        // A running game is stopped before the loop ends.
        if ( TheGame.state == TheGame.INGAME_STATE ) TheGame.stopGame();
        gameActive = false;
    }
    
    public void showNotify() {
        gameActive = true;
        // The loop ended after hideNotify: start it again, as the constructor does.
        if (!thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }
}
