import javax.microedition.lcdui.Graphics;

/**
 * Scene 1. Shows the logo for two seconds, or until a key, then goes on to the main menu.
 */
public final class LogoScene {
    public static LogoScene instance;
    private Animation animation;
    private short frame;
    private byte ticks;

    public LogoScene() {
        animation = new Animation("l/logo.ani");
        animation.load("l/");
    }

    public final void render(Graphics g, byte keyAction) {
        GameScreen.fillBackground(g, 0);
        frame = animation.drawFrame(g, (byte) 0, frame, (short) 88, (short) 160);
        // 16 frames of 125 ms make two seconds.
        if (++ticks >= 16 || keyAction != 0) {
            // The key that skips the logo must not also choose a menu entry.
            GameScreen.instance.keyAction = 0;
            GameScreen.instance.goToScene((byte) 7);
        }
    }
}
