/*
 * Drives the game from the boot or the title through New game to the gate's upload menu and checks
 * each of its entries against a local HTTP save server. The server and one MIDlet are started once
 * for the whole class, so every test must end back on the title for the next one to walk through
 * New game again. Uploads are checked by reading what the server stored and by making the same
 * export again with the game's random numbers seeded alike, and error paths by the alert each bad
 * input or empty answer brings before the filled form returns.
 */
package srpg.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import saveserver.SaveServer;
import testkit.Phone;
import testkit.Screens;

/**
 * The end of the game's upload menu (SaveTransferMenu, AccountForm) with the save server
 * stand-in. Each test goes from the title (or the boot) through New game to the gate and ends
 * back at the title.
 */
public class SaveTransferTest {
    private static final int FIRE = -5;
    private static final int DOWN = -2;

    /**
     * Shared by every test; its contexts can be changed for a single test and must be removed
     * again before the test ends.
     */
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Screens.startSaveServer();
        Phone.start("srpg.save.MIDletApp", 240, 320);
    }

    /**
     * A delay of 0 stops the server at once, without waiting for exchanges still open.
     */
    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static GameSession game() {
        return (GameSession) Phone.get(MIDletApp.instance, "canvas");
    }

    private static int state() {
        return Phone.getInt(game(), "state");
    }

    /**
     * Holds when the current state equals any of the listed ones; with no states given it never
     * holds.
     */
    private static Phone.Condition stateIn(final int... states) {
        return new Phone.Condition() {
            public boolean holds() {
                int state = state();
                for (int i = 0; i < states.length; i++) {
                    if (state == states[i]) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Subtraction binds tighter than the shift, so this is (y - 1) >> 4, a 16-pixel tile row: the
     * start y of 96 gives 95 >> 4 = 5, and one tile lower, y 112, gives 111 >> 4 = 6, the gate's
     * row.
     */
    private static int heroTileY() {
        return ((int[]) Phone.get(game(), "unitY"))[1] - 1 >> 4;
    }

    /** New game, one step down onto the gate, talk, 是: the upload menu. */
    private static List toUploadMenu() {
        // FIRE answers yes to the sound, skips the splashes and the title, and picks New game.
        Screens.pressUntil("the field", FIRE, stateIn(-1, 1, 2, -2, -3, 31), stateIn(3), 60000);
        // DOWN is held rather than tapped, and released as soon as the hero reaches row 6.
        Screens.holdUntil("the hero on the gate", DOWN, new Phone.Condition() {
            public boolean holds() {
                return heroTileY() >= 6;
            }
        });
        // Checked exactly, so a hero that walked past the gate fails here instead of at the
        // dialogue.
        assertEquals("hero's tile row", 6, heroTileY());
        // From the idle field (3) FIRE talks to the gate, opening its question dialogue (28).
        Screens.pressUntil("the gate's question", FIRE, stateIn(3), stateIn(28), 20000);
        // FIRE goes on through the dialogue (28) and the choice (32) until an LCDUI List replaces
        // the game's canvas as the current screen; the game then waits in state 54.
        Screens.pressUntil("the upload menu", FIRE, stateIn(28, 32), new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof List;
            }
        }, 20000);
        assertEquals(54, state());
        return (List) Phone.current();
    }

    /**
     * Selecting the row and firing OK does what the phone's soft key does on that row.
     */
    private static void choose(List menu, int index) {
        menu.setSelectedIndex(index, true);
        Screens.fire(menu, Command.OK);
    }

    /**
     * Entry 0 of the upload menu opens the account form.
     */
    private static AccountForm openUploadForm() {
        choose(toUploadMenu(), 0);
        AccountForm form = Screens.waitForScreen(AccountForm.class);
        assertEquals("联网注册", form.getTitle());
        return form;
    }

    // The phone numbers start with 0: MicroEmulator takes a NUMERIC field's text as a Java int, so
    // it refuses 11 digits above 2147483647, typed or set.
    private static void fill(AccountForm form, String phone, String password) {
        // Makes sure item 0 is the phone field, so the index-based writes below go to the phone
        // and item 1 to the password.
        assertSame(form.get(0), Phone.get(form, "phoneField"));
        ((TextField) form.get(0)).setString(phone);
        ((TextField) form.get(1)).setString(password);
    }

    /**
     * Each result screen replaces the form's two fields with a single item, so the wait needs both
     * the size and that item's label.
     */
    private static void waitForItem(final AccountForm form, final String label) {
        Phone.waitFor("\"" + label + "\" on the form", new Phone.Condition() {
            public boolean holds() {
                return form.size() == 1 && label.equals(form.get(0).getLabel());
            }
        });
    }

    /**
     * OK on the form with the game's random numbers fixed: the export draws a new key each time,
     * and the same numbers make the same export again to compare with what the server holds.
     */
    private static void okWithSeed(AccountForm form) {
        // Seeded just before OK, so the key the export draws is the one exportAgain draws later.
        Screens.set(game(), "random", new Random(451));
        Screens.fire(form, Command.OK);
    }

    /**
     * Gives the string the upload sent only while the game's state is unchanged since then, as it
     * exports again from the same seed.
     */
    private static String exportAgain() {
        Screens.set(game(), "random", new Random(451));
        return game().createPassword();
    }

    /**
     * Both conditions are needed: state -3 alone can hold before the canvas is shown again in
     * place of the form.
     */
    private static void waitForTitle() {
        Phone.waitFor("the title", new Phone.Condition() {
            public boolean holds() {
                return state() == -3 && Phone.current() == game();
            }
        });
    }

    @Test
    public void uploadsANewAccountAndMoDownGivesItBack() throws Exception {
        AccountForm form = openUploadForm();
        fill(form, "02012345678", "abc123");
        okWithSeed(form);
        waitForItem(form, "传输完毕");
        String stored = SaveServer.storedData("02012345678");
        // The exported save is 726 characters long.
        assertEquals(726, stored.length());
        assertEquals(exportAgain(), stored);
        // The download answers "a" followed by the stored data.
        assertEquals("a" + stored, Screens.ask(server, "/Mambo451/mo_down.php?Id=02012345678&Pass=abc123", null));
        // OK on the finished transfer ends the game and returns to the title.
        Screens.fire(form, Command.OK);
        waitForTitle();
    }

    @Test
    public void uploadToAnExistingAccountAsksBeforeOverwriting() throws Exception {
        // Creates the account directly on the server, with data "old", before the game uploads to
        // it.
        assertEquals("a", Screens.ask(server, "/Mambo451/mo_up.php", "Id=02087654321&Pass=Old1&Datas=old"));
        AccountForm form = openUploadForm();
        fill(form, "02087654321", "Old1");
        // Without a seed: this OK only reaches the overwrite question, and no export is sent yet.
        Screens.fire(form, Command.OK);
        waitForItem(form, "提示信息:");
        // Back returns to the filled form; the account keeps its data.
        Screens.fire(form, Command.BACK);
        assertEquals(2, form.size());
        assertEquals("02087654321", ((TextField) form.get(0)).getString());
        assertEquals("old", SaveServer.storedData("02087654321"));
        Screens.fire(form, Command.OK);
        waitForItem(form, "提示信息:");
        // Confirming the question uploads, so the seed is set here.
        okWithSeed(form);
        waitForItem(form, "传输完毕");
        assertEquals(exportAgain(), SaveServer.storedData("02087654321"));
        Screens.fire(form, Command.OK);
        waitForTitle();
    }

    @Test
    public void showsThe80CharacterCodeCancelGoesBackOkEnds() {
        List menu = toUploadMenu();
        choose(menu, 1);
        TextBox box = Screens.waitForScreen(TextBox.class);
        // The code shown is read from the transfer menu's own field, so both showings can be
        // compared with it.
        String code = (String) Phone.get(Phone.get(game(), "transferMenu"), "password");
        assertEquals(80, code.length());
        assertEquals("请记录以下密码：\n" + code, box.getString());
        Screens.fire(box, Command.CANCEL);
        // Cancel returns to the very same List instance, not a new menu.
        assertSame(menu, Screens.waitForScreen(List.class));
        choose(menu, 1);
        box = Screens.waitForScreen(TextBox.class);
        // Choosing the entry again shows the same code, not a newly made one.
        assertEquals("请记录以下密码：\n" + code, box.getString());
        Screens.fire(box, Command.OK);
        waitForTitle();
    }

    /**
     * After the alert is dismissed, the same form object returns with its two fields, ready to be
     * filled again.
     */
    private static void assertAlert(AccountForm form, String phone, String password, String title,
            String text) {
        fill(form, phone, password);
        Screens.fire(form, Command.OK);
        Alert alert = Screens.waitForScreen(Alert.class);
        assertEquals(title, alert.getTitle());
        assertEquals(text, alert.getString());
        Screens.fire(alert, Command.OK);
        assertSame(form, Screens.waitForScreen(AccountForm.class));
        assertEquals(2, form.size());
    }

    @Test
    public void formAlertsOnMistakesThenGivingUpEndsTheGame() {
        AccountForm form = openUploadForm();
        // An empty password is refused before any upload.
        assertAlert(form, "02012345678", "", "错误p4", "手机号码或者密码不能为空。");
        // Ten digits is too short for a phone number.
        assertAlert(form, "0201234567", "abc123", "错误p2", "无效的手机号码，请确认。");
        // A space is refused in the password.
        assertAlert(form, "02012345678", "abc 123", "错误p3", "密码仅限字母和数字组合，不能包含空格。");
        // An upload that the server answers with nothing ends in an alert and the filled form.
        HttpContext silent = Screens.answerUploadsWithNothing(server);
        // These inputs pass every local check, so the error comes from the empty answer of the
        // replaced upload context.
        assertAlert(form, "02055556666", "abc123", "错误p333", "返回信息错误，请重试。");
        // Removed so that later tests get the server's normal uploads.
        server.removeContext(silent);
        Screens.fire(form, Command.BACK);
        List menu = Screens.waitForScreen(List.class);
        // Entry 2 gives up the upload and ends the game at the title.
        choose(menu, 2);
        waitForTitle();
    }
}
