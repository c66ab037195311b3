/*
 * Plays the elder's fights and one random encounter by pressing keys on the emulated phone, and
 * checks the game's variables, unit records and battle table after each step. The tests run in
 * name order on one running MIDlet: only the first starts it, and each later test begins in the
 * state the one before left, so renaming or reordering them breaks the chain.
 */
package game.savedata;

import static game.savedata.Play.BACK;
import static game.savedata.Play.DOWN;
import static game.savedata.Play.FIRE;
import static game.savedata.Play.HERO;
import static game.savedata.Play.LEFT;
import static game.savedata.Play.POTION;
import static game.savedata.Play.RIGHT;
import static game.savedata.Play.STAR;
import static game.savedata.Play.UP;
import static game.savedata.Play.battle;
import static game.savedata.Play.command;
import static game.savedata.Play.count;
import static game.savedata.Play.game;
import static game.savedata.Play.header;
import static game.savedata.Play.heroY;
import static game.savedata.Play.knows;
import static game.savedata.Play.money;
import static game.savedata.Play.press;
import static game.savedata.Play.select;
import static game.savedata.Play.state;
import static game.savedata.Play.table;
import static game.savedata.Play.talkTo;
import static game.savedata.Play.unitField;
import static game.savedata.Play.vars;
import static game.savedata.Play.waitCount;
import static game.savedata.Play.waitState;
import static game.savedata.Play.waitTurn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;
import testkit.Screens;

/** The elder's fights and a random encounter: each battle command, victory, defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /** Talks to the elder and picks one of his fights (0: one slime, 1: three). */
    private static void elderFight(int fight) {
        // The elder stands left of the start tile; talking opens his words (28), and FIRE opens
        // his box menu (32).
        talkTo(LEFT);
        press(FIRE, 32);
        select(fight);
        Phone.press(FIRE);
        // Returns on the hero's turn (6), on defeat (37) or on the victory report (50), so callers
        // check state() next.
        waitTurn();
    }

    /** Attacks the first enemy on each of the hero's turns until the battle is decided. */
    private static void attackToTheEnd() {
        while (state() == 6) {
            command(0);
            // FIRE opens the target choice (8) on the first enemy, and the next FIRE attacks it.
            press(FIRE, 8);
            Phone.press(FIRE);
            waitTurn();
        }
    }

    @Test
    public void a_losingTheGroupFightEndsTheGame() {
        Play.toTitleMenu();
        Play.newGame();
        elderFight(1);
        // vars()[8] is the enemy count, three in the group fight.
        assertEquals(3, vars()[8]);
        attackToTheEnd();
        assertEquals(37, state());
        // Two presses lead from the defeat screen through 38 to the title prompt (33).
        press(FIRE, 38);
        press(FIRE, 33);
        assertEquals(0, Phone.getInt(game(), "stateStackTop"));
    }

    @Test
    public void b_attacksWinTheFightAndTheHeroRisesTwoLevels() {
        press(FIRE, 31);
        Play.newGame();
        elderFight(0);
        attackToTheEnd();
        assertEquals("the report follows the victory", 50, state());
        assertEquals(30, money());
        // The report shows 400 in vars()[30], and moving on to 51 puts that value into hero field
        // 10.
        assertEquals(400, vars()[30]);
        press(FIRE, 51);
        assertEquals(400, unitField(HERO, 10));
        press(FIRE, 52);
        // State 52 spends the ten points held in vars()[26]; FIRE is refused until none are left.
        assertEquals(10, vars()[26]);
        Phone.press(FIRE);
        assertEquals("the points must be spent first", 52, state());
        // From row 0, three DOWNs reach the speed row 3, and ten RIGHTs put all ten points there,
        // so vars()[27] reads 10.
        for (int i = 0; i < 3; i++) {
            Phone.press(DOWN);
        }
        for (int i = 0; i < 10; i++) {
            Phone.press(RIGHT);
        }
        assertEquals("the speed row", 3, vars()[20]);
        assertEquals(10, vars()[27]);
        press(FIRE, 41);
        assertEquals("\u5b66\u4f1a\u65b0\u6cd5\u672f", Phone.get(game(), "messageText"));
        waitState(61);
        assertEquals("the rank rose", 2, header(52));
        press(FIRE, 28);
        press(FIRE, 3);
        assertEquals("speed", 20, unitField(HERO, 6));
        assertEquals(3, battle(147));
        // knows finds skill 2 in the hero's skill list once the level-up has added it.
        assertTrue("Fire learnt", knows(HERO, 2));
    }

    @Test
    public void c_healAndPotionInThePartyMenuRestoreHitPoints() {
        // HP is read first so the expectations hold whatever the fights left; min keeps them at
        // the maximum of 60.
        final int hp = unitField(HERO, 0);
        int potions = count(POTION);
        press(STAR, 57);
        Phone.press(RIGHT);
        press(FIRE, 53);
        press(FIRE, 10);
        press(FIRE, 13);
        Phone.press(FIRE);
        Phone.sleep(300);
        assertEquals("the MP left pays for another cast: the target choice stays", 13, state());
        // Heal restores a quarter of 60, that is 15: a hero at 40 HP reaches 55, while one at 50
        // stops at 60.
        assertEquals("a quarter of 60", Math.min(60, hp + 15), unitField(HERO, 0));
        press(BACK, 10);
        Phone.press(DOWN);
        Phone.press(FIRE);
        // Fire, one row down, is refused outside battle, and the skill list (10) stays open.
        assertEquals("Fire is for battles only", 10, state());
        press(BACK, 53);
        press(BACK, 57);
        Phone.press(LEFT);
        press(FIRE, 9);
        press(FIRE, 13);
        press(FIRE, 13);
        waitCount(POTION, potions - 1);
        // The potion adds half of 60, that is 30, after the heal's 15: from 10 HP the hero goes to
        // 25 and then to 55.
        assertEquals("and a half", Math.min(60, hp + 45), unitField(HERO, 0));
        press(BACK, 9);
        press(BACK, 57);
        press(STAR, 3);
    }

    @Test
    public void d_skillItemDefendAndEscapeInAFight() {
        int potions = count(POTION);
        elderFight(0);
        command(1);
        press(FIRE, 22);
        Phone.press(DOWN);
        press(FIRE, 8);
        Phone.press(FIRE);
        // battle(14) falls to 10 once Fire's 2 MP are paid.
        Phone.waitFor("Fire's 2 MP paid", new Phone.Condition() {
            public boolean holds() {
                return battle(14) == 10;
            }
        });
        waitTurn();
        command(2);
        press(FIRE, 21);
        press(FIRE, 8);
        Phone.press(FIRE);
        waitCount(POTION, potions - 1);
        waitTurn();
        command(3);
        Phone.press(FIRE);
        Phone.waitFor("the hero defending", new Phone.Condition() {
            public boolean holds() {
                return (battle(56) & 0x10000) != 0;
            }
        });
        // An escape may fail and give the slime a turn. Each try waits for the hero's next turn
        // (6) or, once he has escaped, for the elder's words (28); ten tries at most.
        for (int tries = 0; state() != 28; tries++) {
            assertTrue("escaped in 10 tries", tries < 10);
            Phone.waitFor("the hero's turn or the elder's words", new Phone.Condition() {
                public boolean holds() {
                    return state() == 6 || state() == 28;
                }
            });
            if (state() == 6) {
                command(4);
                Phone.press(FIRE);
                Phone.waitFor("the escape's outcome", new Phone.Condition() {
                    public boolean holds() {
                        return state() != 6;
                    }
                });
            }
        }
        // Escaping copies the battle HP, battle(7), back into hero field 0.
        assertEquals("escaping writes HP back", battle(7), unitField(HERO, 0));
        press(FIRE, 3);
    }

    @Test
    public void e_switchedOnEncountersStartBattlesOnTheWay() {
        talkTo(LEFT);
        press(FIRE, 32);
        select(2);
        press(FIRE, 28);
        // Elder option 2 sets flag 1, which is bit 2 of the table entry that header 36 points to.
        assertEquals("flag 1", 2, table()[header(36)] & 2);
        press(FIRE, 3);
        // Walks down to y 224 and back up to y 128 until a battle starts. Each leg stops as soon
        // as the state leaves the map (3), and ten round trips without a battle fail.
        for (int i = 0; state() == 3; i++) {
            assertTrue("no encounter in 10 walks", i < 10);
            Screens.holdUntil("a battle or the field", DOWN, new Phone.Condition() {
                public boolean holds() {
                    return state() != 3 || heroY() >= 224;
                }
            });
            if (state() == 3) {
                Screens.holdUntil("a battle or the village", UP, new Phone.Condition() {
                    public boolean holds() {
                        return state() != 3 || heroY() <= 128;
                    }
                });
            }
        }
        waitTurn();
        assertEquals(6, state());
        assertTrue("one to three enemies", vars()[8] >= 1 && vars()[8] <= 3);
        assertEquals("a slime", 1, battle(3));
    }
}
