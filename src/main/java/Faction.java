/**
 * One side of a battle: its resources, its base and buildings, its upgrades and the cost tables
 * of its base menu.
 */
public final class Faction {
    public short gold;
    public short wood;
    public byte population;
    public byte populationCap;
    public byte heroCount;
    public byte baseLevel;
    public byte weaponLevel;
    public byte armorLevel;
    public boolean[] canBuild;
    public boolean[] canTrain;
    // 1 for a building that stands; built[7] keeps the base level before its last upgrade.
    public byte[] built;
    public byte[] upgraded;
    // Base level, prerequisite building (7 for none), gold, wood.
    public short[][] buildCost = {
        {1, 7, 100, 60},
        {1, 7, 80, 40},
        {1, 7, 120, 60},
        {2, 0, 180, 120},
        {1, 0, 150, 100},
        {2, 4, 250, 180},
        {3, 5, 350, 250}
    };
    // Base level, prerequisite building (7 for none), gold, wood, population.
    public short[][] trainCost = {
        {1, 7, 50, 10, 1},
        {1, 0, 60, 20, 1},
        {1, 0, 70, 20, 1},
        {2, 3, 150, 50, 2},
        {2, 5, 120, 60, 1},
        {3, 1, 200, 150, 3},
        {2, 6, 100, 40, 1}
    };
    // Gold and wood to raise the base from level 1, then from level 2.
    public short[][] baseUpgradeCost = {
        {250, 150},
        {450, 300}
    };
    // 1-based unitNames index, gold, wood; rows 7 to 12 are the weapon and armor tiers.
    public short[][] upgradeCost = {
        {4, 80, 40},
        {5, 80, 40},
        {8, 90, 50},
        {7, 120, 60},
        {9, 120, 60},
        {10, 150, 80},
        {6, 100, 50},
        {0, 100, 60},
        {0, 100, 60},
        {0, 200, 120},
        {0, 200, 120},
        {0, 300, 200},
        {0, 300, 200}
    };
    // Item id, gold, wood.
    public short[][] shopItems = {
        {0, 30, 0},
        {1, 80, 20},
        {2, 80, 20},
        {3, 120, 30},
        {4, 100, 30},
        {5, 150, 50},
        {6, 120, 40},
        {7, 160, 50},
        {8, 160, 50},
        {9, 200, 60},
        {10, 200, 60},
        {11, 250, 80},
        {12, 300, 100}
    };

    public Faction() {
        gold = 1200;
        wood = 800;
        populationCap = 10;
        baseLevel = 1;
        canBuild = new boolean[8];
        canTrain = new boolean[10];
        built = new byte[8];
        upgraded = new byte[13];
    }
}
