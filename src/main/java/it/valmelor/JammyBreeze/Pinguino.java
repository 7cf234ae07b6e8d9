/*
 * Models one grid piece, either a coloured penguin or, when colore equals G_COLOUR, a block, and
 * draws it through a reused Sprite. The owner starts an animation with turnTo, fallFromTo, kill or
 * occhio, then calls the matching update method once per step until the flag clears or isDead
 * turns true. currentPos is shared by these states: it holds the pixel offset still to travel
 * while turning or falling, and the blink counter while the eye is open. Starting one state
 * therefore overwrites the others' use of it. render turns grid coordinates into screen pixels and
 * adds that offset.
 */
package it.valmelor.JammyBreeze;

import javax.microedition.lcdui.Graphics;

public class Pinguino {

    /**
     * Points added when a penguin's explosion ends; G_POINTS is the block's amount.
     */
    private final int P_POINTS = 5;
    private final int G_POINTS = 20;
    /**
     * Blink thresholds for updateEye: frame 8 is shown up to F_OA counts, frame 7 up to F_OC, and
     * then the eye closes.
     */
    private final int F_OA = 10;
    private final int F_OC = 20;
    /**
     * Cell size in the penguin and block sheets; L_EXPL is the splash sheet's cell size.
     */
    private final int L_PING = 19;
    private final int L_EXPL = 21;
    /**
     * Grid pitch in pixels; GAPX and GAPY place cell (0,0) on screen.
     */
    private final int WIDTH = 20;
    private final int HEIGHT = 21;
    private final int GAPX = 9;
    private final int GAPY = 38;
    /**
     * Colour value that marks a block rather than a penguin.
     */
    private final int G_COLOUR = 7;
    
    /**
     * Pixels removed from currentPos on each turn or fall step.
     */
    private final int TURN_UNIT = 2;
    private final int FALL_UNIT = 3;

    private int colore;
    private Sprite anim;

    private boolean morto;
    private int currentPos = 0;

    private boolean turning;
    private boolean falling;
    private boolean exploding;
    private boolean axis;
    private boolean direct;
    private boolean eye;

    public Pinguino(int colore, boolean turn, boolean explode, boolean fall, int pos) {
        
        this.colore = colore;
        
        if (colore != G_COLOUR) {
            // Penguin sheet: the column is the colour, and FALL_UNIT doubles as the count of three
            // animation rows cycled by updateAnim.
            anim = new Sprite(Campo.pinguineria, L_PING, L_PING, colore, FALL_UNIT);
        } else {
            // Blocks use a single fixed frame.
            anim = new Sprite(Campo.blocco, L_PING, L_PING, 0, 1);
        }

        morto = false;
        currentPos = pos;

        falling = fall;
        turning = turn;
        exploding = explode;
        eye = false;
    }

    /**
     * Reuses this object as a fresh piece of the given colour; the turning and falling flags are
     * left as they were.
     */
    public void resume(int colore) {

        if (colore != G_COLOUR) {
            anim.init(Campo.pinguineria, L_PING, L_PING, colore, FALL_UNIT);
        } else {
            anim.init(Campo.blocco, L_PING, L_PING, 0, 1);
        }
        
        this.colore = colore;
        
        morto = false;
        currentPos = 0;
        exploding = false;
        eye = false;
    }

    public int getColour() { return colore; }
    public int getCurrentPos() { return currentPos; }
    public boolean isDead() { return morto; }
    public boolean isAnimated() { return (turning | exploding | falling); }
    public boolean isExploding() { return exploding; }
    
    /**
     * Switches the sprite to the five-frame splash sheet; updateExplosion then advances it until
     * isDead.
     */
    public void kill() {

        exploding = true;

        anim.init(Campo.spruzzi, L_EXPL, L_EXPL, 0, 5);
        
        // The blink counter lives in currentPos, so it is cleared when a blink is cut short.
        if (eye) {
            eye = false;
            currentPos = 0;
        }
    }

    /**
     * Takes over orig's colour and returns to a live piece, reloading the sprite sheet only when
     * the kind of sheet changes; orig's motion flags and currentPos are not copied.
     */
    public void copyFrom(Pinguino orig) {

        if (orig.colore != G_COLOUR) {
            // A live, non-exploding penguin already holds the penguin sheet, so only the column
            // changes.
            if (!morto && !exploding && colore != G_COLOUR) {
                anim.setFrame(orig.colore, 0);
            }
            else {
                anim.init(Campo.pinguineria, L_PING, L_PING, orig.colore, FALL_UNIT);
            }
        }
        else if (colore != G_COLOUR || morto) {
            anim.init(Campo.blocco, L_PING, L_PING, 0, 1);
        }
            
        colore = orig.colore;
        morto = false;
        exploding = false;
        // As in kill, a running eye leaves its counter in currentPos.
        if (eye) {
            eye = false;
            currentPos = 0;
        }
    }
    
    /**
     * The start offset is the drop in pixels. For example, row 1 to row 3 gives 2 * 21 = 42;
     * updateFall lowers it by 3 per call, so the piece lands after 14 steps and the 15th step
     * clears falling.
     */
    public void fallFromTo(int from, int to, int startFrame) {

        falling = true;
        currentPos = (to - from) * HEIGHT;
        if (colore != G_COLOUR ){
            anim.setFrame(colore, startFrame);
        }
    }
    
    public boolean isFalling() { return falling; }

    /**
     * xy chooses horizontal movement (offset WIDTH) or vertical movement (offset HEIGHT), and
     * direz the sign render applies. Horizontal turns also pick the first of two alternating
     * frames.
     */
    public void turnTo(boolean xy, boolean direz) {

        turning = true;

        axis = xy;
        direct = direz;
        
        if (xy) {
            currentPos = WIDTH;
            if (direz) {
                anim.setFrame(colore, 5);
            } else {
                anim.setFrame(colore, 3);
            }
        } else {
            currentPos = HEIGHT;
        }
    }
    
    public boolean isTurning() { return turning; }

    public void updateFall() {

        if (currentPos > 0) {

            currentPos -= FALL_UNIT;
            
            if (colore != G_COLOUR) {
                anim.updateAnim();
            }
        } else {
            // At or below zero the move is over, so the offset is pinned to 0 and the resting
            // frame restored.
            falling = false;
            currentPos = 0;
            if (colore != G_COLOUR) {
                anim.setFrame(colore, 0);
            }
        }
    }

    public void updateExplosion() {

        // Frame 4 is the last of the five splash frames; reaching it sets morto and adds 5 points
        // for a penguin or 20 for a block.
        if (anim.getCurFrame() < 4) {
            anim.updateAnim();
        } else {
            morto = true;
            if (colore != G_COLOUR) {
                Campo.addPoints(P_POINTS);
            } else {
                Campo.addPoints(G_POINTS);
            }
        }
    }
    
    public void updateTurn() {
       
        // The offset starts at 20 or 21 and drops by 2. Horizontal turns therefore end on 0 (20,
        // 18, …, 0) and vertical ones on 1 (21, 19, …, 1); both values finish the turn.
        if (currentPos != 0 && currentPos != 1) {

            currentPos -= TURN_UNIT;
            
            // Horizontal turns flip between frames 5 and 6, or 3 and 4; vertical turns cycle the
            // sheet's animation rows.
            if (axis) { // axis = true = xy
                if (direct) {
                    if (anim.getCurFrame() == 5) {
                        anim.setFrame(colore, 6);
                    } else {
                        anim.setFrame(colore, 5);
                    }
                } else {
                    if (anim.getCurFrame() == 3) {
                        anim.setFrame(colore, 4);
                    } else {
                        anim.setFrame(colore, 3);
                    }
                }
            } else {
                anim.updateAnim();
            }
        } else {
            turning = false;
            anim.setFrame(colore, 0);
            currentPos = 0;
        }
    }
    
    /**
     * Opens a blink on penguins only; render then calls updateEye on each draw while the piece is
     * neither turning nor falling.
     */
    public void occhio() {
        if (colore != G_COLOUR) {
            eye = true;
            anim.setFrame(colore, 8);
        }
    }
    
    /**
     * Counts render calls in currentPos. Starting from 0, calls 1 to 10 keep frame 8, calls 11 to
     * 20 show frame 7, and call 21 closes the eye and resets.
     */
    public void updateEye() {

        currentPos++;

        if (currentPos > F_OC) {

            eye = false;
            anim.setFrame(colore, 0);
            currentPos = 0;
        } else if (currentPos > F_OA) {
            anim.setFrame(colore, 7);
        }
    }
    
    public boolean isBlocco() {
        if (colore == G_COLOUR) return true;
        else return false;
    }
    
    public void render(Graphics g, int x, int y) {
        
        int addX = 0;
        int addY = 0;
        
        // Turning and falling offsets take precedence over the blink, which advances only when
        // neither runs.
        if (turning) {
            if (axis) {
                if (direct) {
                    addX = currentPos;
                } else {
                    addX = -currentPos;
                }
            } else {
                if (direct) {
                    addY = currentPos;
                } else {
                    addY = -currentPos;
                }
            }
        } else if (falling) {
            addY = -currentPos;
        } else if (eye) {
            updateEye();
        }
        
        // Cell (x, y) maps to GAPX + 20x, GAPY + 21y; for example, (2, 1) is drawn at 49, 59 plus
        // the offset.
        anim.render(g, GAPX + x * WIDTH + addX, GAPY + y * HEIGHT + addY);
    }

    public void destroy() {
        anim.destroy();
    }
}
