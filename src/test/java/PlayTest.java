import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Play in stage 16 emptied of its bosses, then damage, level up and the map's limits. */
public class PlayTest {
    static MainCanvas c;
    /** Util.randomInt(n) draws (roll >>> 1) % n: 0 fails every chance, so foes act only when told. */
    static int roll;

    static DragonPlayer hero() {
        return c.game.playerData;
    }

    static void dice() {
        // Replaces the game's random source, so every draw comes from roll. roll is 0 unless a
        // test sets it.
        Util.rng = new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    /** On the event thread: first, then look between any two frames until it returns true. */
    static void eachFrame(String what, Runnable first, BooleanSupplier look) {
        boolean[] done = new boolean[1];
        Runnable[] probe = new Runnable[1];
        probe[0] = () -> {
            // Re-queues itself until look holds, so look runs once per event turn, between frames.
            if (!(done[0] = look.getAsBoolean())) {
                MIDlet1.display.callSerially(probe[0]);
            }
        };
        MIDlet1.display.callSerially(() -> {
            first.run();
            probe[0].run();
        });
        Phone.waitFor(what, () -> done[0]);
    }

    /** Sets mana (the refill 199 frames off), taps k, looks each frame until until; gives the state and mana the key left. */
    static int[] tap(int k, int mana, BooleanSupplier until) {
        int[] r = new int[2];
        eachFrame("the end of key " + k, () -> {
            hero().setMana(mana);
            hero().tickCount = 1;
            c.keyPressed(k);
            // State and mana are read right after the press, before any frame runs.
            r[0] = hero().getState();
            r[1] = hero().getMana();
            c.keyReleased(k);
        }, until);
        return r;
    }

    /** The hero standing at x 100, facing right, health full. */
    static void reset() {
        Phone.waitFor("the hero standing", () -> hero().getState() == 0);
        Phone.run(() -> {
            hero().setFacing(1);
            // 100 px right of the view's left edge.
            hero().posX = c.game.getPosX() + 100;
            hero().setHealth(hero().getMaxHealth());
            c.game.centerOn(hero());
        });
    }

    @BeforeClass
    public static void arena() {
        c = MenuTest.title();
        dice();
        MenuTest.play(c);
        Phone.run(() -> c.game.startStage(c, (byte) 16));
        MenuTest.waitForPlay(c);
        Phone.run(() -> {
            // Stage 16 with every sprite but the hero removed. setHero points the game at the hero
            // again.
            GameWorld.allSprites.removeAllElements();
            GameWorld.activeSprites.removeAllElements();
            c.game.setHero(hero());
            GameWorld.allSprites.addElement(hero());
        });
    }

    static int[] drawHero() {
        Image img = Image.createImage(100, 80);
        // Drawn at (50, 70) in a 100 × 80 image, whose pixels are read row by row, 100 per row.
        hero().paintAt(img.getGraphics(), 50, 70);
        int[] rgb = new int[8000];
        img.getRGB(rgb, 0, 100, 0, 0, 100, 80);
        return rgb;
    }

    @Test
    public void walkingBothWaysAndFacingLeftDrawsTheHeroMirrored() {
        reset();
        Phone.down(Phone.RIGHT);
        Phone.waitFor("walking right", () -> hero().getState() == 2 && hero().getViewX() >= 160);
        Phone.up(Phone.RIGHT);
        Phone.down(Phone.LEFT);
        Phone.waitFor("walking left", () -> hero().getFacing() == -1 && hero().getViewX() <= 100);
        Phone.up(Phone.LEFT);
        // the placeholder sheet is one flat colour: a red-backed one shows which way it is drawn
        int[][] px = MenuTest.call(() -> {
            // A 30 × 50 sheet, red on its left half only: the side the red lands on shows the
            // mirroring.
            Image sheet = hero().sprite.getImage(), halves = Image.createImage(30, 50);
            Graphics g = halves.getGraphics();
            g.setColor(0xFF0000);
            g.fillRect(0, 0, 15, 50);
            hero().sprite.setImage(halves);
            int[] left = drawHero();
            hero().setFacing(1);
            int[] right = drawHero();
            hero().setFacing(-1);
            // The real sheet goes back, so later tests draw as before.
            hero().sprite.setImage(sheet);
            return new int[][] {left, right};
        });
        // Index 4040 is row 40, column 40. It is red when facing right.
        assertEquals(0xFFFF0000, px[1][4040]);
        for (int i = 0; i < px[0].length; i++) {
            // Facing left is facing right flipped: column x of a row matches column 99 - x of the
            // same row.
            assertEquals(px[1][i / 100 * 100 + 99 - i % 100], px[0][i]);
        }
    }

    @Test
    public void jumpingSlidingAttackingAndTheComboAndUltimateWithTheirMana() {
        reset();
        int y = MenuTest.call(() -> hero().getViewY());
        int[] top = {y};
        // Up jumps (state 7).
        assertEquals(7, tap(Phone.UP, 100, () -> {
            top[0] = Math.min(top[0], hero().getViewY());
            return hero().getState() == 0 && hero().getViewY() == y; // landed where it rose from
        })[0]);
        // The jump rose more than 60 px.
        assertTrue(top[0] < y - 60);
        // the slide (5 mana) moves on and ends crouched until up
        assertArrayEquals(new int[] {15, 95}, tap(Phone.DOWN, 100, () -> true));
        Phone.waitFor("crouching", () -> hero().getState() == 14);
        assertTrue(MenuTest.call(() -> hero().getViewX()) > 120);
        assertEquals(0, tap(Phone.UP, 100, () -> true)[0]);
        // With 4 mana, under the slide's 5, the hero stays standing and the mana is untouched.
        assertArrayEquals(new int[] {0, 4}, tap(Phone.DOWN, 4, () -> true));
        // Fire attacks (state 3).
        assertEquals(3, tap(Phone.FIRE, 100, () -> true)[0]);
        Phone.waitFor("standing", () -> hero().getState() == 0);
        // the combo (40 mana) chains four attacks
        assertArrayEquals(new int[] {0, 39}, tap('7', 39, () -> true));
        List<Integer> chain = new ArrayList<>(Arrays.asList(11));
        // 100 - 40 = 60 mana. The states run 11, 16, 17, 18 in turn, then standing.
        assertArrayEquals(new int[] {11, 60}, tap('7', 100, () -> {
            int s = hero().getState();
            if (chain.get(chain.size() - 1) != s) {
                chain.add(s);
            }
            return s == 0;
        }));
        assertEquals(Arrays.asList(11, 16, 17, 18, 0), chain);
        // the ultimate (100 mana) sweeps five bursts across the screen
        assertArrayEquals(new int[] {0, 99}, tap('9', 99, () -> true));
        Set<Object> bursts = new HashSet<>();
        // State 54 spends all the mana. A set counts each burst once, however many frames it
        // lives.
        assertArrayEquals(new int[] {54, 0}, tap('9', 100, () -> {
            for (Object o : GameWorld.activeSprites) {
                if (o instanceof TiledBackground) {
                    bursts.add(o);
                }
            }
            return hero().getState() == 0;
        }));
        assertEquals(5, bursts.size());
    }

    @Test
    public void blowsHitForAttackLessDefenceButAtLeastOne() {
        reset();
        MenuTest.call(() -> {
            hero().equip(new Item("剑", 2, (byte) 0, (byte) 0, (byte) 1, 7, 0, 0, 0, 0, ""), false);
            hero().equip(new Item("甲", 3, (byte) 1, (byte) 0, (byte) 1, 1, 4, 0, 0, 0, ""), false);
            return null;
        });
        Actor e = foe(30);
        // attack: base attack 10 + the a's; defence: 9 + the b's
        assertArrayEquals(new int[] {18, 13}, MenuTest.call(() -> new int[] {hero().getAttack(), hero().getDefense()}));
        // the enemy's blow: its attack 16 less 13
        Phone.run(() -> e.setState((byte) 3));
        Phone.waitFor("the enemy's blow", () -> e.getState() == 0 && hero().getState() == 0);
        assertEquals(hero().getMaxHealth() - 3, hero().getHealth());
        // the hero's: 18 less the enemy's defence 0; then with its defence 40, still 1
        for (int[] hit : new int[][] {{0, 82}, {40, 81}}) {
            Phone.run(() -> e.defense = hit[0]);
            tap(Phone.FIRE, 100, () -> true);
            Phone.waitFor("the hero's blow", () -> e.getState() == 0 && hero().getState() == 0 && e.getHealth() <= hit[1]);
            assertEquals(hit[1], e.getHealth());
        }
        // no target, or a hidden one, takes no blow
        assertEquals(81, (int) MenuTest.call(() -> {
            // Neither call changes the health of 81.
            hero().hit(null, 5);
            e.setVisibleSprite(false);
            hero().hit(e, 5);
            e.setVisibleSprite(true);
            return e.getHealth();
        }));
        remove(e);
    }

    static Actor foe(int dx) {
        return MenuTest.call(() -> spawn(dx));
    }

    /** On the event thread: a foe dx from the hero, at its height. */
    static Actor spawn(int dx) {
        // The new foe is the last sprite added.
        c.game.spawnSprites(new int[][] {{1, hero().posX + dx, hero().posY, 80}});
        return (Actor) GameWorld.allSprites.lastElement();
    }

    static void remove(Actor e) {
        Phone.run(() -> {
            GameWorld.allSprites.removeElement(e);
            GameWorld.activeSprites.removeElement(e);
        });
    }

    @Test
    public void aFoeLevelWithTheHeroWalksOffToOneSide() {
        reset();
        Actor[] e = new Actor[1];
        // it walks to the map's edge in a few frames: look at each one
        eachFrame("the foe walking", () -> e[0] = spawn(0), () -> e[0].getState() == 2);
        assertEquals(-1, (int) MenuTest.call(() -> e[0].getFacing())); // randomInt(2) drew 0
        remove(e[0]);
    }

    @Test
    public void fallingPastTheTopOfABlockingActorAheadHoldsOnToIt() {
        reset();
        Actor e = foe(30);
        int y = MenuTest.call(() -> hero().posY);
        int[] state = new int[1];
        eachFrame("the fall", () -> {
            DragonPlayer p = hero();
            // Lifted 100 px and set falling (state 8).
            p.posY -= 100;
            p.searchRange = 4;
            p.setState((byte) 8);
            // its box starts just past the hero's, its top 2 px below the hero's head
            e.setSolid(true);
            e.setPosition(p.posX + (p.hitbox[2] >> 1) + 3 - e.hitbox[0], p.posY + p.hitbox[1] + 2 - e.hitbox[1]);
        }, () -> (state[0] = hero().getState()) != 8);
        // It ends hanging on the foe's top, not landing.
        assertEquals(DragonPlayer.STATE_HANG, state[0]);
        remove(e);
        // Put back where it started, standing, for the next test.
        Phone.run(() -> {
            hero().posY = y;
            hero().setState((byte) 0);
        });
    }

    @Test
    public void levelUpSpendsTheThresholdThenRaisesItUntilLevel100() {
        reset();
        DragonPlayer p = hero();
        Phone.run(() -> {
            // 45 experience against a threshold of 40.
            p.level = 0;
            p.experienceToNext = 40;
            p.experience = 45;
            p.setMaxHealth(100);
        });
        Phone.waitFor("level 1", () -> p.level == 1);
        // 45 - 40 = 5 left over, the next threshold is 60, and health and mana are both full at
        // 104.
        assertArrayEquals(new int[] {5, 60, 104, 104, 104, 104}, MenuTest.call(() -> new int[] {p.experience,
            p.experienceToNext, p.getMaxHealth(), p.getHealth(), p.getMaxMana(), p.getMana()}));
        Phone.run(() -> {
            p.level = 99;
            p.experience = 9999;
            p.tickCount = 1;
        });
        // At level 99, after several frames, neither level nor experience changes.
        Phone.waitFor("a few frames", () -> p.tickCount > 4);
        assertArrayEquals(new int[] {99, 9999}, MenuTest.call(() -> new int[] {p.level, p.experience}));
    }

    @Test
    public void theViewAndTheMovesStopAtTheMapEdgesAndSolidCells() {
        reset();
        int[] r = MenuTest.call(() -> {
            GameWorld g = c.game;
            DragonPlayer p = hero();
            // Scrolled far past each edge, the view stops at 0, 0 one way and at the screen size
            // less 640 × 400 the other.
            g.scrollBy(5000, 5000);
            int x0 = g.getPosX(), y0 = g.getPosY();
            g.scrollBy(-5000, -5000);
            int x1 = g.getPosX(), y1 = g.getPosY();
            // 12 px from the left edge a step of 20 left stops where the box meets it; a fall of 80 lands on row 15,
            // whatever searchRange holds
            p.posX = g.getPosX() + 12;
            // 12 px in, the step of 20 stops at x 10 and returns 1 for blocked.
            int blocked = p.moveHorizontal(g, -20);
            int x = p.getViewX();
            p.posY = g.getPosY() + 250;
            p.searchRange = 0;
            // Returns 1 for landed, with y 299, on row 15.
            int landed = p.moveVertical(g, 80);
            int y = p.getViewY();
            // The view is centred on the hero again.
            g.centerOn(p);
            return new int[] {x0, y0, x1, y1, blocked, x, landed, y};
        });
        assertArrayEquals(new int[] {0, 0, MainCanvas.screenWidth - 640, MainCanvas.screenHeight - 400, 1, 10, 1, 299}, r);
    }
}
