/*
 * Runs the save and load menus for an SrpgCanvas game on MIDP LCDUI, with one listener serving two
 * choice lists, the AccountForm screens and a shared TextBox. The byte field mode records which
 * screen is up (1 upload list, 2 download list, 3 password entry, 4 recorded password), and
 * commandAction branches on it, so each show method sets mode before showing its screen. Leaving
 * the menus drops the cached lists and forms, pops the game's state and puts the game canvas back
 * on the display. The text shown by the second upload option is whatever setPassword last stored
 * when that box was built.
 */
package game.savedata;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SaveMenu implements CommandListener{

    SrpgCanvas game; 
    Display display;
   
    /**
     * Must match the screen on display: an OK press is read against this value, so a stale mode
     * would act on the wrong list.
     */
    byte mode;
    
    private List uploadList;
    private AccountForm uploadScreen;
   
    private List downloadList;
    private AccountForm downloadScreen;
   
    /**
     * Shared by modes 3 and 4 with different titles and sizes, so every exit from those modes
     * nulls it and the next mode builds its own.
     */
    TextBox passwordBox;
    
    private final static Command okCommand = new Command("确定",Command.OK,0);
    
    private final static Command cancelCommand = new Command("取消",Command.CANCEL,1);   
    
    /**
     * Appended as a fourth list entry; choosing it gives index 3, which no case in commandAction
     * handles, so OK does nothing.
     */
    private static String hintText = "(#键查看详情)"; 

    private String password;
    
    public SaveMenu(SrpgCanvas game, Display display){
        this.game = game;
        this.display = display;
    }
   
    /**
     * Selecting an entry of an IMPLICIT list fires List.SELECT_COMMAND, whose type is SCREEN and
     * matches neither case, so only the added OK command acts. Cancel is handled only in modes 3
     * and 4, since the lists carry no cancel command.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        switch ( cmd.getCommandType() ){
        case Command.OK:{
            switch ( mode ){
            case 1:{
                switch ( uploadList.getSelectedIndex() ){
                case 0:{
                    // Built lazily with type 0 for upload (1 is used for download) and reused
                    // until clearMenus drops it.
                    if ( uploadScreen == null ){
                        uploadScreen = new AccountForm(game, this, display,
                            (byte) 0);
                    }
                    uploadScreen.showInputForm();
                    display.setCurrent(uploadScreen);
                } break;
                   
                case 1:{
                    showRecordedPassword(password);
                }break;
               
                case 2:{
                    //Quit, "放弃"保存，直接退出游戏
                    clearMenus();
                    game.popState();
                    display.setCurrent(game);
                }break;
                }
            } break;
           
            case 2:{
                switch ( downloadList.getSelectedIndex() ){
                case 0 : {
                    if ( downloadScreen == null ){                            
                        downloadScreen = new AccountForm(game, this, display,
                            (byte) 1);
                    }
                    downloadScreen.showInputForm();
                    display.setCurrent(downloadScreen);                            
                } break;
               
                case 1:{
                    showPasswordEntry();
                }break;
               
                case 2:{
                    //返回
                    clearMenus();
                    game.popState();
                    display.setCurrent(game);
                } break;
                }                            
            } break;
           
            case 3:{
                String enteredPassword = passwordBox.getString();
                // Exactly 80 characters, the box's maximum, are required; a 79-character entry
                // shows the alert, keeps the text and leaves mode at 3.
                if ( enteredPassword.length()!=80 ){
                    display.setCurrent( new Alert("错误","密码长度错误",null,AlertType.ERROR), passwordBox );//显示提示信息不变
                    return;
                }
                else if ( !game.importOldSaveCode(enteredPassword) ){
                    display.setCurrent( new Alert("错误","密码不正确",null,AlertType.ERROR), passwordBox );
                    return;
                }
                else{
                    // clearMenus leaves passwordBox alone, so it is nulled here before leaving.
                    passwordBox = null;
                    clearMenus();
                    game.popState();
                    display.setCurrent(game);
                }
            } break;
           
            // OK on the recorded password means the user has noted it, so the game resumes without
            // uploading.
            case 4:{
                passwordBox = null;
                clearMenus();
                game.popState();
                display.setCurrent(game);
            } break;
            }//switch      
        } break;
           
        case Command.CANCEL:{
            switch ( mode ){
            // Cancel goes back to the menu that opened the box; nulling it keeps the next screen
            // from reusing this box's title and text.
            case 3:{
                passwordBox = null;
                showDownloadMenu();
            } break;
           
            case 4:{
                passwordBox = null;
                showUploadMenu();
            } break;
            }
        } break;
        } //switch
    }
   
    private void showPasswordEntry(){
        mode = 3;
        if ( passwordBox == null ){
            // Size 80 matches the exact length checked in mode 3.
            passwordBox = new TextBox("输入游戏接续密码",
                null, 80, TextField.ANY);
        }
        passwordBox.setCommandListener(this);
        passwordBox.addCommand(okCommand);
        passwordBox.addCommand(cancelCommand);
       
        display.setCurrent(passwordBox);
       
    }
   
    private void showRecordedPassword(String recordedPassword){
        mode = 4;   //取消时转到showUploadMenu()
        if ( passwordBox == null ){
            // Text is fixed when the box is built, so a later setPassword shows only after the box
            // is nulled. The prefix is 9 characters, so recordedPassword must be at most 111 or the
            // constructor throws IllegalArgumentException.
            passwordBox = new TextBox("接续密码", "请记录以下密码：\n" + recordedPassword,
                120, TextField.ANY);
        }
        passwordBox.addCommand(okCommand);
        passwordBox.addCommand(cancelCommand);
       
        passwordBox.setCommandListener(this);
       
        display.setCurrent(passwordBox);
    }
   
    
    /**
     * Resets neither mode nor passwordBox; callers null passwordBox themselves.
     */
    private final void clearMenus(){
        uploadList = null;
        downloadList = null;
        uploadScreen = null;
        downloadScreen = null;
    }
   
    //选择数据上传方式的菜单
    public final void showUploadMenu(){
        mode = 1;
        if ( uploadList == null ){
            String[] options = new String[]{
                "1.上传至网络服务器。",
                "2.手动记录到本地。",
                "3.放弃保存,退出游戏。"
            };
            uploadList = new List("数据上传方式选择：",Choice.IMPLICIT,options,null);
           
            uploadList.append(hintText,null);
        }
       
        // Runs on each show; under MIDP, adding a command that is already present has no effect.
        uploadList.addCommand(okCommand);
        uploadList.setCommandListener(this);
       
        display.setCurrent(uploadList);
    }
   
    public final void showDownloadMenu(){
        mode = 2;
        if ( downloadList == null ){
            String[] options = new String[]{
                "1.从网络服务器下载上传过的数据。(需要正确设置GPRS连接，以及上传时您设置过的手机号和密码。将产生少许GPRS流量费。)",
                "2.从本地读取。(不联入网络，您需要手动输入上作通关时记录的字符串。)",
                "3.返回。(如果1,2均不符，请选此项。)",
            };
            downloadList = new List("数据下载方式选择：",Choice.IMPLICIT,options,null);
           
            downloadList.append(hintText,null);
        }
       
        downloadList.addCommand(okCommand);
        downloadList.setCommandListener(this);
        display.setCurrent(downloadList);
    }
   
    /**
     * Read only when the recorded-password box is built, so a value set after that appears only
     * once the box has been nulled.
     */
    public final void setPassword(String password){
       this.password = password;
    }
}
