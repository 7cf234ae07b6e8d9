/*
 * Wraps one sprite sheet in which the column selects a variant and the row an animation frame,
 * drawing only the selected cell by clipping.
 */
package it.valmelor.JammyBreeze;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    
    private int width;
    private int height;
    private int nFrames;
    private int XcurFrame;
    private int YcurFrame;
    private Image image;

    public Sprite(Image image, int w, int h, int colonna, int frames) {
        init(image, w, h, colonna, frames);
    }

    public void render(Graphics g, int xPos, int yPos) {
        
        // Skips drawing when the cell lies fully off screen; the clip set here stays on the
        // Graphics afterwards.
        if (xPos < TheGame.screen_width && xPos + width > 0 && yPos < TheGame.screen_height && yPos + height > 0) {
            g.setClip(xPos, yPos, width, height);
            // Shifting the whole sheet left and up puts the chosen cell under the clip; for
            // example, column 2, row 1 of 19-pixel cells draws the sheet at xPos - 38, yPos - 19.
            g.drawImage(image, xPos - XcurFrame * width, yPos - YcurFrame * height, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void updateAnim() {
        YcurFrame++;
        // Wraps to row 0 after the last of nFrames rows.
        if (YcurFrame > nFrames - 1) YcurFrame = 0;
    }

    public void setFrame(int xFrame, int yFrame) {
        XcurFrame = xFrame;
        YcurFrame = yFrame;
    }

    public int getCurFrame() {
        return YcurFrame;
    }

    /**
     * Also swaps sheets on an existing sprite; the row always restarts at 0.
     */
    public void init(Image image, int w, int h, int colonna, int frames) {

        this.image = image;
        width = w;
        height = h;
        XcurFrame = colonna;
        YcurFrame = 0;
        nFrames = frames;
    }

    public void destroy() {
        image = null;
    }
}
