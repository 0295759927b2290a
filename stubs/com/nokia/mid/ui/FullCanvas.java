/*
 * Stand-in for the Nokia UI API's FullCanvas, a class the phone itself supplies (the Nokia UI API
 * is not served by a package registry). It is kept out of the MIDlet jar; MicroEmulator, started
 * with --appclassloader relaxed, takes it from its own classpath. It only puts the canvas in
 * full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
