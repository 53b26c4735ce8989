/*
 * Each test starts a new game screen and a new battle, opens the base menu with the game's thread
 * stopped, then runs the menu one frame at a time through GameDriver.act. The tests check the
 * message each frame shows and what players[1] has left. A new Faction holds 1200 gold and 800
 * wood, so the tests count every cost from those two numbers.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 8 to 11, the four tabs of the base menu, and the refusals they rest on.
 */
public class BaseMenuTest {
    private Battle battle;
    private Faction player;

    @Before
    public void openBaseMenu() throws Exception {
        GameDriver.start();
        battle = GameDriver.newBattle();
        player = battle.players[1];
        GameDriver.openBaseMenu();
    }

    /**
     * Sends key action 2 row times and then action 5, and returns the message shown by the frame
     * that took action 5.
     */
    private static String actOn(int row) {
        for (int i = 0; i < row; i++) {
            GameDriver.act(2);
        }
        return GameDriver.act(5);
    }

    private static void tab(int tab) {
        for (int i = 0; i < tab; i++) {
            GameDriver.act(4);
        }
    }

    /**
     * Takes gold and wood spent since the faction was created; for example, assertSpent(120, 60)
     * expects 1080 gold and 740 wood.
     */
    private void assertSpent(int gold, int wood) {
        assertEquals(1200 - gold, player.gold);
        assertEquals(800 - wood, player.wood);
    }

    /**
     * Marks the building as standing without paying for it, then has the menu recompute what it
     * offers.
     */
    private void build(int row) {
        player.built[row] = 1;
        BaseMenu.instance.refreshAvailability();
    }

    @Test
    public void buildTabBuildsTheShopAndRaisesTheBase() throws Exception {
        // Build row 2 costs 120 gold and 60 wood in buildCost; raising the base from level 1 costs
        // baseUpgradeCost's first row, 250 gold and 150 wood.
        assertEquals("建造完成", actOn(2));
        assertEquals(1, player.built[2]);
        assertSpent(120, 60);
        assertEquals("基地升级完成", actOn(5));
        assertEquals(2, player.baseLevel);
        assertSpent(120 + 250, 60 + 150);
    }

    @Test
    public void trainTabPutsAUnitAndAHeroBesideTheCursor() throws Exception {
        tab(1);
        assertEquals("建造完成", actOn(0));
        assertEquals("建造完成", actOn(7));
        Unit unit = battle.units[4];
        Unit hero = battle.units[1];
        assertEquals(4, unit.kind);
        assertTrue(hero.alive);
        assertTrue(Math.abs(unit.tileX - 7) <= 1 && Math.abs(unit.tileY - 6) <= 1);
        assertTrue(Math.abs(hero.tileX - 7) <= 1 && Math.abs(hero.tileY - 6) <= 1);
        // Kind 4 adds 1 to population and a hero adds 2, by Battle.kindPopulation; a level-1 hero
        // costs 100 + 50 = 150 gold and 50 + 25 = 75 wood.
        assertEquals(1 + 2, player.population);
        assertEquals(1, player.heroCount);
        assertSpent(50 + 150, 10 + 75);
    }

    @Test
    public void itemTabGivesTheItemToTheHeroNearTheCursor() throws Exception {
        build(2);
        battle.spawnUnit((byte) 1, (byte) 1, battle.cursorX, battle.cursorY, true);
        battle.spawnUnit((byte) 2, (byte) 1, battle.cursorX, battle.cursorY, true);
        // With hero 1 dead, the item must go to hero 2, the only live hero beside the cursor.
        battle.units[1].alive = false;
        tab(2);
        assertEquals("购买成功", actOn(1));
        assertEquals(-1, battle.heroes[1].equipment[0]);
        assertEquals(1, battle.heroes[2].equipment[0]);
        assertEquals(1, battle.heroes[2].skills[0].id);
        assertSpent(80, 20);
    }

    @Test
    public void upgradeTabRaisesTheWeaponTier() throws Exception {
        build(4);
        tab(3);
        assertEquals("升级成功", actOn(0));
        assertEquals(1, player.weaponLevel);
        assertEquals(1, player.upgraded[7]);
        assertSpent(100, 60);
    }

    @Test
    public void buildRefusalsSpendNothing() throws Exception {
        // Build row 3 needs base level 2, and the base is still at level 1.
        assertEquals("基地等级太低", actOn(3));
        assertEquals("建造条件不满足", actOn(1));
        // 50 gold is below every build cost in buildCost, where the lowest is 80.
        player.gold = 50;
        BaseMenu.instance.refreshAvailability();
        for (int i = 0; i < 4; i++) {
            GameDriver.act(1);
        }
        assertEquals("金钱不足", GameDriver.act(5));
        player.gold = 1200;
        build(0);
        assertEquals("此建筑已建造", GameDriver.act(5));
        assertSpent(0, 0);
    }

    @Test
    public void trainRefusalsSpendNothing() throws Exception {
        tab(1);
        assertEquals("无法建造", actOn(1));
        // The population then equals populationCap, which is 10.
        player.population = 10;
        GameDriver.act(1);
        assertEquals("人口超过上限", GameDriver.act(5));
        player.population = 0;
        // 5 wood is below every wood cost in trainCost, where the lowest is 10.
        player.wood = 5;
        assertEquals("木材不足", GameDriver.act(5));
        player.wood = 800;
        // Nine uncounted units fill the cursor's tile and the eight tiles around it, and the
        // population stays at 0.
        for (int i = 0; i < 9; i++) {
            battle.spawnUnit((byte) 4, (byte) 1, battle.cursorX, battle.cursorY, false);
        }
        assertEquals("周围无空间", GameDriver.act(5));
        assertEquals(0, player.population);
        assertSpent(0, 0);
    }

    @Test
    public void itemRefusalsSpendNothing() throws Exception {
        tab(2);
        assertEquals("商店未建造", GameDriver.act(5));
        build(2);
        assertEquals("找不到目标", GameDriver.act(5));
        battle.spawnUnit((byte) 1, (byte) 1, battle.cursorX, battle.cursorY, true);
        // Four items fill all four equipment slots. The refused purchase leaves the last slot
        // holding item 3.
        for (byte item = 0; item < 4; item++) {
            assertTrue(battle.giveItem((byte) 1, item));
        }
        // Only the first five characters are compared.
        assertEquals("道具栏已满", GameDriver.act(5).substring(0, 5));
        assertEquals(3, battle.heroes[1].equipment[3]);
        assertSpent(0, 0);
    }

    @Test
    public void upgradesGoInOrderAndNeedTheSmithyAndTheBaseLevel() throws Exception {
        tab(3);
        assertEquals("铁匠铺未建造", actOn(0));
        build(4);
        assertEquals("不可升级", actOn(2));
        GameDriver.act(1);
        GameDriver.act(1);
        assertEquals("升级成功", GameDriver.act(5));
        assertEquals("已升级", GameDriver.act(5));
        assertEquals("基地等级太低", actOn(2));
        assertEquals(1, player.weaponLevel);
        player.baseLevel = 2;
        assertEquals("升级成功", GameDriver.act(5));
        assertEquals(2, player.weaponLevel);
        assertSpent(100 + 200, 60 + 120);
    }
}
