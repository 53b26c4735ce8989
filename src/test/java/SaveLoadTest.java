/*
 * Builds a battle, saves it with the left soft key and returns to the menu, then checks the save
 * through the load menu, the slot headers and the raw record. The helper deletes the store first,
 * so each save goes into an empty one.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 12 and 13: the left soft key saves the battle into slot 0, and the load menu brings it back.
 */
public class SaveLoadTest {

    /**
     * A battle with buildings, upgrades, a unit and a level 2 hero with an item, saved by its key
     * into an empty store.
     */
    private static void saveABattle() throws Exception {
        GameDriver.start();
        try {
            // The exception only means no store exists yet, the empty state wanted.
            RecordStore.deleteRecordStore("GAME_WR3");
        } catch (RecordStoreException absent) {
        }
        Battle battle = GameDriver.newBattle();
        Faction player = battle.players[1];
        player.gold = 777;
        player.wood = 333;
        player.built[2] = 1;
        player.upgraded[7] = 1;
        player.weaponLevel = 1;
        player.baseLevel = 2;
        battle.spawnUnit((byte) 4, (byte) 1, battle.cursorX, battle.cursorY, true);
        battle.spawnUnit((byte) 1, (byte) 1, battle.cursorX, battle.cursorY, true);
        battle.giveItem((byte) 1, (byte) 5);
        battle.heroes[1].level = 2;
        // Moves the cursor one row up from where the units were placed, so the load test can tell
        // the saved cursor, 7 and 5, from the unit's tile, 7 and 6.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("保存成功", GameDriver.message());
        // FIRE closes the message, then the right soft key leaves the battle for the menu scene 7.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScene(7);
    }

    @Test
    public void aSavedBattleLoadsBackAsItWas() throws Exception {
        saveABattle();
        // RIGHT selects entry 1, the load menu, scene 6; FIRE on slot 0 then enters the battle,
        // scene 2.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(2);
        Battle loaded = Battle.instance;
        Faction player = loaded.players[1];
        assertEquals(2, Battle.difficulty);
        assertEquals(777, player.gold);
        assertEquals(333, player.wood);
        assertEquals(1, player.built[2]);
        assertEquals(1, player.upgraded[7]);
        assertEquals(1, player.weaponLevel);
        assertEquals(2, player.baseLevel);
        assertEquals(1 + 2, player.population);
        assertEquals(1, player.heroCount);
        assertEquals(4, loaded.units[4].kind);
        assertEquals(7, loaded.units[4].tileX);
        assertEquals(6, loaded.units[4].tileY);
        assertTrue(loaded.units[1].alive);
        assertEquals(7, loaded.cursorX);
        assertEquals(5, loaded.cursorY);
        // The item given to hero 1 fills its first equipment place and its first skill; -1 marks
        // the second place as empty.
        assertEquals(5, loaded.heroes[1].equipment[0]);
        assertEquals(5, loaded.heroes[1].skills[0].id);
        assertEquals(-1, loaded.heroes[1].equipment[1]);
        assertEquals(200, loaded.heroes[1].goldCost);
    }

    @Test
    public void theLoadMenuShowsTheSavedHeaderAndRefusesTheEmptySlot() throws Exception {
        saveABattle();
        GameScreen screen = GameDriver.screen;
        assertEquals(1, screen.slotChapters[0]);
        assertEquals(1, screen.slotRounds[0]);
        assertEquals(2, screen.slotDifficulties[0]);
        // A chapter of 0 marks slot 1 as never saved.
        assertEquals(0, screen.slotChapters[1]);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScene(6);
        // DOWN picks the empty slot 1, and FIRE on it must leave the load menu showing.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.scene());
    }

    @Test
    public void theSecondSlotSavedFirstStaysTheSecond() throws Exception {
        GameScreen.selectedSlot = 1;
        try {
            saveABattle();
        } finally {
            // Resets the static slot so later tests save into slot 0 again.
            GameScreen.selectedSlot = 0;
        }
        // Saving only into slot 1 of an empty store must not move it to slot 0.
        assertEquals(0, GameDriver.screen.slotChapters[0]);
        assertEquals(1, GameDriver.screen.slotChapters[1]);
    }

    @Test
    public void aSavedRecordHoldsTheLengthOfItsBody() throws Exception {
        saveABattle();
        RecordStore store = RecordStore.openRecordStore("GAME_WR3", false);
        // Record ids start at 1, so this is the only record, just saved.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
        // Three header bytes plus a 4-byte int make 7, so the int must hold the length of the
        // rest; a 107-byte record would store 100.
        data.skipBytes(3);
        assertEquals(record.length - 7, data.readInt());
        assertTrue(record.length > 7);
    }
}
