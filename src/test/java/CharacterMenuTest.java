import java.util.Enumeration;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The character menu (screen state 7, the left soft key in play): status, equipment, items, system. */
public class CharacterMenuTest {
    /**
     * Shared by every test, so each one returns to play in stage 2 before it ends.
     */
    static MainCanvas c;
    static final String HEAL = "\u7597\u4f24\u836f", MANA = "\u5185\u529b\u836f"; // the starting potions

    @BeforeClass
    public static void stageTwo() {
        // Fire on the title's first entry starts a new game in stage 0.
        c = MenuTest.title();
        Phone.press(Phone.FIRE);
        MenuTest.waitForPlay(c);
        Phone.run(() -> c.game.startStage(c, (byte) 2)); // a stage without an opening scene
        Phone.waitFor("stage 2 play", () -> MainCanvas.screenState == 3);
    }

    static int read(IntSupplier s) {
        int[] v = new int[1];
        // Read on the event thread, so the value is taken between frames.
        Phone.run(() -> v[0] = s.getAsInt());
        return v[0];
    }

    static DragonPlayer hero() {
        return c.game.playerData;
    }

    /** Opens the menu from play, after setting health and mana in the same frame. */
    static void open(int health, int mana) {
        // Values and key go in one event-thread turn, so no frame runs between them.
        Phone.run(() -> {
            hero().setHealth(health);
            hero().setMana(mana);
            c.keyPressed(Phone.SOFT_LEFT);
            c.keyReleased(Phone.SOFT_LEFT);
        });
        assertEquals(7, read(() -> MainCanvas.screenState));
    }

    @Test
    public void statusAndEquipping() {
        Item sword = new Item("\u9752\u94a2\u5251", 2, (byte) 0, (byte) 0, (byte) 1, 7, 3, 0, 0, 0, "");
        Phone.run(() -> hero().addItemToSlot(sword, false));
        open(100, 100);
        Phone.frames(3); // the status tab drawn
        // the status tab shows attack getAttack() and defence getDefense(), the figures of the damage
        // rules: bare-handed, the hero's own attack (getBaseAttack()) and defence (baseDefense)
        int attack = read(() -> hero().getBaseAttack()), defence = read(() -> hero().baseDefense);
        assertEquals(attack, read(() -> hero().getAttack()));
        assertEquals(defence, read(() -> hero().getDefense()));

        Phone.press(Phone.RIGHT); // equipment tab, weapon slot
        Phone.press(Phone.FIRE); // its list: "unequip", then the sword
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, read(() -> hero().equipmentSlots[0] == sword ? 1 : 0));
        // Equipping takes the sword out of the weapon list.
        assertEquals(-1, read(() -> hero().inventorySlots[0].indexOf(sword)));
        assertEquals(attack + 7, read(() -> hero().getAttack()));
        assertEquals(defence + 3, read(() -> hero().getDefense()));

        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // "unequip"
        assertEquals(1, read(() -> hero().equipmentSlots[0] == null ? 1 : 0));
        assertEquals(1, read(() -> hero().inventorySlots[0].indexOf(sword))); // back under "unequip"
        assertEquals(attack, read(() -> hero().getAttack()));
        assertEquals(defence, read(() -> hero().getDefense()));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, read(() -> MainCanvas.screenState));
    }

    /** The row of an item on the items tab: the order the inventory enumerates in. */
    static int row(String name) {
        return read(() -> {
            int k = 0;
            for (Enumeration e = hero().inventory.keys(); e.hasMoreElements(); k++) {
                if (name.equals(e.nextElement())) {
                    return k;
                }
            }
            return -1;
        });
    }

    static int count(String name) {
        return read(() -> hero().inventory.containsKey(name) ? ((Item) hero().inventory.get(name)).count : 0);
    }

    /** From the status tab: to the items tab, down to the item, and use it n times. */
    static void use(String name, int n) {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Presses down once per row above the item. An absent item (-1) presses none.
        for (int i = row(name); i > 0; i--) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.FIRE);
        }
        // Two lefts return to the status tab, where the next use starts from.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
    }

    @Test
    public void potionsUsedStackedAndCapped() {
        open(50, 10);
        int heal = count(HEAL), mana = count(MANA);
        // A new game carries two of them.
        assertEquals(2, heal);
        use(HEAL, 2);
        // Two heals from 50: 50 + 2 × 20 = 90.
        assertEquals(90, read(() -> hero().getHealth()));
        assertEquals(-1, row(HEAL)); // used up: gone from the list
        use(MANA, 1);
        // 10 + 20 = 30.
        assertEquals(30, read(() -> hero().getMana()));
        assertEquals(mana - 1, count(MANA));

        // picked-up items stack by name, up to 100
        Phone.run(() -> {
            hero().addItem(new Item(HEAL, 5, (byte) 6, (byte) 0, (byte) 60, 20, 0, 0, 0, 0, ""));
            hero().addItem(new Item(HEAL, 5, (byte) 6, (byte) 0, (byte) 30, 20, 0, 0, 0, 0, ""));
        });
        // The heals were used up, so the stack starts at 0: 60 + 30 = 90.
        assertEquals(90, count(HEAL));
        Phone.run(() -> hero().addItem(new Item(HEAL, 5, (byte) 6, (byte) 0, (byte) 20, 20, 0, 0, 0, 0, "")));
        // 90 + 20 would be 110, but the stack stops at 100.
        assertEquals(100, count(HEAL));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void systemTab() {
        open(100, 100);
        Phone.press(Phone.LEFT); // from the status tab back round to the system tab
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // help
        // Help is screen state 2. Its right soft key returns to the menu it was opened from.
        assertEquals(2, read(() -> MainCanvas.screenState));
        Phone.press(Phone.SOFT_RIGHT); // back to the menu
        assertEquals(7, read(() -> MainCanvas.screenState));
        // Two ups from help's row reach the first entry, back to the game.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // back to the game
        assertEquals(3, read(() -> MainCanvas.screenState));
    }
}
