/*
 * Runs the screens for moving saved progress in or out: an upload menu and a download menu, each
 * offering an account form, a typed password, or leaving. Every screen built here uses this object
 * as its command listener. The mode byte records which screen is up, and commandAction branches on
 * it together with the command type. A correct 80-character password goes to the game session's
 * loadShortPassword. Leaving the flow pops the game state and shows the game again.
 */
package srpg.save;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class SaveTransferMenu implements CommandListener {

    /**
     * passwordBox serves both password entry (mode 3) and password display (mode 4); each
     * successful OK or CANCEL that leaves those modes sets it back to null.
     */
    GameSession game;
    Display display;
    TextBox passwordBox;

    /**
     * Only the command types matter to commandAction; the labels are just what the user sees.
     */
    private static final Command okCommand = new Command("确定", Command.OK, 0);
    private static final Command cancelCommand = new Command("取消", Command.CANCEL, 1);

    /**
     * Drops the cached lists and forms so the next show call rebuilds them; passwordBox and mode
     * are left as they are.
     */
    private final void resetMenus() {
        uploadMenu = null;
        downloadMenu = null;
        uploadScreen = null;
        downloadScreen = null;
    }

    private List uploadMenu;
    private List downloadMenu;
    private AccountForm uploadScreen;
    private AccountForm downloadScreen;
    /**
     * Each show method sets this before switching the display; while it is still 0, commandAction
     * does nothing.
     */
    byte mode;          // 0空，1上传菜单，2下载菜单，3下载密码，4上传密码.
    /**
     * Text shown in the upload password box; it is set through setPassword.
     */
    private String password;

    public SaveTransferMenu(GameSession game, Display display) {
        this.game = game;
        this.display = display;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            if (mode == 3) {
                String enteredPassword = passwordBox.getString();
                // A restore password is only accepted at exactly 80 characters, which is also the
                // entry box's maximum size. Shorter input is rejected here, before
                // loadShortPassword is called.
                if (enteredPassword.length() != 80) {
                    // The alert returns to the same box and mode stays 3, so the user can correct
                    // the entry and press OK again.
                    display.setCurrent(new Alert("错误", "密码长度错误", null, AlertType.ERROR), passwordBox);
                    return;
                }
                if (!game.loadShortPassword(enteredPassword)) {
                    display.setCurrent(new Alert("错误", "密码不正确", null, AlertType.ERROR), passwordBox);
                    return;
                }
                passwordBox = null;
                resetMenus();
                this.game.popState();
                display.setCurrent(this.game);
                return;
            } else if (mode == 4) {
                // Showing the password needs no check, so OK simply leaves the flow.
                passwordBox = null;
                resetMenus();
                this.game.popState();
                display.setCurrent(this.game);
                return;
            }
            if (mode == 1) {
                // The indices follow the item order in showUploadMenu: 0 is the server form, 1 is
                // the manual password, and 2 leaves.
                switch (uploadMenu.getSelectedIndex()) {
                    case 0:
                        if (uploadScreen == null) {
                            // The form is built once and then reused; the byte argument is 0 here
                            // and 1 in the download branch.
                            uploadScreen = new AccountForm(this.game, this, display, (byte) 0);
                        }
                        uploadScreen.showInputForm();
                        display.setCurrent(uploadScreen);
                        break;
                    case 1:
                        showPasswordSave(password);
                        break;
                    case 2:
                        resetMenus();
                        this.game.popState();
                        display.setCurrent(this.game);
                        break;
                }
            } else {
                // Only mode 2 is left, so OK in mode 0 is ignored.
                if (mode != 2) {
                    return;
                }

                switch (downloadMenu.getSelectedIndex()) {
                    case 0:
                        if (downloadScreen == null) {
                            downloadScreen = new AccountForm(this.game, this, display, (byte) 1);
                        }
                        downloadScreen.showInputForm();
                        display.setCurrent(downloadScreen);
                        break;
                    case 1:
                        showPasswordEntry();
                        break;
                    case 2:
                        resetMenus();
                        this.game.popState();
                        display.setCurrent(this.game);
                        break;
                }
            }
        } else {
            // The menus only get the OK command, so CANCEL acts only in the two password modes. It
            // returns to the menu that opened the box.
            if (command.getCommandType() == Command.CANCEL) {
                if (mode == 3) {
                    passwordBox = null;
                    showDownloadMenu();
                } else if (mode == 4) {
                    passwordBox = null;
                    showUploadMenu();
                }
            }
        }
    }

    private void showPasswordEntry() {      // 下载密码输入
        mode = 3;

        // A box still held is reused; the maximum size of 80 matches the length that commandAction
        // requires.
        if (passwordBox == null) {
	    this.passwordBox =
		    new TextBox("输入游戏接续密码",
				null, 80, 0);
	}
        // Adding a command that is already present has no effect in LCDUI, so calling this again
        // does not duplicate the buttons.
        this.passwordBox.setCommandListener(this);
        this.passwordBox.addCommand(okCommand);
        this.passwordBox.addCommand(cancelCommand);
        this.display.setCurrent(this.passwordBox);
    }

    private void showPasswordSave(String password) {    // 上传密码显示
        mode = 4;

        // The text is only set when the box is built. A later setPassword has no effect on a box
        // already held, and if the text is longer than 120 characters the TextBox constructor
        // throws.
        if (passwordBox == null) {
	    this.passwordBox =
		    new TextBox("保存游戏接续密码",
			    	"请记录以下密码：\n" + password, 120, 0);
	}
        this.passwordBox.addCommand(okCommand);
        this.passwordBox.addCommand(cancelCommand);
        this.passwordBox.setCommandListener(this);
        this.display.setCurrent(this.passwordBox);
    }

    public final void showUploadMenu() {
        mode = 1;
        if (uploadMenu == null) {
            // Selecting an item in an IMPLICIT list fires List.SELECT_COMMAND, whose type is not
            // OK, so only the OK command acts on the highlighted item.
            uploadMenu = new List("数据上传方式选择：", List.IMPLICIT,
                    new String[]{"1.上传至网络服务器。",
                    "2.手动记录到本地。",
                    "3.取消操作,退出游戏。"}, null);
        }
        uploadMenu.addCommand(okCommand);
        uploadMenu.setCommandListener(this);
        display.setCurrent(uploadMenu);
    }

    public final void showDownloadMenu() {
        mode = 2;
        if (downloadMenu == null) {
            downloadMenu = new List("数据下载方式选择：", List.IMPLICIT,
                    new String[]{"1.从服务器下载上传过的数据."
                    + "(需要输入您在《魔力宝贝》前作终结时上传的手机号和密码,需要联入网络.)",
                    "2.从本地读取,(需要输入前作终结时手动记录的字符串.)",
                    "3.返回.(如果1,2均不符.请选此项.)"}, null);
        }
        downloadMenu.addCommand(okCommand);
        downloadMenu.setCommandListener(this);
        display.setCurrent(downloadMenu);
    }

    /**
     * Must run before the first showPasswordSave for the text to appear in the box.
     */
    public final void setPassword(String newPassword) {
        this.password = newPassword;
    }
}
