/*
 * Starts the MIDlet, goes from the sound question through the splashes to the title menu, and
 * checks where each menu entry leads, ending with Quit. The tests run in name order, and each
 * continues from the state the previous one left.
 */
package game.savedata;

import static game.savedata.Play.BACK;
import static game.savedata.Play.DOWN;
import static game.savedata.Play.FIRE;
import static game.savedata.Play.UP;
import static game.savedata.Play.choose;
import static game.savedata.Play.game;
import static game.savedata.Play.header;
import static game.savedata.Play.press;
import static game.savedata.Play.select;
import static game.savedata.Play.state;
import static game.savedata.Play.vars;
import static game.savedata.Play.waitHeader;
import static game.savedata.Play.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Phone;

/** Start-up to the title menu and what the title menu leads to, ending with Quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @Test
    public void a_soundQuestionBackTurnsSoundOff() {
        Phone.start("game.savedata.MIDletApp", 176, 208);
        waitState(62);
        // BACK on the sound question (62) leaves music and effects, headers 5 and 6, switched off.
        press(BACK, 1);
        assertEquals(0, header(5));
        assertEquals(0, header(6));
    }

    @Test
    public void b_anyKeySkipsEachSplashAndKey5LeavesThePrompt() {
        // Any key skips each screen, 1, 2 and 60, up to the title prompt (33), where UP is
        // ignored.
        press(UP, 2);
        press(DOWN, 60);
        press(BACK, 33);
        Phone.press(UP);
        assertEquals("only key 5 leaves the title prompt", 33, state());
        press(FIRE, 31);
    }

    @Test
    public void c_settingsSwitchMusicAndEffects() {
        choose(2, 27);
        // Each FIRE toggles the flag of its row: music (header 5) goes on, and effects (header 6)
        // go on and off again.
        Phone.press(FIRE);
        waitHeader(5, 1);
        Phone.press(DOWN);
        Phone.press(FIRE);
        waitHeader(6, 1);
        Phone.press(FIRE);
        waitHeader(6, 0);
        assertEquals(1, header(5));
        press(BACK, 31);
    }

    @Test
    public void d_helpAndAboutShowTheirTexts() {
        choose(3, 29);
        // Help and About set vars()[23] to headers 12 and 13; DOWN then FIRE also leaves Help.
        assertEquals(header(12), vars()[23]);
        Phone.press(DOWN);
        press(FIRE, 31);
        choose(4, 29);
        assertEquals(header(13), vars()[23]);
        press(BACK, 31);
    }

    @Test
    public void e_continueWithoutSaveShowsBannerAndStays() {
        select(1);
        Phone.press(FIRE);
        Phone.waitFor("the banner's text", new Phone.Condition() {
            public boolean holds() {
                return "\u65e0\u5b58\u6863".equals(Phone.get(game(), "messageText"));
            }
        });
        // With no save, Continue shows a banner and returns to the title menu (31) without pushing
        // a state.
        waitState(31);
        assertEquals("only the title menu on the stack", 1, Phone.getInt(game(), "stateStackTop"));
    }

    @Test
    public void f_quitEndsTheMidlet() {
        final Thread thread = (Thread) Phone.get(MIDletApp.instance, "thread");
        select(5);
        Phone.press(FIRE);
        Phone.waitFor("the game loop to end", new Phone.Condition() {
            public boolean holds() {
                return !thread.isAlive();
            }
        });
        // Quit ends the game loop's thread and clears MIDletApp.instance.
        assertNull("MIDletApp.quit() ran", MIDletApp.instance);
    }
}
