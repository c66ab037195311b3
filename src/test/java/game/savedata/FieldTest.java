/*
 * Walks the village map with key presses on the emulated phone and checks the hero's position,
 * inventory, money, equipment and the save record after each step. The tests run in name order on
 * one running MIDlet that only the first starts. Each later test starts where the previous one
 * ended, mostly on the map (3), so potion and money counts carry over from test to test.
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
import static game.savedata.Play.SWORD;
import static game.savedata.Play.UP;
import static game.savedata.Play.battle;
import static game.savedata.Play.choose;
import static game.savedata.Play.count;
import static game.savedata.Play.game;
import static game.savedata.Play.header;
import static game.savedata.Play.heroX;
import static game.savedata.Play.heroY;
import static game.savedata.Play.money;
import static game.savedata.Play.press;
import static game.savedata.Play.select;
import static game.savedata.Play.state;
import static game.savedata.Play.talkTo;
import static game.savedata.Play.unitField;
import static game.savedata.Play.vars;
import static game.savedata.Play.waitState;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;
import testkit.Screens;

/** The village: walking, talking, the shop, the pause and party menus, saving, the gate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

    @Test
    public void a_newGameStartsOnTheMapWithTheStartingKit() {
        Play.toTitleMenu();
        Play.newGame();
        // Header 20 is 1 on a new game; the hero starts with no money, three potions and one
        // sword.
        assertEquals(1, header(20));
        assertEquals(0, money());
        assertEquals(3, count(POTION));
        assertEquals(1, count(SWORD));
    }

    @Test
    public void b_walkingMovesTheHeroAndTheCameraAndBlockedTilesStopHim() {
        // The signpost's tile above the start blocks the hero, so holding UP leaves y at 96.
        Phone.hold(UP, 400);
        assertEquals("the signpost's tile is not walkable", 96, heroY());
        Screens.holdUntil("the hero far down the path", DOWN, new Phone.Condition() {
            public boolean holds() {
                return heroY() >= 224;
            }
        });
        assertEquals(96, heroX());
        // Walking to y 224 pages the camera down to 144; back at y 96 it returns to 0.
        assertEquals("the camera paged down", 144, Phone.getInt(game(), "cameraY"));
        Screens.holdUntil("the hero back at the signpost", UP, new Phone.Condition() {
            public boolean holds() {
                return heroY() <= 96;
            }
        });
        Phone.hold(UP, 300);
        assertEquals(96, heroY());
        assertEquals(0, Phone.getInt(game(), "cameraY"));
    }

    @Test
    public void c_thePartyMenuChangesEquipmentAndShowsStatusAndTitle() {
        press(STAR, 57);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        // In the item choice (7), row 0 takes the equipped item off, so DOWN is needed to move to
        // the sword.
        press(FIRE, 53);
        press(FIRE, 58);
        press(FIRE, 7);
        Phone.press(DOWN);
        press(FIRE, 58);
        assertEquals(SWORD, unitField(HERO, 12));
        assertEquals(0, count(SWORD));
        // Equipping moves the sword from the inventory to hero field 12 and raises battle(21) from
        // 14 to 19.
        assertEquals("the sword adds 5 to the attack", 19, battle(21));
        press(FIRE, 7);
        press(FIRE, 58);
        assertEquals("row 0 takes the sword off", 0, unitField(HERO, 12));
        assertEquals(1, count(SWORD));
        assertEquals(14, battle(21));
        press(BACK, 53);
        press(BACK, 57);
        Phone.press(RIGHT);
        press(FIRE, 53);
        press(FIRE, 30);
        press(BACK, 53);
        press(BACK, 57);
        Phone.press(RIGHT);
        press(FIRE, 59);
        press(BACK, 57);
        press(STAR, 3);
    }

    @Test
    public void d_theSignpostGivesPotionsOnce() {
        talkTo(UP);
        press(FIRE, 3);
        // The signpost adds two potions, 3 to 5; when talked to again it gives none, and BACK
        // closes its words.
        assertEquals(5, count(POTION));
        talkTo(UP);
        press(BACK, 3);
        assertEquals(5, count(POTION));
    }

    @Test
    public void e_theShopBuysAndSells() {
        talkTo(RIGHT);
        press(FIRE, 44);
        choose(0, 45);
        Phone.press(FIRE);
        // With no money the potion row can't be chosen, so the buy list (45) stays.
        assertEquals("a potion the money can't pay for can't be chosen", 45, state());
        press(BACK, 44);
        choose(1, 47);
        Phone.press(DOWN);
        // To sell the sword, DOWN moves to it and 48 confirms; the sale pays 30.
        press(FIRE, 48);
        press(FIRE, 47);
        assertEquals(30, money());
        assertEquals(0, count(SWORD));
        press(BACK, 44);
        choose(0, 45);
        press(FIRE, 46);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        // Three RIGHTs would ask for four potions, but the amount in vars()[3] stops at 3, the
        // most that 30 money buys. Buying them gives 5 + 3 = 8 potions and leaves 0 money.
        assertEquals("no more than the money pays for", 3, vars()[3]);
        press(FIRE, 45);
        assertEquals(8, count(POTION));
        assertEquals(0, money());
        press(BACK, 44);
        choose(2, 28);
        press(FIRE, 3);
    }

    @Test
    public void f_theElderExplainsAndTheBackKeyLeaves() {
        talkTo(LEFT);
        press(FIRE, 32);
        // Option 3 shows the elder's explanation (29); BACK from his menu goes straight to the
        // map.
        choose(3, 29);
        press(FIRE, 3);
        talkTo(LEFT);
        press(FIRE, 32);
        press(BACK, 3);
    }

    @Test
    public void g_theGameIsSavedAndContinued() throws Exception {
        Screens.holdUntil("the hero a tile down", DOWN, new Phone.Condition() {
            public boolean holds() {
                return heroY() >= 128;
            }
        });
        // The hero is now at y 128 or lower on the map, so the saved position differs from the
        // start tile.
        final int savedY = heroY();
        press(FIRE, 11);
        select(1);
        Phone.press(FIRE);
        // openRecordStore with false throws while the store is missing, so this waits until the
        // save has written it.
        Phone.waitFor("the save record", new Phone.Condition() {
            public boolean holds() throws Exception {
                RecordStore.openRecordStore("s_mask", false).closeRecordStore();
                return true;
            }
        });
        RecordStore store = RecordStore.openRecordStore("s_mask", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        waitState(11);
        // Record 1 begins with the money as an int, then a short 2, then a byte 1 for the party,
        // then the hero's x and y as shorts.
        assertEquals("money", 0, record.readInt());
        assertEquals("stage", 2, record.readShort());
        assertEquals("party", 1, record.readByte());
        assertEquals(96, record.readShort());
        assertEquals(savedY, record.readShort());
        // Resumes and walks back up, so Continue must move the hero from y 96 to the saved y.
        choose(0, 3);
        Screens.holdUntil("the hero back up", UP, new Phone.Condition() {
            public boolean holds() {
                return heroY() == 96;
            }
        });
        press(FIRE, 11);
        choose(4, 31);
        // Leaving to the title puts the title menu's cursor on Quit, row 5.
        assertEquals("the title menu's cursor is on Quit", 5,
                ((int[][]) Phone.get(game(), "menuCursors"))[3][0]);
        choose(1, 3);
        Phone.waitFor("the hero where he was saved", new Phone.Condition() {
            public boolean holds() {
                return heroY() == savedY;
            }
        });
        assertEquals(96, heroX());
        // Continue restores the saved inventory: eight potions.
        assertEquals(8, count(POTION));
        Screens.holdUntil("the hero back up", UP, new Phone.Condition() {
            public boolean holds() {
                return heroY() == 96;
            }
        });
    }

    @Test
    public void h_thePauseMenuOpensSettingsAndHelp() {
        press(FIRE, 11);
        choose(2, 27);
        press(BACK, 11);
        choose(3, 29);
        assertEquals(header(12), vars()[23]);
        press(BACK, 11);
        choose(0, 3);
    }

    @Test
    public void i_aCallPausesTheGameOnce() {
        // The first call pushes the pause menu (11); the second, while that menu is up, pushes
        // nothing.
        int depth = Phone.getInt(game(), "stateStackTop");
        Play.interrupt();
        waitState(11);
        Play.interrupt();
        assertEquals("a second hide pushes no second pause menu", depth + 1,
                Phone.getInt(game(), "stateStackTop"));
        choose(0, 3);
    }
}
