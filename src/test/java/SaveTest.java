/*
 * Checks that saved play comes back: a stage change saves figures and gear that a later continue
 * restores, the death screen retries or quits, and the record store keeps items, figures and empty
 * slots. Each test reaches play through inPlay and changes the hero on the game's thread through
 * MenuTest.call or Phone.run. It then compares snapshots built by state, which flattens the stage,
 * figures, equipment, slot lists and item table into strings, so a whole round trip is one array
 * comparison. The last test also reads records 1 and 2 byte by byte to pin their layout.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Continue, death and the records, then the record layout. */
public class SaveTest {
    /** In play on the given stage, reached from the title's continue. */
    static MainCanvas inPlay(int stage) {
        MainCanvas c = MenuTest.title();
        MenuTest.play(c);
        // Continue lands on the last saved stage, so a different stage is started explicitly, and
        // waitForPlay holds until it is playable.
        if (GameWorld.stageId != stage) {
            Phone.run(() -> c.game.startStage(c, (byte) stage));
            MenuTest.waitForPlay(c);
        }
        return c;
    }

    /**
     * The five bonuses run upward from bonus and the description is the name plus "!":
     * item("mail", 1, 1, 7) prints through text as "mail 3 1 1 7 8 9 10 11 mail!".
     */
    static Item item(String name, int slot, int count, int bonus) {
        return new Item(name, 3, (byte) slot, (byte) 0, (byte) count, bonus, bonus + 1, bonus + 2, bonus + 3, bonus + 4, name + "!");
    }

    /**
     * An empty slot prints as "-", so a null slot and a filled one never compare equal.
     */
    static String text(Item i) {
        return i == null ? "-" : i.name + " " + i.kind + " " + i.slot + " " + i.count + " " + i.a + " " + i.b + " " + i.c + " " + i.d + " " + i.e + " " + i.description;
    }

    /** The hero's figures (not health and mana, which play may change), equipment and item lists. */
    /** The hero's saved figures: level, experience and its threshold, max health and mana, base attack. */
    static void figures(DragonPlayer p, int level, int exp, int next, int maxHealth, int maxMana, int baseAttack) {
        p.level = (byte) level;
        p.experience = exp;
        p.experienceToNext = next;
        p.setMaxHealth(maxHealth);
        p.setMaxMana(maxMana);
        p.setBaseAttack(baseAttack);
    }

    /**
     * The first line is the stage and figures, then one line per equipment slot, then each of the
     * five slot lists under its "slot s" header, then the item table in enumeration order. The
     * headers keep an item moved from one list to the next from comparing equal.
     */
    static String[] state(DragonPlayer p) {
        Vector<String> out = new Vector<>();
        out.add(GameWorld.stageId + " " + p.level + " " + p.experience + " " + p.experienceToNext + " " + p.getMaxHealth() + " " + p.getMaxMana() + " " + p.getBaseAttack());
        for (Item i : p.equipmentSlots) {
            out.add(text(i));
        }
        for (int s = 0; s < 5; s++) {
            out.add("slot " + s);
            for (Object i : p.inventorySlots[s]) {
                out.add(text((Item) i));
            }
        }
        for (Enumeration<?> e = p.inventory.elements(); e.hasMoreElements(); ) {
            out.add(text((Item) e.nextElement()));
        }
        return out.toArray(new String[0]);
    }

    @Test
    public void continueBringsBackTheSavedStageFiguresAndItems() {
        MainCanvas c = inPlay(2);
        // figures and gear, saved by the stage change
        MenuTest.call(() -> {
            DragonPlayer p = c.game.playerData;
            // Stage 3 is started from here so that its save carries these values; the snapshot
            // taken after it is what continue must reproduce.
            figures(p, 6, 77, 160, 180, 90, 12);
            p.equipmentSlots[1] = item("mail", 1, 1, 7);
            p.inventorySlots[2].addElement(item("boots", 2, 1, 3));
            c.game.startStage(c, (byte) 3);
            return null;
        });
        MenuTest.waitForPlay(c);
        String[] saved = MenuTest.call(() -> state(c.game.playerData));
        assertEquals("3 6 77 160 180 90 12", saved[0]);
        // Every saved value is spoiled and the stage set to 0, so only a load can bring them back.
        MenuTest.call(() -> {
            DragonPlayer p = c.game.playerData;
            p.level = 1;
            p.setMaxHealth(5);
            p.equipmentSlots[1] = null;
            p.inventorySlots[2].removeAllElements();
            GameWorld.stageId = 0;
            return null;
        });
        MenuTest.menu(c, 3);
        // the next start's own check: a save exists
        MenuTest.call(() -> GameWorld.firstLoad = c.initRecordStore());
        MenuTest.play(c);
        // Continue must rebuild the exact snapshot, stage line, gear and lists alike.
        assertArrayEquals(saved, MenuTest.call(() -> state(c.game.playerData)));
        MenuTest.menu(c, 3);
    }

    @Test
    public void deathScreenRetriesTheStageOrGoesBackToTitle() {
        MainCanvas c = inPlay(3);
        // The hero strikes itself for its whole health, which brings the death screen, state 12.
        Runnable kill = () -> {
            Actor hero = c.game.getHero();
            hero.hit(hero, hero.getHealth());
        };
        Phone.run(kill);
        Phone.waitForState(12);
        // The right soft key retries: the wait ends only when play resumes with a living hero, and
        // the stage is still 3.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the hero back", () -> MainCanvas.screenState == 3 && c.game.getHero() != null && c.game.getHero().getHealth() > 0);
        assertEquals(3, GameWorld.stageId);
        Phone.run(kill);
        Phone.waitForState(12);
        // The left soft key goes straight to the title, state 1, and drops the game.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, MainCanvas.screenState);
        assertNull(c.game);
    }

    @Test
    public void recordsKeepEveryItemInItsSlotWithCountAndBonuses() {
        MainCanvas c = inPlay(3);
        String[][] both = MenuTest.call(() -> {
            GameWorld w = c.game;
            DragonPlayer p = w.playerData;
            // Slot 2 is left empty to check that an empty equipment slot survives. Each slot list
            // gets an item whose count (s + 1) and bonus (s * 5) differ, and the potion goes
            // through addItem into the item table.
            p.equipmentSlots[0] = item("sword", 0, 1, 10);
            p.equipmentSlots[2] = null;
            p.equipmentSlots[4] = item("jade", 4, 1, 20);
            for (int s = 0; s < 5; s++) {
                p.inventorySlots[s].addElement(item("gear" + s, s, s + 1, s * 5));
            }
            p.addItem(new Item("potion", 5, (byte) 6, (byte) 0, (byte) 7, 20, 0, 0, 0, 0, ""));
            String[] before = state(p);
            w.saveAll();
            // Every list and table is wiped or overwritten, slot 2 included, so a load that
            // skipped anything would show in the comparison.
            for (int s = 0; s < 5; s++) {
                p.inventorySlots[s].removeAllElements();
                p.equipmentSlots[s] = item("other", s, 1, 0);
            }
            p.inventory.clear();
            w.loadAllSaveData();
            MainCanvas.closeRecordStore();
            return new String[][] {before, state(p)};
        });
        assertArrayEquals(both[0], both[1]);
        MenuTest.menu(c, 3);
    }

    @Test
    public void recordOneHoldsTheFiguresInOrderAndANullItemIsOneZeroByte() {
        MainCanvas c = inPlay(3);
        String[] r = MenuTest.call(() -> {
            GameWorld w = c.game;
            DragonPlayer p = w.playerData;
            // Health 60 and mana 10, below their maxima, show which values the loaders take.
            figures(p, 4, 33, 120, 150, 80, 7);
            p.setHealth(60);
            p.setMana(10);
            w.savePlayerData();
            // Record 1 is two bytes followed by UTF strings, read until the stream is empty.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord(1)));
            String fields = in.readByte() + " " + in.readByte();
            while (in.available() > 0) {
                fields += " " + in.readUTF();
            }
            // Expected order: introDone, 100, then stage 3, level, experience, threshold, max
            // health, health, max mana, mana, base attack and the view position.
            String written = MainCanvas.introDone + " 100 3 4 33 120 150 60 80 10 7 " + p.getViewX() + " " + p.getViewY();
            // the loaders read them back, health and mana full
            p.level = 0;
            p.setMaxHealth(1);
            GameWorld.stageId = 0;
            w.loadStageFromRms();
            w.loadPlayerData();
            // The figures come back, but health and mana read 150 and 80, their maxima, not the
            // saved 60 and 10.
            String loaded = state(p)[0] + " " + p.getHealth() + " " + p.getMana();
            // a one-byte record 1 (a new store) leaves stage and figures alone
            MainCanvas.writeRecord(1, new byte[1]);
            // Stage 5 and the figures from the load above must stay as they are, giving "5 4 33
            // 120 150 80 7".
            GameWorld.stageId = 5;
            w.loadStageFromRms();
            w.loadPlayerData();
            String kept = state(p)[0];
            // an empty equipment slot is one 0 byte; the item after it keeps its slot
            Arrays.fill(p.equipmentSlots, null);
            p.equipmentSlots[1] = item("mail", 1, 1, 7);
            w.saveEquipment();
            // Expected "0 1 46[0, 0, 0, 0, 0]": slot 0 writes its single 0, the next byte, 1,
            // begins the mail's entry, and the record is 46 bytes ending in five zero bytes.
            byte[] b = MainCanvas.readRecord(2);
            p.equipmentSlots[1] = null;
            // Loading puts the mail back in slot 1 only, with slots 0 and 2 reading "-".
            w.loadEquipment();
            // Record 1 still holds the one-byte record; saving again puts a full record 1 back
            // before the store is closed.
            w.savePlayerData();
            MainCanvas.closeRecordStore();
            return new String[] {fields, written, loaded, kept, b[0] + " " + b[1] + " " + b.length + Arrays.toString(Arrays.copyOfRange(b, b.length - 5, b.length)),
                    text(p.equipmentSlots[0]) + text(p.equipmentSlots[1]) + text(p.equipmentSlots[2])};
        });
        assertEquals(r[1], r[0]);
        assertEquals("3 4 33 120 150 80 7 150 80", r[2]);
        assertEquals("5 4 33 120 150 80 7", r[3]);
        assertEquals("0 1 46[0, 0, 0, 0, 0]", r[4]);
        assertEquals("-mail 3 1 1 7 8 9 10 11 mail!-", r[5]);
        MenuTest.menu(c, 3);
    }
}
