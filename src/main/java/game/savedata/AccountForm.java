/*
 * Collects a phone number and password and then uploads or downloads the game's save code over
 * HTTP on a background thread. commandAction acts on the current state: in INPUT it validates the
 * fields and calls startTransfer, which starts run(). run reports back through showResult,
 * showConflict or showError, and each of these rebuilds the form and sets the next state. The
 * static payload buffer holds each request and the downloaded text. The volatile cancelled flag is
 * set by Back during a transfer and polled by the worker thread.
 */
package game.savedata;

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

public final class AccountForm extends Form implements CommandListener, Runnable {
	private static final byte UPLOAD = 0;
	private static final byte DOWNLOAD = 1;
	private static final byte TRANSFERRING = 2;
	/**
	 * INPUT has the same value as DOWNLOAD, but it is compared only against state, never against
	 * mode.
	 */
	private static final byte INPUT = 1;
	private static final byte FINISH = 3;
	private static final byte OVERRIDE = 4;
	private static final String REMOTE_HOST = "http://www.games.example";
	//处理网络发送和接收得到的数据
	public static StringBuffer payload;
	/**
	 * Static flag set by startTransfer. When true, an upload sends a GET account check before the
	 * POST; when false, after the user agrees to overwrite, the POST is sent directly.
	 */
	private static boolean checkFirst;
	private static final Command backCommand = new Command("返回", Command.BACK, 1);
	private static final StringItem networkTip = new StringItem("网络连接提示:", "如果弹出网络接入问询框，请选择'是'。接入点选择你确认有效的一个．");
	private static final Command okCommand = new Command("确定", Command.OK, 0);
	private Gauge progressGauge = new Gauge("完成进度:", false,  100, 0);
	private TextField phoneField = new TextField("输入手机号码:", null, 11, TextField.NUMERIC);
	private TextField passwordField = new TextField("输入验证密码:", null, 12, TextField.ANY);
	private Display display;
	private SrpgCanvas engine;
	private SaveMenu saveMenu;
	private byte mode;
	private byte state;
	/**
	 * Volatile because the UI thread writes it from commandAction and the transfer thread reads it
	 * between steps.
	 */
	private volatile boolean cancelled;
	private String password;
	private String phone;
	private boolean restoreOk;

	public AccountForm(SrpgCanvas engine, SaveMenu saveMenu, Display display, byte mode) {		
		// Any mode other than UPLOAD gets the download title. The form starts empty until
		// showInputForm is called.
		super(mode == UPLOAD? "联网注册" : "登陆下载");
		this.engine = engine;
		this.saveMenu = saveMenu;
		this.display = display;
		this.mode	  = mode;
		payload = new StringBuffer();
		setCommandListener(this);
	}

	/**
	 * Both commands are removed first, so each branch that builds a new screen adds only the
	 * commands that screen needs.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		removeCommand(okCommand);
		removeCommand(backCommand);
		
		if(cmd == backCommand){
			if(state == INPUT){			
				if (this.mode == UPLOAD) {
					saveMenu.showUploadMenu();
				} else if (this.mode == DOWNLOAD) {
					saveMenu.showDownloadMenu();
				}// end if
			}else if(state == TRANSFERRING){
				// Only raises the flag. The worker sees it at its next check and calls showError,
				// which shows the input form again.
				cancelled = true;
			}else if(state == OVERRIDE){
				showInputForm();
			}
		}
		else if(cmd == okCommand){
			if(state == INPUT){
				phone = phoneField.getString();
				password = passwordField.getString();
				// Result codes are 1 for valid, 2 for a wrong phone length, 3 for a bad password
				// character and 4 for an empty field. The code also goes into the alert title.
				final byte status = validateInput(phone, password);
				switch(status){
					case 1:
						// The true argument asks for the account check before uploading; a
						// download never reads checkFirst.
						startTransfer(true);
						break;
					case 2:
						showError(status, "无效的手机号码，请确认。");
						break;
					case 3:
						showError(status, "抱歉，密码仅限字母和数字组合。");
						break;
					case 4:
						showError(status, "手机号码或者密码不能为空。");
						break;
				}
			}else if(state == FINISH){
				if (mode==UPLOAD) {
				}
				engine.popState();
				display.setCurrent(engine);
			}else if(state == OVERRIDE){
				if (mode==UPLOAD) {
					// The user accepted overwriting an existing account, so the upload runs again
					// without the check. For a download, the conflict screen means bad
					// credentials, so OK returns to input.
					startTransfer(false);
				} else{
					showInputForm();
				}
			}
		}
	}

	private final void clearForm(){
		// Deletes from the last index down so the remaining indexes stay valid while items are
		// removed.
		for(int i=size()-1; i>=0; i--)
			delete(i);
	}
	
	private void showResult(String saveCode) {
		state = FINISH;
		this.removeCommand(backCommand);
		this.addCommand(okCommand);
		clearForm();
		// Only a download passes a code here; an upload passes null, so restoreOk is not changed.
		if (saveCode != null) 
			restoreOk = engine.importSaveCode(saveCode);// 导入
		final String info = mode == UPLOAD 
                          ? "谢谢支持，请牢记密码，在下载魔力宝贝续作后可以继续您的冒险历程."  
                          : (restoreOk?""
                          + "谢谢支持，属性已经接续，请开始新游戏。"
                          : "属性数据不正确，游戏接续失败。");
		append(new StringItem("传输完毕", info));
	}

	private void showError(int code, final String msg) {
		// The title is the prefix followed by the code; for example, code 3 gives "错误p3".
		final StringBuffer buffer = new StringBuffer("错误p");
		buffer.append(code);
		// The two-argument setCurrent shows the alert and then returns to this form, which
		// showInputForm has already reset to the input fields.
		display.setCurrent(new Alert(buffer.toString(), msg, null, AlertType.ERROR), this);
		showInputForm();
	}

	private void completeSync(final String saveCode) {
		showResult(saveCode);
	}
	
	private void setProgress(final int percent){
		progressGauge.setValue(percent);
	}

	private void updateProgress(final int percent) {
		progressGauge.setValue(percent);
	}

	/**
	 * Reached from run() when the server's status byte is 'b'. The OK branch in commandAction then
	 * uploads or returns to input, depending on mode.
	 */
	private void showConflict() {
		state = OVERRIDE;
		this.removeCommand(backCommand);
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		clearForm();
		final String resultInfo = mode == UPLOAD 
	    	                 ? "您输入的号码和密码已存在，这将覆盖您的原有数据，要覆盖吗？ "  
	        	             : "抱歉，您输入的号码或密码错误，请确认。";
		append(new StringItem("提示信息:", resultInfo));
	}

	/**
	 * The empty check comes before the length check, so an empty phone returns 4, not 2. The
	 * password may hold only ASCII digits (48–57), lowercase letters (97–122) or uppercase letters
	 * (65–90); for example, "ab_1" fails at '_' and returns 3.
	 */
	private static final byte validateInput(String phoneNumber, String password){
		if( phoneNumber.length() == 0 || password.length() == 0){
			return 4;
		}
		if( phoneNumber.length() != 11){
			return 2;
		}
		for (int i = 0; i < password.length(); i++) {
			final char ch = password.charAt(i);
			if( !(ch >= 48 && ch <= 57)
					&& !(ch >= 97 && ch <= 122) 
					&& !(ch >= 65 && ch <= 90)) {
				return 3;
			}
		}
		return 1;
	}

	public final void run() {
		HttpConnection connection = null;
		DataInputStream input = null;
		DataOutputStream output = null;
		int responseCode = HttpConnection.HTTP_OK;
		try {
			switch(this.mode){
				case UPLOAD:
					payload.delete(0, payload.length());
					updateProgress(5);
					// The check request carries Id and Pass as a query string on a GET.
					if( checkFirst ){
						payload.append("?Id=").append(phone);
						payload.append("&Pass=").append(password);					
						final String getCheckUrl = REMOTE_HOST
                                                 + "/Mambo451/mo_up_check.php"
                                                 + payload;
						updateProgress(10);
						connection = (HttpConnection) Connector.open(getCheckUrl, Connector.READ_WRITE, true);
						updateProgress(15);
						connection.setRequestProperty("X-Online-Host", "www.games.example");
						connection.setRequestMethod(HttpConnection.GET);
						responseCode = connection.getResponseCode();
						updateProgress(20);
						if( responseCode != HttpConnection.HTTP_OK ){
							showError(responseCode, "can't get response " + connection.getResponseMessage());
							return;
						}
						input = connection.openDataInputStream();
						updateProgress(25);
						// The first response byte is a status: 'a' (97) continues to the upload,
						// 'b' (98) means the account exists and shows the overwrite prompt, and
						// anything else gives error 333.
						final char checkStatus = (char) input.read(); 
						if(  checkStatus == 97 ){
							// 'a': 号码未注册，继续上传
						}else if( checkStatus == 98 ){
							showConflict();
							return;
						}else{
							showError(333, "返回信息错误，请重试。");
							return;
						}
						// The check connection is closed here because the variables are reused for
						// the POST, and finally closes only the last ones.
						input.close();
						connection.close();
					}
					
					updateProgress(25);
					
					// A null export aborts with code -1 before any POST is made.
					final String textualAttributes = engine.exportSaveCode();
					if( textualAttributes == null ){
						showError(-1, "上传数据初始失败，请退出游戏再试。");
						return;
					}
					payload.delete(0, payload.length());
					payload.append("Id=").append(phone);
					payload.append("&Pass=").append(password);
					payload.append("&Model=").append("1/N7610");
					payload.append("&Datas=").append(textualAttributes);
					updateProgress(30);
					final String postUrl = REMOTE_HOST + "/Mambo451/mo_up.php";
					// Cancellation is checked once before opening the POST connection and again
					// after the write loop.
					if(cancelled){
						showError(899, "用户取消上传.");
						return;
					}
					updateProgress(40);
					connection = (HttpConnection) Connector.open(postUrl, Connector.READ_WRITE, true);
					updateProgress(45);
					connection.setRequestProperty("X-Online-Host", "www.games.example");
					connection.setRequestMethod(HttpConnection.POST);
					
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("Content-Length", String.valueOf(payload.length()));
					updateProgress(50);
					
					final byte[] data = payload.toString().getBytes();
					
					int bytesWritten = 0, progress=0, oldProgress= 0;
					int total = data.length;
					output = connection.openDataOutputStream();
					// The body is written in chunks of at most 128 bytes, and progress is mapped
					// onto 50–100. For a 300-byte body, the gauge goes to 71 after 128 bytes, 92
					// after 256 bytes and 100 at the end; it is updated only when the value
					// changes.
					while(!cancelled && bytesWritten != total ){					
						int chunkLength = total - bytesWritten;
						if(chunkLength > 128){
							chunkLength = 128;
						}
						output.write(data, bytesWritten, chunkLength);
						bytesWritten = bytesWritten + chunkLength;
						if (bytesWritten>0) {
							if ((progress = 50 + 50 * bytesWritten / total) != oldProgress) {
								oldProgress = progress;
								updateProgress(oldProgress);
							}// end if
						}// end if
					}
					if(cancelled){
						showError(899, "用户取消上传.");
						return;
					}

					input = connection.openDataInputStream();
					// The reply byte 'a' means success and leads to the finish screen; 'b' gives
					// error 900, 'c' gives 901, and any other value gives 333.
					final byte uploadStatus = (byte) input.read();
					if( uploadStatus == 97){
						updateProgress(100);
						completeSync(null);
					}else if( uploadStatus == 98 ){
						showError(900, "上传时网络中断，请稍后再试.");
					}else if( uploadStatus == 99 ){
						showError(901, "上传的数据长度不符，请稍后再试.");
					}else{
						showError(333, "返回信息错误，请重试。");
					}
					break;
				case DOWNLOAD:
					int expectedLength, bytesRead=0, lastDownloadProgress= 0, lastByte=0;
					final StringBuffer buffer = new StringBuffer();
					buffer.append("?Id=").append(phone);
					buffer.append("&Pass=").append(password);
					final String downloadUrl = REMOTE_HOST
					                    + "/Mambo451/mo_down.php"
					                    + buffer;
					connection = (HttpConnection) Connector.open(downloadUrl, Connector.READ, true);
					connection.setRequestProperty("X-Online-Host", "www.games.example");
					connection.setRequestMethod(HttpConnection.GET);
					
					responseCode = connection.getResponseCode();
					if( responseCode != HttpConnection.HTTP_OK ){
						showError(responseCode, "can't get response" + connection.getResponseMessage());
						return;
					}
					// getLength returns -1 when the length is unknown. In that case 726 is used as
					// the progress divisor, and it also marks that the exact-length check below is
					// skipped.
					expectedLength = (int) connection.getLength();
					if( expectedLength == -1){
						expectedLength = 725+1;
					} else {
						// 首字节是状态标志，不计入数据长度
						expectedLength--;
					}
					payload.delete(0, payload.length());
					input = connection.openDataInputStream();
					final char downloadStatus = (char) input.read();
					if( downloadStatus == 'b' ){
						showConflict();
						return;
					}
					if( downloadStatus != 'a' ){
						showError(333, "信息返回错误，请重试。");
						return;						
					}
					// Reading stops at end of stream (-1), at a zero byte, or on cancel. Each byte
					// is appended as one char. For example, with 200 expected bytes, the gauge
					// shows 25 after 50 bytes.
					while (!cancelled && (lastByte = input.read()) > 0 ) {
						bytesRead++;
						payload.append((char)lastByte);
						if (expectedLength>0 && (progress= bytesRead*100/expectedLength) != lastDownloadProgress) {
							lastDownloadProgress = progress;
							updateProgress(lastDownloadProgress);
						}
					}

					if(cancelled){
						showError(601, "用户取消下载.");
						return;						
					}else{
						// With a known length, the count of bytes read must equal it or error 102
						// is raised. With the fallback length, error 103 is raised if the last
						// byte read is positive.
						if( !(expectedLength == 725+1 || bytesRead == expectedLength) ){
							showError(102, "Content-Length does not match1." + bytesRead + "|" + expectedLength);
							return;	
						}else if(expectedLength == 725+1 && lastByte > 0){
							showError(103, "Content-Length does not match2." + bytesRead + "|" + lastByte);
							return;	
						}
					}
					// completeSync passes the text to showResult, which imports it and sets
					// restoreOk for the message.
					completeSync(payload.toString());
					break;
			}
		} catch (final SecurityException ex) {
			showError(1020, "网络连结被取消. ");
		} catch (final ConnectionNotFoundException ex) {
			showError(1000, "抱歉,网络传输中断,请稍后再试: " + ex.getMessage());
		} catch (final IOException ex) {
			showError(1010, "网络连接无法取得,请确认设置正确再试： " + ex.getMessage());
		} finally{
			// Runs after early returns too. Each stream is closed on its own, and failures while
			// closing are ignored.
			if (input != null) {
				try {
					input.close();
				} catch (final IOException ignore) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (final IOException ignore) {
				}				
			}
			if (output != null) {
				try {
					output.close();
				} catch (final IOException ignore) {
				}
			}
		}
	}

	/**
	 * State, commands and the cleared cancelled flag are all set before the thread starts, so
	 * run() and a Back press see the transfer state. Back now acts as cancel; OK stays removed.
	 */
	private void startTransfer(boolean checkAccountFirst) {
		checkFirst = checkAccountFirst;
		state = TRANSFERRING;
		this.addCommand(backCommand);
		clearForm();		
		append(networkTip);
		append(progressGauge);
		setProgress(0);
		cancelled = false;
		new Thread(this).start();
	}


	/**
	 * Also used by showError and by Back on the conflict screen. The same TextField objects are
	 * re-added, so earlier input is kept.
	 */
	public final void showInputForm() {
		state = INPUT;
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		clearForm();
		append(phoneField);
		append(passwordField);
	}
	
}
