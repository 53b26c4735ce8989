/**
 * What an item gives the hero who carries it, built from the item id.
 */
public final class Skill {
    public byte id;

    public Skill(byte id) {
        this.id = id;
    }
}
