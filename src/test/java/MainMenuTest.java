/*
 * Starts the game through GameDriver, presses keys and checks the main menu by reading screen
 * fields, the cursor among them by name.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Jobs 1 to 5: start, the main menu, music on and off, help and about, exit.
 */
public class MainMenuTest {

    private static int menuCursor() {
        return ((Byte) GameDriver.get(GameDriver.screen, "menuCursor")).intValue();
    }

    @Test
    public void startShowsTheLogoThenTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(0, menuCursor());
    }

    @Test
    public void leftAndRightWrapOverTheSixEntries() throws Exception {
        GameDriver.start();
        // From entry 0, LEFT wraps to the last of six, 5; two RIGHTs then go 5, 0, 1.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, menuCursor());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, menuCursor());
    }

    @Test
    public void helpScrollsToItsLastPageAndReturns() throws Exception {
        GameScreen screen = GameDriver.start();
        // Three RIGHTs select entry 3, which opens the help scene.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(4);
        int lines = new TextFile("2009").readLines().length;
        // One DOWN per text line overshoots the end, so the offset must stop at the line count
        // less 9.
        for (int i = 0; i < lines; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(lines - 9, ((Byte) GameDriver.get(screen, "helpLineOffset")).intValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScene(7);
    }

    @Test
    public void musicSwitchedOffStaysOffAtTheNextStart() throws Exception {
        GameScreen screen = GameDriver.start();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, screen.musicOff);
        // A screen built afterwards also reads 1, so the setting outlasts the screen that set it.
        assertEquals(1, new GameScreen().musicOff);
        // Points the static instance back at the started screen.
        GameScreen.instance = screen;
    }

    @Test
    public void theLastEntryEndsTheGame() throws Exception {
        GameScreen screen = GameDriver.start();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // Waits at most two seconds for the game thread to end.
        screen.thread.join(2000);
        assertFalse(screen.thread.isAlive());
    }
}
