/*
 * Plays one session in order, each case starting where the previous left the game, with GamePlay's
 * key helpers and state numbers. Settings are checked in the data table's entries 5 and 6, help
 * and about texts by the index in game variable 23, and the save by reading the raw record from
 * the phone's record store. The last case quits, so no later case can run after it in the same
 * MIDlet.
 */
package srpg.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static srpg.save.GamePlay.BACK;
import static srpg.save.GamePlay.DOWN;
import static srpg.save.GamePlay.FIRE;
import static srpg.save.GamePlay.data;
import static srpg.save.GamePlay.game;
import static srpg.save.GamePlay.heroY;
import static srpg.save.GamePlay.message;
import static srpg.save.GamePlay.menuRow;
import static srpg.save.GamePlay.press;
import static srpg.save.GamePlay.pressTo;
import static srpg.save.GamePlay.row;
import static srpg.save.GamePlay.state;
import static srpg.save.GamePlay.var;
import static srpg.save.GamePlay.waitField;
import static srpg.save.GamePlay.waitState;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;

/**
 * One player's session from the start-up to quit: the title menu's entries, New game, a walk,
 * the pause menu (save, help, title), Continue, the phone hiding the game, and Quit. The cases
 * run in name order, each from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleSaveTest {
    /**
     * The hero y in pixels that the walk must reach before saving, below the start y of 96, so
     * Continue is seen to restore a moved hero.
     */
    private static final int FIELD_ROW_10 = 176;

    @Test
    public void a_startUpLoadsTheDataShowsSplashesAndTheTitleMenu() {
        GamePlay.boot();
        assertEquals("the loading bar's last frame: full, 100 percent", 100,
                Phone.getInt(game(), "loadProgress"));
        // The start-up script set the directory and stopped at its entry point.
        assertEquals(6, var(65));
        assertEquals(3, Phone.getInt(game(), "scriptPc"));
        assertEquals(0, menuRow(3));
    }

    @Test
    public void b_settingsTurnTheMusicOff() {
        row(3, 2);
        pressTo(FIRE, 27);
        press(FIRE, "music off", new Phone.Condition() {
            public boolean holds() {
                return data(5) == 0;
            }
        });
        assertEquals("sound effects stay on", 1, data(6));
        pressTo(BACK, 31);
    }

    @Test
    public void c_aboutShowsItsText() {
        row(3, 4);
        pressTo(FIRE, 29);
        // About shows the text whose index is data entry 13; help, later, uses entry 12.
        assertEquals(data(13), var(23));
        assertEquals("关于", Phone.get(game(), "helpTitle"));
        pressTo(BACK, 31);
    }

    @Test
    public void d_continueWithoutASaveSaysSo() {
        row(3, 1);
        pressTo(FIRE, 41);
        assertEquals("无存档", message());
        waitState(31);
    }

    @Test
    public void e_newGameWalkAndSaveFromThePauseMenu() throws Exception {
        GamePlay.newGame();
        walkDownTo(FIELD_ROW_10);
        pressTo(BACK, 11);
        row(3, 1);
        pressTo(FIRE, 41);
        assertEquals("保存完毕", message());
        // Record 1 is read with a DataInputStream, big-endian, and the reads must follow the order
        // the game writes: int money, short stage, byte party, short x, short y.
        RecordStore store = RecordStore.openRecordStore("s_mask", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("money", 0, record.readInt());
        assertEquals("stage", 2, record.readShort());
        assertEquals("party", 1, record.readByte());
        assertEquals("hero x", 96, record.readShort());
        // Compared with the live y, since the walk may stop a few pixels past FIELD_ROW_10.
        assertEquals("hero y", heroY(), record.readShort());
        waitState(11);
    }

    @Test
    public void f_helpFromThePauseMenu() {
        row(3, 3);
        pressTo(FIRE, 29);
        assertEquals(data(12), var(23));
        assertEquals("帮助", Phone.get(game(), "helpTitle"));
        pressTo(FIRE, 11);
    }

    @Test
    public void g_titleThenContinueLoadsTheSave() {
        int savedY = heroY();
        row(3, 4);
        pressTo(FIRE, 31);
        // The title menu keeps its cursor on row 5 when reached from the pause menu, so row(3, 1)
        // below moves up to Continue.
        assertEquals("the title menu's cursor is on Quit", 5, menuRow(3));
        row(3, 1);
        pressTo(FIRE, 3);
        waitField();
        assertEquals(savedY, heroY());
    }

    @Test
    public void h_hidingTheGamePausesItInItsMenu() {
        // Hiding pauses the game in the pause menu (11); on showing again its cursor is on row 0,
        // and FIRE there goes back to the field.
        Phone.hide();
        assertEquals(11, state());
        Phone.show();
        assertEquals(0, menuRow(3));
        pressTo(FIRE, 3);
    }

    @Test
    public void i_quitFromTheTitleEndsTheMidlet() {
        final MIDletApp midlet = MIDletApp.instance;
        final Thread loop = (Thread) Phone.get(midlet, "thread");
        pressTo(BACK, 11);
        row(3, 4);
        pressTo(FIRE, 31);
        // Pressed again only while the title menu still shows, as the game is gone once it quits.
        for (int tries = 0; tries < 5 && midlet == MIDletApp.instance; tries++) {
            Phone.press(FIRE);
            Phone.sleep(500);
        }
        Phone.waitFor("the game loop's end", new Phone.Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        // The MIDlet clears its instance as it ends.
        assertNull(MIDletApp.instance);
    }

    /** Holds DOWN, as a player walking, until the hero has passed the given y. */
    private static void walkDownTo(int y) {
        // Each round holds DOWN up to a second or until y is reached, releases it and waits 150
        // ms, so the game sees separate presses as a player's held key.
        while (heroY() < y) {
            Phone.display().keyPressed(DOWN);
            long end = System.currentTimeMillis() + 1000;
            while (heroY() < y && System.currentTimeMillis() < end) {
                Phone.sleep(10);
            }
            Phone.display().keyReleased(DOWN);
            Phone.sleep(150);
        }
        waitField();
    }
}
