/*
 * The first startApp builds a GameCanvas with this MIDlet and starts its thread; later startApp
 * calls only show the canvas again. createCanvas sets the canvas and the static instance, so
 * showCanvas and quit depend on it having run.
 */
package rpg.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static int startCount = 0;

    GameCanvas canvas;

    static GameMIDlet instance;

    public void startApp() {
        if (startCount == 0) {
            new GameCanvas(this).startThread();
            startCount++;
        } else {
            showCanvas();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void createCanvas() {
        canvas = new GameCanvas();
        instance = this;
    }

    public void showCanvas() {
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public void initialize() {
        createCanvas();
    }

    public void resume() {
        showCanvas();
    }
}
