/**
 * A unit on the battle map. Kinds 1 to 3 are the heroes; they alone use level, the stats,
 * equipment, skills and skillLevels, and their costs come from Battle.setupHero.
 */
public final class Unit {
    public byte kind;
    public byte side;
    public byte tileX;
    public byte tileY;
    public boolean alive;
    public byte population;
    public short goldCost;
    public short woodCost;
    public byte level;
    public short hp;
    public short maxHp;
    public short attack;
    public short defense;
    public short speed;
    // Item ids, -1 for an empty slot, each with its Skill in the same slot of skills.
    public byte[] equipment;
    public Skill[] skills;
    public byte[][] skillLevels;

    public Unit(byte kind, byte side) {
        this.kind = kind;
        this.side = side;
        population = Battle.kindPopulation[kind];
        equipment = new byte[4];
        skills = new Skill[4];
        skillLevels = new byte[3][2];
    }
}
