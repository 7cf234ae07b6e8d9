/*
 * Draws a 64-pixel image tiled over the screen and shifts it by a fixed speed every few update
 * calls, giving a scrolling backdrop. update changes the offsets and render reads them.
 */
package it.valmelor.JammyBreeze;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingBack {

    private Image m_image;

    private int m_speedX;
    private int m_speedY;

    private int m_nXtiles;
    private int m_nYtiles;
    private int m_offX;
    private int m_offY;
    
    private int m_delay;
    private int m_cur = 0;

    public ScrollingBack(Image pic, int speedX, int speedY, int delay)
    {
        // One 64-pixel tile per screen slice plus three spare; for example, a 176-wide screen gets
        // 2 + 3 = 5 columns.
        m_nXtiles = (TheGame.screen_width >> 6) + 3;
        m_nYtiles = (TheGame.screen_height >> 6) + 3;

        m_speedX = speedX;
        m_speedY = speedY;

        m_image = pic;

        m_delay = delay;
    }

    public void render(Graphics g) {

        for (int y = 0; y < m_nYtiles; y++) {
            for (int x = 0; x < m_nXtiles; x++) {
                // Tiles start 64 px before the origin so any offset from -64 to 64 still covers
                // the screen.
                g.drawImage(m_image, (x << 6) + m_offX - 64, (y << 6) + m_offY - 64, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void update() {

        // Moves once every delay + 2 calls: with delay 2, m_cur counts 0 to 3 and the fourth call
        // moves.
        if (m_cur > m_delay) {
            
            m_offX += m_speedX;
            m_offY += m_speedY;
            
            // The tile repeats every 64 px, so stepping back by 64 looks seamless.
            if (m_offX > 64 || m_offX < -64) {
                // Java's % keeps the sign, so 66 becomes 2 and -65 becomes -1.
                m_offX %= 64;
            }
            
            if (m_offY > 64 || m_offY < -64) {
                m_offY %= 64;
            }
            
            m_cur = 0;
        } else {
            m_cur ++;
        }
    }

    public void destroy() {
        m_image = null;
    }
}
