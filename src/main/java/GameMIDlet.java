import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts. It creates the one GameScreen, shows it and starts its thread.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
    }

    protected final void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause, and the game that is already running goes on.
        if (GameScreen.instance == null) {
            new GameScreen();
            Display.getDisplay(this).setCurrent(GameScreen.instance);
            GameScreen.instance.start();
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameScreen.instance.stop();
        notifyDestroyed();
    }
}
