/*
 * Stand-in for the phone maker's full-screen canvas, which no package registry serves: only what
 * TheCanvas needs. It is a plain MIDP Canvas in full-screen mode, so getWidth() and getHeight()
 * give the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
