import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Plays the game as a player would: the emulator starts GameMIDlet once, each test then starts a
 * new GameScreen at the logo and presses keys into it while its thread runs.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;

    /** A new game screen, past the logo, at the main menu. */
    static GameScreen start() throws Exception {
        if (GameMIDlet.instance == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        } else {
            screen.stop();
            screen.thread.join();
            Battle.instance = null;
            BaseMenu.instance = null;
            LogoScene.instance = null;
            new GameScreen().start();
        }
        screen = GameScreen.instance;
        waitScene(1);
        press(FIRE);
        waitScene(7);
        return screen;
    }

    /** From the main menu: a new game at the hardest level, its opening message closed. */
    static Battle newBattle() throws Exception {
        press(FIRE);
        waitScene(14);
        press(DOWN);
        press(FIRE);
        waitScene(2);
        press(FIRE);
        assertTrue(!GameScreen.showingMessage && !Battle.instance.inputLocked);
        return Battle.instance;
    }

    /** From the battle: the base menu, with the game's thread stopped so that act drives it. */
    static BaseMenu openBaseMenu() throws Exception {
        press(FIRE);
        waitScene(3);
        screen.stop();
        screen.thread.join();
        return BaseMenu.instance;
    }

    /** One frame of the stopped base menu with this key action; returns the message it shows. */
    static String act(int action) {
        GameScreen.showingMessage = false;
        BaseMenu.instance.render(Image.createImage(176, 220).getGraphics(), (byte) action);
        return GameScreen.showingMessage ? message() : null;
    }

    static String message() {
        String[] lines = (String[]) get(null, "messageLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Holds a key until the frame has taken it, or for a few frames where the scene keeps it. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 400;
        while (screen.keyAction != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        screen.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitScene(int scene) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !(scene() == scene && screen.sceneState == 1)) {
            Thread.sleep(10);
        }
        assertEquals(scene, scene());
        assertEquals(1, screen.sceneState);
        Thread.sleep(150);
    }

    static int scene() {
        return ((Byte) get(screen, "currentScene")).intValue();
    }

    static Object get(Object owner, String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
