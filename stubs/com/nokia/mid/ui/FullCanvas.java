package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry
 * serves: a canvas that takes the whole screen, nothing more.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Only full-screen mode is set; Nokia's FullCanvas also refuses commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
