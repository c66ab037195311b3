/*
 * Collects a phone number and password, checks them, then uploads the game's encoded save to an
 * HTTP service or downloads one from it on a background thread while a gauge shows progress. The
 * state byte decides what the OK and Back commands do: 1 is entry, 2 is transfer running, 3 is
 * finished and 4 is the overwrite or wrong-credentials prompt. startTransfer starts run() on a new
 * thread. run ends through showResult, showConflict or showError, and showError always sends the
 * form back to entry. The static payload buffer carries the request text and the downloaded data
 * between these steps.
 */
package srpg.save;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener,
      Runnable {
   private static final Command backCommand = new Command("返回", Command.BACK, 1);

   private static final Command okCommand = new Command("确定", Command.OK, 0);

   /**
    * Shared scratch buffer holding, in turn, the check query string, the POST body and the
    * downloaded characters; it is emptied before each use, and every constructor call replaces it.
    */
   public static StringBuffer payload;

   // whether the upload first asks the server if the account already exists
   private static boolean checkFirst;

   /**
    * Volatile because commandAction sets it on the UI thread while the upload and download loops
    * in run read it on the transfer thread.
    */
   private volatile boolean cancelled;

   /**
    * Set only when showResult gets downloaded text; the upload message ignores it.
    */
   private boolean restoreOk;

   private Display display;

   private SaveTransferMenu owner;

   private GameSession dataProvider;

   /**
    * Stays 0 until showInputForm runs, so commands do nothing before then.
    */
   private byte state;

   // 0 = upload, 1 = download
   private byte mode;

   private Gauge progressGauge;

   private String password;

   private TextField passwordField;

   private String phone;

   private TextField phoneField;

   private StringItem noticeItem;

   public AccountForm(GameSession dataProvider, SaveTransferMenu owner, Display display, byte mode) {
      super(mode == 0 ? "联网注册" : "登陆下载");

      progressGauge = new Gauge("完成进度:", false, 100, 0);
      noticeItem = new StringItem("网络连接提示:", "如果弹出使用网络问询框，请选择‘是’同意接入网络，接入方式选择‘移动梦网’。");
      // Eleven numeric characters, matching the exact-length check in validateCredentials; the
      // password field allows up to 12.
      phoneField = new TextField("输入手机号码:", null, 11, TextField.NUMERIC);
      passwordField = new TextField("输入验证密码:(仅限字母和数字)", null, 12, TextField.ANY);
      this.dataProvider = dataProvider;
      this.owner = owner;
      this.display = display;
      this.mode = mode;
      payload = new StringBuffer();
      // No commands are added here; a caller must call showInputForm before the form can be used.
      setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Both commands are removed first so each branch re-adds only those its new screen needs.
      removeCommand(okCommand);
      removeCommand(backCommand);
      if (command == backCommand) {
         if (state == 1) {
            if (mode == 0) {
               owner.showUploadMenu();
            } else if (mode == 1) {
               owner.showDownloadMenu();
            }
         } else if (state == 2) {
            // Back during a transfer only raises the flag; run notices it between chunks or bytes
            // and reports the cancel through showError, which restores the entry screen.
            cancelled = true;
         } else if (state == 4) {
            // Back on the prompt returns to the entry fields without sending anything.
            showInputForm();
         }
      } else if (command == okCommand) {
         if (state == 1) {
            phone = phoneField.getString();
            password = passwordField.getString();
            // 1 means valid; codes 2 to 4 also become the number in the alert title.
            byte result = validateCredentials(phone, password);
            switch (result) {
               case 1:
                  // true makes the upload ask the server first whether the account exists; the
                  // download path never reads this flag.
                  startTransfer(true);
                  break;
               case 2:
                  showError(result, "无效的手机号码，请确认。");
                  break;
               case 3:
                  showError(result, "密码仅限字母和数字组合，不能包含空格。");
                  break;
               case 4:
                  showError(result, "手机号码或者密码不能为空。");
                  break;
            }
         } else if (state == 3) {
            if (mode == 0) {}
            // Once the transfer is finished, OK pops the session's state and hands the display
            // back to it.
            dataProvider.popState();
            display.setCurrent(dataProvider);
         } else if (state == 4) {
            if (mode == 0) {
               // For upload, confirming the overwrite restarts without the existence check, so run
               // goes straight to the POST; for download the prompt means bad credentials, so OK
               // returns to entry.
               startTransfer(false);
            } else {
               showInputForm();
            }
         }
      }
   }

   private final void clearForm() {
      // Deletes from the last index down so the indices still to be deleted stay valid.
      for (int i = size(); --i >= 0;) {
         delete(i);
      }
   }

   private void showResult(String save) {
      state = 3;

      removeCommand(backCommand);
      addCommand(okCommand);

      this.clearForm();
      if (save != null) {
         // Only a download passes text; loadPassword's result chooses between the success and
         // failure messages.
         restoreOk = dataProvider.loadPassword(save);
      }

      String message = mode == 0 ? "谢谢支持，请牢记密码，在下载魔力宝贝续作后可以继续您的冒险历程."
            : restoreOk ? "谢谢支持，属性已经接续，请开始新游戏。"
                  : "属性数据不正确，游戏接续失败。";
      append(new StringItem("传输完毕", message));
   }

   private void showError(int errorCode, String errorMsg) {
      // Title is the fixed prefix followed by the code, so code 899 gives the prefix plus "899".
      StringBuffer errorHeader = new StringBuffer(new StringBuffer().append("错误p")
            .append(errorCode).toString());

      // The alert shows first and this form follows it; showInputForm then resets the form to
      // entry.
      display.setCurrent(new Alert(errorHeader.toString(), errorMsg, null,
            AlertType.ERROR), this);

      showInputForm();
   }

   private void reportResult(String save) {
      showResult(save);
   }

   private void setProgress(int progress) {
      progressGauge.setValue(progress);
   }

   private void showProgress(int progress) {
      progressGauge.setValue(progress);
   }

   private void showConflict() {
      // Back is removed and added again after OK so both commands are present in a known order.
      state = 4;
      removeCommand(backCommand);
      addCommand(okCommand);
      addCommand(backCommand);

      this.clearForm();

      String message = mode == 0 ? "您输入的号码和密码已存在，这将覆盖您的原有数据，要覆盖吗？ "
            : "抱歉，您输入的号码或密码错误，请确认。";
      append(new StringItem("提示信息:", message));
   }

   public final void run() {
      HttpConnection connection = null;
      DataInputStream input = null;
      DataOutputStream output = null;
      try {
         switch (mode) {
            case 0:
               payload.delete(0, payload.length());
               String uploadUrl;

               // Runs only after startTransfer(true); a confirmed overwrite skips this block.
               if (checkFirst) {
                  payload.append("?Id=").append(phone).append("&Pass=")
                        .append(password);

                  uploadUrl = new StringBuffer()
                        .append("http://10.0.0.172/Mambo451/mo_up_check.php")
                        .append(payload).toString();

                  showProgress(10);
                  try {
                     // Waits six seconds before connecting; an interrupt only ends the wait early.
                     Thread.sleep(6000L);
                  } catch (InterruptedException ex) {
                  }

                  // The true argument asks the connection to throw on timeouts, which the
                  // IOException handler below catches.
                  connection = (HttpConnection) Connector.open(uploadUrl,
                        Connector.READ_WRITE, true);

                  showProgress(15);

                  // the request goes through the gateway, which forwards it to this host
                  connection.setRequestProperty("X-Online-Host",
                        "www.save-service.example");
                  connection.setRequestMethod("GET");

                  int responseCode = connection.getResponseCode();
                  showProgress(20);
                  // Any status other than 200 is reported with the HTTP status as the error code.
                  if (responseCode != 200) {
                     showError(responseCode,
                           new StringBuffer().append("没有响应，请稍候再试。")
                                 .append(connection.getResponseMessage())
                                 .toString());
                     return;
                  }

                  input = connection
                        .openDataInputStream();

                  showProgress(25);
                  // The first response byte is a status: 'a' lets the upload continue, 'b' shows
                  // the overwrite prompt, and anything else is error 333.
                  switch ((char) input.read()) {
                     case 'a':
                        break;
                     case 'b':
                        showConflict();
                        return;
                     default:
                        showError(333, "返回信息错误，请重试。");
                        return;
                  }

                  // Closes the check connection before the variables are reused for the upload
                  // connection, which the finally block would otherwise leave open.
                  input.close();

                  connection.close();
               }

               showProgress(30);

               // The encoded save; null stops the upload with code -1.
               String encGame = dataProvider.createPassword();
               showProgress(35);
               if (encGame == null) {
                  showError(-1, "上传数据初始失败，请退出游戏再试。");
                  return;
               }

               payload.delete(0, payload.length());
               // Form body with Id, Pass, Model and Datas fields; validation already limits the
               // phone to digits and the password to letters and digits.
               payload.append("Id=").append(phone).append("&Pass=")
                     .append(password).append("&Model=").append("21/NokiaN73")
                     .append("&Datas=").append(encGame);
               showProgress(40);

               uploadUrl = "http://10.0.0.172/Mambo451/mo_up.php";
               showProgress(45);

               connection = (HttpConnection) Connector.open(uploadUrl,
                     Connector.READ_WRITE, true);

               showProgress(50);

               connection.setRequestProperty("X-Online-Host",
                     "www.save-service.example");
               connection.setRequestMethod("POST");
               connection.setRequestProperty("Content-Type",
                     "application/x-www-form-urlencoded");
               connection.setRequestProperty("Content-Length", String
                     .valueOf(payload.length()));

               byte[] payloadBytes = payload.toString().getBytes();

               output = connection
                     .openDataOutputStream();

               int writeLen = 0;
               int bytesWritten = 0;
               int uploadProgress = 0;
               writeLen = payloadBytes.length;

               // send in 128-byte chunks so the upload can be cancelled and progress shown
               while (!cancelled) {
                  // Sends at most 128 bytes per pass.
                  int remaining = writeLen - bytesWritten;

                  if (remaining > 128) {
                     remaining = 128;
                  }

                  output.write(payloadBytes, bytesWritten, remaining);
                  bytesWritten += remaining;

                  // Maps bytes sent onto 50..100 and updates only on change: for 300 bytes, the
                  // chunks give 71, then 92, then 100.
                  if ((bytesWritten > 0)
                        && (50 + bytesWritten * 50 / writeLen != uploadProgress)) {
                     uploadProgress = 50 + bytesWritten * 50 / writeLen;
                     showProgress(uploadProgress);
                  }

                  // Leaves once everything is written; cancelled is tested before each chunk.
                  if (bytesWritten == writeLen) {
                     break;
                  }
               }

               if (cancelled) {
                  showError(899, "用户取消上传.");
                  return;
               }

               input = connection
                     .openDataInputStream();

               // Reads the status byte after the body: 'a' completes with no save to load, while
               // 'b' and 'c' become errors 900 and 901.
               switch ((char) input.read()) {
                  case 'a':
                     showProgress(100);
                     reportResult(null);
                     return;
                  case 'b':
                     showError(900, "上传时网络中断，请稍后再试.");
                     return;
                  case 'c':
                     showError(901, "上传的数据长度不符，请稍后再试.");
                     return;
                  default:
                     showError(333, "返回信息错误，请重试。");
               }

               return;
            case 1:
               StringBuffer downloadParams = new StringBuffer();
               // Credentials travel as a GET query string.
               downloadParams.append("?Id=").append(phone).append("&Pass=")
                     .append(password);

               String downloadUrl = new StringBuffer().append(
                     "http://10.0.0.172/Mambo451/mo_down.php").append(
                     downloadParams).toString();
               showProgress(10);
               try {
                  Thread.sleep(6000L);
               } catch (InterruptedException ex) {
               }
               connection = (HttpConnection) Connector.open(downloadUrl,
                     Connector.READ, true);

               connection.setRequestProperty("X-Online-Host",
                     "www.save-service.example");
               connection.setRequestMethod("GET");
               int responseCode;
               if ((responseCode = connection.getResponseCode()) != 200) {
                  showError(responseCode, new StringBuffer().append(
                        "没有响应,请稍候再试").append(
                        connection.getResponseMessage()).toString());
                  return;
               }
               // 726 stands for an unknown length; otherwise the status byte is not counted
               int contentLength = (int) connection
                     .getLength();
               if (contentLength == -1) {
                  contentLength = 726;
               } else {
                  // For example, a reported length of 501 means 500 data bytes are expected.
                  contentLength--;
               }
               payload.delete(0, payload.length());

               input = connection
                     .openDataInputStream();

               // Status byte: 'b' shows the prompt, whose download text says the phone or password
               // is wrong.
               switch ((char) input.read()) {
                  case 'a':
                     break;
                  case 'b':
                     showConflict();
                     return;
                  default:
                     showError(333, "信息返回错误，请重试。");
                     return;
               }

               int lastProgress = 0;
               int bytesRead = 0;
               int lastByte = 0;
               // Stops at end of stream, at a zero byte or on cancel; each byte is appended as one
               // char.
               while (!cancelled && (lastByte = input.read()) > 0) {
                  payload.append((char) lastByte);

                  bytesRead++;
                  if (contentLength > 0) {
                     // For example, 250 bytes read of 500 gives 50.
                     int curProgress = bytesRead * 100 / contentLength;
                     if (curProgress != lastProgress) {
                        lastProgress = curProgress;
                        showProgress(lastProgress);
                     }
                  }

               }

               if (!cancelled) {
                  // A known length must match exactly: expecting 500 but reading 499 gives error
                  // 102.
                  if ((contentLength != 726) && (bytesRead != contentLength)) {
                     showError(102, new StringBuffer().append("数据长度不符1")
                           .append(bytesRead).append("|").append(contentLength)
                           .toString());
                     return;
                  }
                  if ((contentLength == 726) && (lastByte > 0)) {
                     showError(103, new StringBuffer().append("数据长度不符2")
                           .append(bytesRead).append("|").append(lastByte)
                           .toString());
                     return;
                  }
               }
               if (cancelled) {
                  showError(601, "用户取消下载.");
                  return;
               }

               // The collected text goes to showResult, which tries to load it.
               reportResult(payload.toString());
               return;
         }
      } catch (SecurityException se) {
         showError(1020, "网络连结被取消. ");
      } catch (ConnectionNotFoundException cnfe) {
         showError(1000, new StringBuffer().append("网络传输中断,请稍后再试: ").append(
               cnfe.getMessage()).toString());
      } catch (IOException ioe) {
         showError(1010, new StringBuffer().append(
               "网络连接无法取得,请确认设置正确再试： ").append(ioe.getMessage())
               .toString());
      } finally {
         // Closes whatever the current references still hold, whichever path ended the transfer.
         if (input != null) {
            try {
               input.close();
            } catch (IOException ex) {
            }
         }
         if (connection != null) {
            try {
               connection.close();
            } catch (IOException ex) {
            }
         }
         if (output != null) {
            try {
               output.close();
            } catch (IOException ex) {
            }
         }
      }
   }

   private void startTransfer(boolean checkFirst) {
      // Stored statically because run reads it on the new thread.
      AccountForm.checkFirst = checkFirst;
      state = 2;
      // During a transfer only Back is shown, and it acts as cancel.
      addCommand(backCommand);

      // Cleared before the thread starts so a cancel from an earlier transfer does not stop this
      // one.
      cancelled = false;
      clearForm();
      append(noticeItem);
      append(progressGauge);
      setProgress(0);
      // Each transfer gets a new thread, which ends once run reports its outcome.
      new Thread(this).start();
   }

   public final void showInputForm() {
      state = 1;
      addCommand(okCommand);
      addCommand(backCommand);
      clearForm();

      append(phoneField);
      append(passwordField);
   }

   private static byte validateCredentials(String phone, String password) {
      // Checks run in this order: empty fields give 4, a phone that is not 11 characters gives 2,
      // and a password character outside 0-9, a-z and A-Z gives 3. A 10-digit phone with "abc"
      // returns 2, and a valid phone with "ab c" returns 3 at the space.
      if ((phone.length() == 0) || (password.length() == 0)) {
         return 4;
      }

      if (phone.length() != 11) {
         return 2;
      }

      for (int i = 0; i < password.length(); i++) {
         char c;
         if (((c = password.charAt(i)) >= '0') && (c <= '9'))
            continue;
         if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')))
            continue;
         return 3;
      }

      return 1;
   }

}
