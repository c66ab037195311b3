package srpg.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static srpg.save.GamePlay.BACK;
import static srpg.save.GamePlay.FIRE;
import static srpg.save.GamePlay.LEFT;
import static srpg.save.GamePlay.POTION;
import static srpg.save.GamePlay.RIGHT;
import static srpg.save.GamePlay.STAR;
import static srpg.save.GamePlay.UP;
import static srpg.save.GamePlay.command;
import static srpg.save.GamePlay.data;
import static srpg.save.GamePlay.fight;
import static srpg.save.GamePlay.held;
import static srpg.save.GamePlay.hero;
import static srpg.save.GamePlay.heroSkill;
import static srpg.save.GamePlay.leave;
import static srpg.save.GamePlay.message;
import static srpg.save.GamePlay.money;
import static srpg.save.GamePlay.press;
import static srpg.save.GamePlay.pressTo;
import static srpg.save.GamePlay.row;
import static srpg.save.GamePlay.state;
import static srpg.save.GamePlay.talk;
import static srpg.save.GamePlay.var;
import static srpg.save.GamePlay.varIs;
import static srpg.save.GamePlay.waitField;
import static srpg.save.GamePlay.waitState;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;

/**
 * The village's events and the elder's fights: the signpost, a won fight with its rewards and
 * level-up, healing with a skill from the party menu, a fight with every other command that ends
 * in escape, and a lost fight. The cases run in name order, each from where the last one left
 * the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static final int FIRE_SKILL = 2;

    private static int[] unitStats() {
        return (int[]) Phone.get(GamePlay.game(), "unitStats");
    }

    /** Elder, dialogue, his choice menu: picks the row (0 one slime, 1 three) and fights. */
    private static void askElderToFight(int choice) {
        talk(LEFT);
        assertEquals("the elder's face", 2, var(47));
        pressTo(FIRE, 32);
        row(3, choice);
        leave(FIRE, 32);
        waitState(6);
    }

    @Test
    public void a_signpostGivesTwoPotions() {
        GamePlay.boot();
        GamePlay.newGame();
        talk(UP);
        assertEquals(5, held(POTION));
        pressTo(FIRE, 3);
    }

    @Test
    public void b_attackingToVictoryGivesRewardsAndALevel() {
        askElderToFight(0);
        fight(0, 50);
        assertEquals(30, money());
        pressTo(FIRE, 51);
        assertEquals("exp", 400, hero(10));
        pressTo(FIRE, 52);
        assertEquals("points to give", 10, var(26));
        // Confirming with points left keeps the screen and writes nothing.
        Phone.press(FIRE);
        Phone.sleep(300);
        assertEquals(52, state());
        assertEquals(60, hero(3));
        for (int given = 1; given <= 10; given++) {
            press(RIGHT, given + " points on HP", varIs(27, given));
        }
        pressTo(FIRE, 41);
        assertEquals("学会新法术", message());
        assertEquals("max HP", 100, hero(3));
        assertEquals("Fire learnt", FIRE_SKILL, heroSkill(1));
        waitState(61);
        assertEquals("rank", 2, data(52));
        pressTo(FIRE, 28);
        pressTo(FIRE, 3);
    }

    @Test
    public void c_healFromThePartyMenuInTheField() {
        waitField();
        // At most 60 HP of the 100 the level-up gave.
        final int hp = hero(0);
        pressTo(STAR, 57);
        GamePlay.partyEntry(1, 53);
        pressTo(FIRE, 10);
        pressTo(FIRE, 13);
        press(FIRE, "the heal", new Phone.Condition() {
            public boolean holds() {
                return hero(0) == hp + 25;
            }
        });
        Phone.sleep(300);
        assertEquals("the MP left pays for another cast: the target choice stays", 13, state());
        assertEquals("a quarter of max HP healed, for no MP", hp + 25, hero(0));
        assertEquals(12, hero(1));
        pressTo(BACK, 10);
        pressTo(BACK, 53);
        pressTo(BACK, 57);
        pressTo(BACK, 3);
    }

    /** Item command: the first potion in the list on the hero. */
    private static void usePotion() {
        int potions = held(POTION);
        command(2);
        assertEquals(21, state());
        pressTo(FIRE, 8);
        leave(FIRE, 8);
        waitState(6);
        assertEquals(potions - 1, held(POTION));
    }

    @Test
    public void d_itemSkillDefendThenEscape() {
        waitField();
        askElderToFight(0);
        command(2);
        // The sword is no battle item: picking it does nothing.
        row(1, 1);
        Phone.press(FIRE);
        Phone.sleep(300);
        assertEquals(21, state());
        pressTo(BACK, 6);
        usePotion();

        int slimeHp = unitStats()[10];
        command(1);
        assertEquals(22, state());
        row(2, 1);
        pressTo(FIRE, 8);
        leave(FIRE, 8);
        waitState(6);
        assertEquals("MP in battle", 10, unitStats()[14]);
        assertTrue("the slime burnt", unitStats()[10] < slimeHp);

        command(3);
        assertTrue("defending", (unitStats()[56] & 0x10000) != 0);

        // Escape fails at random (逃跑失败, the turn passes); once it works the script goes on.
        do {
            if (unitStats()[7] < 40) {
                usePotion();
            }
            command(4);
        } while (!"逃跑成功".equals(message()));
        waitState(28);
        pressTo(FIRE, 3);
    }

    @Test
    public void e_losingToThreeSlimesEndsTheGame() {
        waitField();
        askElderToFight(1);
        // Against three slimes the party is always too slow to escape; it tries until it falls.
        command(4);
        assertEquals("逃跑失败", message());
        fight(4, 37);
        pressTo(FIRE, 38);
        pressTo(FIRE, -3);
    }
}
