/*
 * Drives the running game by key presses through GameDriver, and checks the new battle's header,
 * the cursor and the changes of scene. Scene 2 is the battle, 3 is the base menu and 7 is the main
 * menu. The last test checks spawnUnit's limit at the map's edge.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 6 and 7: a new game at the chosen difficulty, the battle map and its keys.
 */
public class BattleTest {

    @Test
    public void newGameStartsABattleAtTheChosenDifficulty() throws Exception {
        GameDriver.start();
        Battle battle = GameDriver.newBattle();
        assertEquals(2, Battle.difficulty);
        assertEquals(1, battle.chapter);
        assertEquals(1, battle.round);
        assertEquals(1, battle.players[1].baseLevel);
    }

    @Test
    public void theCursorMovesAndOpensTheBaseMenuAndTheSoftKeyLeaves() throws Exception {
        GameDriver.start();
        Battle battle = GameDriver.newBattle();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.UP);
        // The cursor starts at (7, 6); one step left and one up take it to (6, 5).
        assertEquals(6, battle.cursorX);
        assertEquals(5, battle.cursorY);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(3);
        // The right soft key leaves the base menu for the battle; from the battle, the same key
        // leads to the main menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScene(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScene(7);
    }

    @Test
    public void aSecondGameAfterLeavingTheFirstOpensItsOwnBaseMenu() throws Exception {
        GameDriver.start();
        GameDriver.newBattle();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(3);
        BaseMenu first = BaseMenu.instance;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScene(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScene(7);
        GameDriver.newBattle();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(3);
        // The second battle's base menu must be a new object, not the one from the first battle.
        assertTrue(BaseMenu.instance != first);
    }

    @Test
    public void spawnUnitRefusesWhenNoTileAroundIsFree() throws Exception {
        GameDriver.start();
        Battle battle = GameDriver.newBattle();
        // In the corner only four of the nine tiles lie on the map.
        for (int i = 0; i < 4; i++) {
            assertTrue(battle.spawnUnit((byte) 4, (byte) 1, (byte) 0, (byte) 0, true));
        }
        assertFalse(battle.spawnUnit((byte) 4, (byte) 1, (byte) 0, (byte) 0, true));
        // Each kind-4 unit counts 1 toward population, so four placed units give 4, and units[4]
        // to units[7] are filled while units[8] stays null.
        assertEquals(4, battle.players[1].population);
        assertEquals(null, battle.units[8]);
    }
}
