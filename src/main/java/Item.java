/**
 * Something the hero carries. kind: 2 weapon, 3 other gear, 5 health potion, 6 mana potion,
 * 7 skill, 8 the "unequip" row; slot: equipment slot 0-4, 6 for potions; count: how many are
 * stacked; a-e: attack, defence, speed, hit and dodge bonuses (a potion restores a).
 */
public class Item {
    /** Equipment slot names, by slot. */
    static final String[] SLOT_NAMES = {"武器", "护甲", "靴子", "护符", "珠宝"};
    String name;
    int kind;
    /**
     * For gear, slot indexes SLOT_NAMES (0-4). Potions use 6, past its end.
     */
    byte slot;
    byte level;
    int count;
    int a, b, c, d, e;
    String description;

    public Item() {
    }

    public Item(String name, int kind, byte slot, byte level, byte count, int a, int b, int c, int d, int e, String description) {
        this.name = name;
        this.kind = kind;
        this.slot = slot;
        this.level = level;
        // count arrives as a byte here, so a stack built by this constructor holds at most 127.
        this.count = count;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.description = description;
    }
}
