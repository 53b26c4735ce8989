import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scene 2, the battle map: players[1]'s base, the units, the cursor and the HUD. The map is 11 by
 * 12 tiles of 16 pixels below the 16-pixel HUD band, and the base covers tiles 4 and 5 of both
 * axes. BaseMenu spends players[1]'s resources and puts units beside the cursor.
 */
public final class Battle {
    public static Battle instance;
    public static byte difficulty;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Population of each unit kind; kinds 1 to 3 are the heroes.
    public static final byte[] kindPopulation = {0, 2, 2, 2, 1, 1, 1, 2, 1, 1, 3};
    // maxHp, attack, defense and speed of a new hero, by hero index.
    private static final short[][] heroStats = {
        {},
        {300, 30, 12, 4},
        {220, 24, 8, 6},
        {180, 36, 5, 3}
    };
    public byte chapter;
    public byte round;
    public byte mode;
    public boolean inputLocked;
    public Faction[] players;
    // units[1] to units[3] are the heroes, the same objects as heroes[1] to heroes[3].
    public Unit[] units;
    public Unit[] heroes;
    public byte cursorX;
    public byte cursorY;
    // By unit kind - 1.
    public String[] unitNames = {"狂战士", "游侠", "大法师", "步兵", "弓箭手", "牧师", "骑士", "长枪兵", "法师", "投石车"};
    // By item id.
    public String[] itemNames = {"回复药水", "铁剑", "皮甲", "力量戒指", "疾风靴", "魔法书", "护身符", "长剑", "锁子甲", "战斧", "板甲", "生命宝石", "神秘卷轴"};
    public String[] itemDescriptions = {
        "恢复英雄的少量生命",
        "普通的铁剑，攻击力略有提高",
        "轻便的皮甲，防御力略有提高",
        "戴上后力量增加",
        "穿上后移动速度加快",
        "记载着古老法术的书",
        "保佑持有者平安",
        "锋利的长剑，攻击力提高",
        "结实的锁子甲，防御力提高",
        "沉重的战斧，攻击力大幅提高",
        "厚重的板甲，防御力大幅提高",
        "提高英雄的生命上限",
        "蕴含神秘力量的卷轴"
    };

    /**
     * A new battle at chapter 1, round 1. It opens with the chapter title, and input stays locked
     * until that message is closed.
     */
    public Battle() {
        instance = this;
        chapter = 1;
        round = 1;
        players = new Faction[2];
        players[1] = new Faction();
        units = new Unit[16];
        heroes = new Unit[4];
        for (byte i = 1; i < 4; i++) {
            units[i] = new Unit(i, (byte) 1);
            heroes[i] = units[i];
            // A hero off the map stands far from every tile, so the cursor never finds it.
            units[i].tileX = -50;
            units[i].tileY = -50;
            setupHero(i, true, true);
        }
        cursorX = 7;
        cursorY = 6;
        // A battle chosen in the load menu takes its header from that slot, its state from
        // slotState and its heroes from their own record.
        if (!GameScreen.newGame) {
            chapter = GameScreen.instance.slotChapters[GameScreen.selectedSlot];
            round = GameScreen.instance.slotRounds[GameScreen.selectedSlot];
            difficulty = GameScreen.instance.slotDifficulties[GameScreen.selectedSlot];
            loadState(GameScreen.instance.slotState);
            GameScreen.instance.loadHeroes();
        }

        inputLocked = true;
        GameScreen.setMessage(GameScreen.instance.texts[chapter - 1]);
        GameScreen.instance.sceneState = 1;
    }

    public final void release() {
        players = null;
        units = null;
        heroes = null;
    }

    /**
     * The body of a saved game: players[1]'s gold, wood, population, heroCount, baseLevel, built,
     * upgraded, weaponLevel and armorLevel, then kind, side and tile of each unit on the map, a 0
     * after the last, then the cursor.
     */
    public final byte[] saveState() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        Faction player = players[1];
        try {
            data.writeShort(player.gold);
            data.writeShort(player.wood);
            data.writeByte(player.population);
            data.writeByte(player.heroCount);
            data.writeByte(player.baseLevel);
            data.write(player.built);
            data.write(player.upgraded);
            data.writeByte(player.weaponLevel);
            data.writeByte(player.armorLevel);
            for (byte i = 1; i < units.length; i++) {
                if (units[i] != null && units[i].alive) {
                    data.writeByte(units[i].kind);
                    data.writeByte(units[i].side);
                    data.writeByte(units[i].tileX);
                    data.writeByte(units[i].tileY);
                }
            }
            data.writeByte(0);
            data.writeByte(cursorX);
            data.writeByte(cursorY);
        } catch (IOException ex) {
        }
        return out.toByteArray();
    }

    private void loadState(byte[] body) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
        Faction player = players[1];
        try {
            player.gold = data.readShort();
            player.wood = data.readShort();
            player.population = data.readByte();
            player.heroCount = data.readByte();
            player.baseLevel = data.readByte();
            data.readFully(player.built);
            data.readFully(player.upgraded);
            player.weaponLevel = data.readByte();
            player.armorLevel = data.readByte();
            // The saved tiles are distinct, so each unit lands on its own; population and
            // heroCount were read above and are not counted again.
            for (byte kind = data.readByte(); kind != 0; kind = data.readByte()) {
                spawnUnit(kind, data.readByte(), data.readByte(), data.readByte(), false);
            }
            cursorX = data.readByte();
            cursorY = data.readByte();
        } catch (IOException ex) {
            System.out.println("battle load:" + ex.toString());
        }
    }

    /**
     * Rebuilds what a hero derives from its stored fields: its training cost from its level and,
     * with heal, its hp from maxHp. fresh first gives it a new hero's level, stats and empty bag.
     */
    public final void setupHero(byte hero, boolean heal, boolean fresh) {
        Unit unit = heroes[hero];
        if (fresh) {
            unit.level = 1;
            unit.maxHp = heroStats[hero][0];
            unit.attack = heroStats[hero][1];
            unit.defense = heroStats[hero][2];
            unit.speed = heroStats[hero][3];
            for (byte i = 0; i < unit.equipment.length; i++) {
                unit.equipment[i] = -1;
                unit.skills[i] = null;
            }
        }
        if (heal) {
            unit.hp = unit.maxHp;
        }
        unit.goldCost = (short) (100 + 50 * unit.level);
        unit.woodCost = (short) (50 + 25 * unit.level);
    }

    private boolean isFree(int x, int y) {
        if (x < 0 || y < 0 || x >= 11 || y >= 12 || (x >= 4 && x < 6 && y >= 4 && y < 6)) {
            return false;
        }
        for (byte i = 1; i < units.length; i++) {
            if (units[i] != null && units[i].alive && units[i].tileX == x && units[i].tileY == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts a unit of kind on the first free tile of (x, y) and the eight around it, the tile
     * itself first. Kinds 1 to 3 place the hero units[kind]. counted adds its population to the
     * side, and a hero to heroCount. False, and nothing placed, when none of the nine is free.
     */
    public final boolean spawnUnit(byte kind, byte side, byte x, byte y, boolean counted) {
        for (byte r = 0; r < 9; r++) {
            // Offsets 0, 1, -1 on each axis, so r = 0 is (x, y) itself.
            byte tileX = (byte) (x + (r % 3 + 1) % 3 - 1);
            byte tileY = (byte) (y + (r / 3 + 1) % 3 - 1);
            if (isFree(tileX, tileY)) {
                Unit unit;
                if (kind < 4) {
                    unit = units[kind];
                } else {
                    byte slot = 4;
                    while (units[slot] != null) {
                        slot++;
                    }
                    unit = new Unit(kind, side);
                    units[slot] = unit;
                }
                unit.tileX = tileX;
                unit.tileY = tileY;
                unit.alive = true;
                if (counted) {
                    players[side].population += unit.population;
                    if (kind < 4) {
                        players[side].heroCount++;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Puts item into the hero's first empty equipment slot, with its Skill. False when the bag is
     * full.
     */
    public final boolean giveItem(byte hero, byte item) {
        Unit unit = heroes[hero];
        for (byte i = 0; i < unit.equipment.length; i++) {
            if (unit.equipment[i] == -1) {
                unit.equipment[i] = item;
                unit.skills[i] = new Skill(item);
                return true;
            }
        }
        return false;
    }

    public final void render(Graphics g, byte keyAction) {
        GameScreen.fillBackground(g, 0x306030);
        g.setFont(font);
        g.setColor(0x806040);
        g.fillRect(64, 80, 32, 32);
        g.setColor(0xffffff);
        g.drawString("基地", 80, 88, Graphics.TOP | Graphics.HCENTER);
        for (byte i = 1; i < units.length; i++) {
            if (units[i] != null && units[i].alive) {
                // Heroes are gold, the other units blue, each marked with its name's first letter.
                g.setColor(i < 4 ? 0xffd040 : 0x60a0ff);
                g.fillRect((units[i].tileX << 4) + 1, 17 + (units[i].tileY << 4), 14, 14);
                g.setColor(0);
                g.drawString(unitNames[units[i].kind - 1].substring(0, 1), (units[i].tileX << 4) + 8,
                    17 + (units[i].tileY << 4), Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setColor(0xff0000);
        g.drawRect(cursorX << 4, 16 + (cursorY << 4), 15, 15);
        drawHud(g);
        g.setColor(0xffffff);
        g.drawString("存档", 2, 220, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", 174, 220, Graphics.BOTTOM | Graphics.RIGHT);

        if (!inputLocked) {
            handleKey(keyAction);
        }
        GameScreen.instance.keyAction = 0;
    }

    /**
     * Key 0 ends the input lock. Arrows move the cursor over the map, OK opens the base menu, the
     * left soft key saves into GameScreen.selectedSlot and the right soft key leaves for the main
     * menu.
     */
    public final void handleKey(byte key) {
        switch (key) {
            case 0:
                inputLocked = false;
                break;
            case 1:
                if (cursorY > 0) {
                    cursorY--;
                }
                break;
            case 2:
                if (cursorY < 11) {
                    cursorY++;
                }
                break;
            case 3:
                if (cursorX > 0) {
                    cursorX--;
                }
                break;
            case 4:
                if (cursorX < 10) {
                    cursorX++;
                }
                break;
            case 5:
                GameScreen.instance.goToScene((byte) 3);
                break;
            case 21: {
                // The heroes go to their own record; the message tells whether the game was saved.
                boolean saved = GameScreen.instance.saveGame(GameScreen.selectedSlot);
                GameScreen.instance.saveHeroes();
                GameScreen.setMessage(saved ? "保存成功" : "保存失败");
                break;
            }
            case 22:
                GameScreen.instance.goToScene((byte) 7);
                break;
        }
    }

    /**
     * Gold, wood and population/populationCap of players[1] in the top 16-pixel band.
     */
    public final void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 16);
        g.setColor(0);
        g.fillRect(0, 0, 176, 16);
        g.setFont(font);
        g.setColor(0xffff00);
        g.drawString("金", 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("木", 60, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("人口", 112, 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, players[1].gold, 1, 16, 2);
        drawNumber(g, players[1].wood, 1, 74, 2);
        g.drawString(players[1].population + "/" + players[1].populationCap, 138, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws value as text under its own full-screen clip. Type 0 ends the number at x, to sit
     * beside a cost icon; any other type starts it at x.
     */
    public final void drawNumber(Graphics g, int value, int type, int x, int y) {
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(value), x, y, Graphics.TOP | (type == 0 ? Graphics.RIGHT : Graphics.LEFT));
    }
}
