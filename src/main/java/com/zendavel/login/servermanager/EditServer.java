/*
 * An Android screen for adding or editing one saved server connection. Callers first seed the
 * static fields through setServerInformation or setModifyServerInformation, then start the
 * activity. onCreate reads the "serverID" extra to choose one of three modes: a blank new entry,
 * an entry for a discovered UPNP server, or editing an existing entry. The Done button runs
 * getServerEditText, which validates the form, copies the values into instance fields and starts
 * settingTask. settingTask hands the values as a map to CvalueToDbForEditServer, then returns a
 * result code and finishes. Deleting asks for confirmation and then removes the entry found by its
 * original name, host and user.
 */
package com.zendavel.login.servermanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.login.common.LogFlag;
import com.zendavel.login.interfaces.CvalueToDbForEditServer;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForEditServer;
import com.zendavel.login.vo.Server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EditServer extends CommonActivity{

/**
 * Text flags stored for the SSL, remember-password and loginRefresh values; every other value is
 * read as off.
 */
private final static String requestON = "1";
private final static String requestOFF = "0";

/**
 * These are static, so they outlive any one activity instance. They must be set by
 * setServerInformation before the UPNP mode is launched, or the form shows whatever the last call
 * left.
 */
private static String upnpServerName = "";
private static String upnpServerHost = "";

/**
 * Values of the entry being edited. onCreate fills the form from them, settingTask sends name,
 * host and user as the entry's original identity, and the delete dialog uses them to find the row
 * to remove.
 */
private static String oriServerName = "";
private static String oriServerHost = "";
private static String oriUsername = "";
private static String oriPort = "";
private static String oriUseSSL = "";
private static String oriRememberPwd = "";

/**
 * setModifyServerInformation replaces this reference with the Server's own map rather than filling
 * this one.
 */
private static HashMap<String, String> oriLocalIP = new HashMap<String, String>();
private static String oriDDNS = "";
private static String oriMycloudNas = "";
private static String oriExternalIP = "";

private static String oriServerModelName = "";

private CvalueToDbForEditServer mCvalueToDbForEditServer;

/**
 * Ports that portChange writes into the port field when the SSL box is checked or unchecked.
 */
private String SSLON = "443";
private String SSLOFF = "8080";
private String WEBDAV_SSLON = "8081";
private String WEBDAV_SSLOFF = "80";

/**
 * Records only the name and host of a discovered server for the UPNP mode of onCreate.
 */
public static void setServerInformation(Server server)
{
	upnpServerName = server.getName();
	upnpServerHost = server.getHost();
}

/**
 * Must be called before the activity is started in edit mode, because onCreate reads these statics
 * to prefill the form.
 */
public static void setModifyServerInformation(Server server)
{
	oriServerName = server.getName();
	oriServerHost = server.getHost();
	oriUsername = server.getUsername();
	oriPort = server.getPortKeyInByUser();
	oriUseSSL = server.getSSL();
	oriRememberPwd = server.getDoRememberPassword();
	oriLocalIP = server.getLocalIP();
	oriDDNS = server.getDDNS();
	oriMycloudNas = server.getMycloudnas();
	oriExternalIP = server.getExternalIP();
	oriServerModelName = server.getModelName();
}

Context currentContext = null;

EditText serverNameEditText = null;
EditText serverHostEditText = null;
EditText userNameEditText = null;
EditText userPasswordEditText = null;
LinearLayout domainLinearLayout = null;
TextView serverLocalEditText = null;
TextView serverMycloudEditText = null;
TextView serverDDNSEditText = null;
TextView serverExternalEditText = null;
CheckBox rememberPasswordBox = null;
EditText editPort = null;
CheckBox useSSLBox = null;
Button btnDone = null;
Button btnDeleteServer = null;
ToggleButton btnPwdShow = null;

public ProgressDialog loginDialog =null;

/**
 * Host shown when the edit form was loaded. getServerEditText compares the current host against
 * it. In both add modes it stays "", and validation requires a non-empty host, so a saved new
 * entry always counts as a changed host.
 */
private String serverHostOrig = "";
private Server mServer = new Server();
/**
 * Set in onCreate from the mode, then overwritten by the database layer's answer in
 * doInBackground; onPostExecute uses it to pick the result code.
 */
private boolean mAddServer = false;

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.qnap_login_server_info);
    
    m_settings = (GlobalSettingsApplication) getApplication();
    
    mCvalueToDbForEditServer = new CvalueToDbForEditServer();
  	// The writer must be registered before the insert and delete calls below, which go through
  	// this object.
  	mCvalueToDbForEditServer.register(new WriteToDBMachineForEditServer(this, m_settings));
  	
    //init UI
  	serverNameEditText = (EditText)findViewById(R.id.server_name_edit);
  	serverHostEditText = (EditText)findViewById(R.id.server_host_edit);
  	userNameEditText = (EditText)findViewById(R.id.user_name_edit);
  	userPasswordEditText = (EditText)findViewById(R.id.user_password_edit);
  	btnPwdShow = (ToggleButton)findViewById(R.id.btn_pwd_show);
  	// The show-password toggle starts enabled and unchecked, so the password text is masked.
  	btnPwdShow.setEnabled(true);
  	btnPwdShow.setChecked(false);
  	btnPwdShow.setOnCheckedChangeListener(showPwdCheckedChangeListener);
  	rememberPasswordBox = (CheckBox)findViewById(R.id.remember_password_checkbox);
  	editPort = (EditText)findViewById(R.id.port_edit);
  	useSSLBox = (CheckBox)findViewById(R.id.safe_connection_checkbox);

	useSSLBox.setOnCheckedChangeListener(portChange);
  	domainLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_domain);
  	domainLinearLayout.setVisibility(View.GONE);
  	serverLocalEditText = (TextView)findViewById(R.id.localEdit);
  	serverMycloudEditText = (TextView)findViewById(R.id.mycloudEdit);
  	serverDDNSEditText = (TextView)findViewById(R.id.ddnsEdit);
  	serverExternalEditText = (TextView)findViewById(R.id.externalEdit);
  	serverLocalEditText.setSelected(true);
  	serverMycloudEditText.setSelected(true);
  	serverDDNSEditText.setSelected(true);

    currentContext = this;
    //title btn
    findViewById(R.id.backButton).setOnClickListener(backEvent);

    //btnDeleteServer
   	btnDeleteServer = (Button)findViewById(R.id.button_DeleteServer);
   	// buttonOnTouch returns false, so the click listener set next still receives the tap.
   	btnDeleteServer.setOnTouchListener(buttonOnTouch);
    btnDeleteServer.setOnClickListener(deleteEvent);
  	btnDeleteServer.setLongClickable(false);
   	//btnDone
    btnDone = (Button)findViewById(R.id.doneButton);
    btnDone.setOnTouchListener(buttonOnTouch);
    
    // Defaults for a new entry, set before the mode branches. These are port 8080 with SSL off,
    // and remember password on. The edit and UPNP branches may overwrite them.
    editPort.setText(SSLOFF);
   	rememberPasswordBox.setChecked(true);

   	Intent intent = getIntent();
   	Bundle bundle =intent.getExtras();
   	
    // String.valueOf turns a missing extra into the text "null", not "". A missing serverID is
    // therefore treated as edit mode, and only an explicit "" selects the blank add mode.
    String serverID = String.valueOf(bundle.getString("serverID"));
    String password = String.valueOf(bundle.getString("password"));
    
   	if(!serverID.equals(""))
   	{
   		if(!serverID.equals("UPNP"))
   		{
   			mAddServer = false;
   			btnDone.setOnClickListener(doAddEvent);

   			serverNameEditText.setText(oriServerName);
   	   		serverHostEditText.setText(oriServerHost);
   	   		serverHostOrig = oriServerHost;
   	   		userNameEditText.setText(oriUsername);
   	   		userPasswordEditText.setText(password);
   	   		// The show toggle is disabled while the stored password is prefilled.
   	   		// pwdEditTextWatcher or pwdEditTextKeyListener enables it again on the first edit.
   	   		btnPwdShow.setEnabled(false);
   	   		// Checking the box fires portChange, which sets the port to 443. The port must
   	   		// therefore be restored from oriPort after this, as editPort.setText(oriPort) below does.
   	   		if(oriUseSSL.equals(requestON))
   	   		{
   	   			useSSLBox.setChecked(true);
   	   		}
   	   		
   	   		// When the entry did not keep its password, the field is emptied even if one was
   	   		// passed in the extras.
   	   		if(oriRememberPwd.equals(requestOFF))
   	   		{
   	   			rememberPasswordBox.setChecked(false);
   	   			userPasswordEditText.setText("");
   	   		}

	   		editPort.setText(oriPort);
	   		
	   		if (oriLocalIP.size() != 0 || oriMycloudNas.length() != 0 || oriDDNS.length() != 0 || oriExternalIP.length() != 0 ) {
	   			domainLinearLayout.setVisibility(View.VISIBLE);
	    		String localIPs = "";
	    		for (Map.Entry<String, String> entry : oriLocalIP.entrySet()) {
	    			if (!entry.getValue().isEmpty()) {
	    				localIPs += entry.getValue() + ",";
	    			}
	    		}
	    		serverLocalEditText.setText(localIPs);
	    		
	    		serverMycloudEditText.setText(oriMycloudNas);
	    		serverDDNSEditText.setText(oriDDNS);
	    		serverExternalEditText.setText(oriExternalIP);
    		} else domainLinearLayout.setVisibility(View.GONE);
	   		
	   		btnDeleteServer.setVisibility(View.VISIBLE);
   		}else{
   			mAddServer = true;
   			btnDone.setOnClickListener(doAddEvent);
   			
   			// UPNP mode: a new entry prefilled with the discovered name and host, user "admin",
   			// and SSL off.
   			serverNameEditText.setText(upnpServerName);
   	   		serverHostEditText.setText(upnpServerHost);
   	   		userNameEditText.setText("admin");
   	   		rememberPasswordBox.setChecked(true);
   			useSSLBox.setChecked(false);
   			// SearchLocalServerList hands the found server over through
   			// setModifyServerInformation too, so oriPort is its admin port.
   			editPort.setText(oriPort);
   			btnDeleteServer.setVisibility(View.GONE);
   			
   			LogFlag.i("UPNP Server for edit", upnpServerHost);
   			
   			// Only name, host and user are cleared here; the port and model name from the last
   			// setModifyServerInformation call remain and are sent with the new entry.
   			oriServerName = "";
   			oriServerHost = "";
   			oriUsername = "";
   		}
   	}else{
   		// Blank add mode also clears the model name, so no earlier entry's identity or model
   		// reaches settingTask.
   		mAddServer = true;
   		btnDone.setOnClickListener(doAddEvent);
   		userNameEditText.setText("admin");

   		btnDeleteServer.setVisibility(View.GONE);
   		oriServerName = "";
		oriServerHost = "";
		oriUsername = "";
		oriServerModelName = "";
   	}
   	
	// These listeners are attached after all prefilling. The setText calls above therefore do not
	// trigger the first-edit password handling.
	userPasswordEditText.addTextChangedListener(pwdEditTextWatcher);
	userPasswordEditText.setOnKeyListener(pwdEditTextKeyListener);
	isFirstModifyPwd = true;

   	// Keeps the soft keyboard closed when the screen opens.
   	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
}


protected void onResume()
{
	super.onResume();
	// The wake lock is held only while the screen is in the foreground; onPause releases it.
	CommonFunctions.acquireWakeLock(this);
}

protected void onPause()
{
    super.onPause();
    CommonFunctions.releaseWakeLock();
}
/**
 * A modal OK-only dialog titled with the app name, used to list validation errors.
 */
private void alarm(String errorMessage, View showHere) {
	 new AlertDialog.Builder(this)
	 .setCancelable(false)
     .setTitle(getResources().getString(com.zendavel.common.R.string.app_name))
     .setMessage(errorMessage)
		 .setPositiveButton(getResources().getString(R.string.str_ok), 
			       new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int whichButton) {
			        	   dialog.dismiss();
			           }
			       })
	     .create().show();
	}
  
	/**
	 * Validates each field and appends one message per problem, so the user sees all errors at
	 * once. On success it copies the values into the instance fields and starts the save through
	 * onDone, then returns mServer. On any failure it returns null and shows the errors. checkFlag
	 * is reset on every call so that an earlier failure does not block later attempts.
	 */
	private Server getServerEditText()
 {
	 Server result = null;
   String errorMessage ="";
   checkFlag = true;
	 if(serverNameEditText != null && String.valueOf(serverNameEditText.getText()).length()>0){
		 serverName = String.valueOf(serverNameEditText.getText());
		 LogFlag.i("serverName",serverName);
	 }else{
		 errorMessage += getString(R.string.noServerName)+"\n";
		 LogFlag.i("Create faild","No server name");
		 checkFlag = false;
	 }
	 if(serverHostEditText != null && String.valueOf(serverHostEditText.getText()).length()>0){
	  	 serverHost = String.valueOf(serverHostEditText.getText());
	  	 //remove space
	  	 serverHost = serverHost.replaceAll(" ", "");
	  	 LogFlag.i("serverHost",serverHost);
	 }else{
		 errorMessage += getString(R.string.noServerHost)+"\n";
		 LogFlag.i("Create faild","No serverHost");
		 checkFlag = false;
	 }
	 if(userNameEditText != null && String.valueOf(userNameEditText.getText()).length()>0){
	  	 userName = String.valueOf(userNameEditText.getText());
	  	 LogFlag.i("userName",userName);
	 }else{
		 errorMessage += getString(R.string.noUsername)+"\n";
		 LogFlag.i("Create faild","No userName");
		 checkFlag = false;
	 }

	 if(rememberPasswordBox != null )
	 {
	  	 if(rememberPasswordBox.isChecked()){
	  		 rememberPassword = requestON;	  		
	  	 } else {
	  		 rememberPassword = requestOFF;	  		 	  			  	
	  	 }	  	 	  	 
	 }

	 // An empty password is accepted and saved as ""; only a missing view counts as an error.
	 if(userPasswordEditText != null){
		 if(String.valueOf(userPasswordEditText.getText()).length()>0)
		 {
		  	 userPassword = String.valueOf(userPasswordEditText.getText());
		 } else {	  			  	
			 userPassword = "";
		 }
	 }else{
		 errorMessage += getString(R.string.noPassword)+"\n";
		 LogFlag.i("Create faild","No userPassword");
		 checkFlag = false;
	 }
	 
	 if(editPort != null && String.valueOf(editPort.getText()).length() > 0)
	 {
		 port = String.valueOf(editPort.getText());
	 }else{
		 errorMessage += getString(R.string.noPort)+"\n";
		 LogFlag.i("Create faild","No userPort");
		 checkFlag = false;		
	 }
	 
	 if(useSSLBox != null )
	 {
	  	 if(useSSLBox.isChecked()){
	  		useSSL = requestON;
	  	 } else {
	  		useSSL = requestOFF;	  			  	
	  	 }
	 }
	 
	 // This compares the raw text, before space removal, with the host that was loaded. Editing
	 // only the spaces therefore still counts as a changed host.
	 if ( String.valueOf(serverHostEditText.getText()).equals(serverHostOrig)) {
		 oldServerHost = true;
	 } else oldServerHost = false;
	 
	 // The stored addresses are carried over only when the host is unchanged. The joined local-IP
	 // text is stored as a single entry, used as both key and value.
	 if ( serverLocalEditText != null && String.valueOf(serverLocalEditText.getText()).length() > 0 && oldServerHost) {
    	 local_ips.clear();
    	 local_ips.put(String.valueOf(serverLocalEditText.getText()), String.valueOf(serverLocalEditText.getText()));
    } 
	 
	 if ( serverMycloudEditText != null && String.valueOf(serverMycloudEditText.getText()).length() > 0 && oldServerHost)
    	 mycloudnas = String.valueOf(serverMycloudEditText.getText());
	 if ( serverDDNSEditText != null && String.valueOf(serverDDNSEditText.getText()).length() > 0  && oldServerHost)
    	 ddns = String.valueOf(serverDDNSEditText.getText());
	 if ( serverExternalEditText != null && String.valueOf(serverExternalEditText.getText()).length() > 0  && oldServerHost)
    	 external_ip = String.valueOf(serverExternalEditText.getText());
	
    if(checkFlag) {
   	 	// loginRefresh is "" when the host is unchanged and "1" when it changed or the entry is
   	 	// new.
   	 	if (oldServerHost) loginRefresh = "";
   	 	else loginRefresh = requestON;
   	 	onDone();
   	 	result = mServer;   	 		
    } else {
   	 // Restores the Done text colour that buttonOnTouch darkened on touch.
   	 btnDone.setTextColor(getResources().getColor(R.color.black));
   	 alarm(errorMessage, getCurrentFocus());
    }
    return result;
 }
 
 /**
  * Hides the keyboard, then draws a fresh random UUID for ServerId. This happens on every save,
  * edits included, and then the background save starts.
  */
 private void onDone()
 {
 	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
   imm.hideSoftInputFromWindow(serverNameEditText.getWindowToken(), 0);
   ServerId = UUID.randomUUID().toString();

	new settingTask().execute();
 }
 String serverName = "";
 String serverHost = "";
 String userName = "";
 String playListName = "HappyGet";
 String userPassword = "";
 String rememberPassword = "";
 String port = "";
 String useSSL = "";
 HashMap<String,String> local_ips = new HashMap<String,String>();
 String mycloudnas = "";
 String ddns = "";
 String external_ip = "";
 String loginRefresh = "";
 String webServerPort = "";
 private String ServerId = null;
 boolean enableQsync = false;
 boolean oldServerHost = true;
 boolean checkFlag = true;
 GlobalSettingsApplication m_settings = null;
 
 /**
  * Stores the given id under "serverID" in the "qfile_preferences" preferences only when it
  * differs from the stored one. In that case it also deletes the entries directly inside the cache
  * directory. File.delete does not recurse, so non-empty subfolders remain.
  */
 public void checkServer(String value)
 {
 	 
 	String keyString = "serverID";
 	String strGotServerID = getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getString( keyString, "");
 	if( !value.equals( strGotServerID ))
 	{
         getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit().putString( keyString, value ).commit();

         File[] childrenFiles = getCacheDir().listFiles();
         for(File f : childrenFiles)
         	f.delete();
 	}
 	 
 }
 
 private OnClickListener deleteEvent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			deleteServerConfirm();
		}
 };

 
 private boolean isFirstModifyPwd = true;
 /**
  * On the first change after the form opens, the whole prefilled password is replaced by just the
  * character that was typed. For example, "secret" plus a typed "x" at the end gives start 6 and s
  * "secretx", so the field becomes "x". If nothing was inserted at start, the field is emptied.
  * The watcher is removed around setText because the flag is still true during that call, and
  * re-entering would repeat the replacement.
  */
 private TextWatcher pwdEditTextWatcher =  new TextWatcher(){ 
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count)
	    {
			   if (isFirstModifyPwd) { // only for first modify
					String firstChar = "";
					if (start < s.length())
					{
						firstChar = String.valueOf(s.toString().charAt(start));					
					}
					userPasswordEditText.removeTextChangedListener(pwdEditTextWatcher);
					userPasswordEditText.setText(firstChar);
					userPasswordEditText.setSelection(userPasswordEditText.getText().toString().length());
					btnPwdShow.setEnabled(true);
					isFirstModifyPwd = false;
					userPasswordEditText.addTextChangedListener(pwdEditTextWatcher);
			   }
			   
	    }
	    
	    public void afterTextChanged(Editable s) {
	    }
	    
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
 };
 
 /**
  * A delete key on the first edit clears the whole prefilled password instead of one character. It
  * returns false so the field still handles the key itself.
  */
 private OnKeyListener pwdEditTextKeyListener = new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (isFirstModifyPwd) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					isFirstModifyPwd = false;
					userPasswordEditText.setText("");
					btnPwdShow.setEnabled(true);
				}
			}
			
			return false;
		}
	}; 
	 
 /**
  * The text is shown or masked only when the field is non-empty. The cursor is then put back at
  * the end of the text.
  */
 private OnCheckedChangeListener showPwdCheckedChangeListener =  new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			btnPwdShow.setChecked(isChecked);
			if (userPasswordEditText != null && userPasswordEditText.getText().length() > 0) {
				if (isChecked) {
					userPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					userPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				
				userPasswordEditText.setSelection(userPasswordEditText.getText().toString().length());
				
			}
			
		} 
 };

 String mTempPassword = "";
 
 /**
  * Only starts validation; the save is launched inside getServerEditText, so the returned Server
  * is not needed here.
  */
 private OnClickListener doAddEvent = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			getServerEditText();
  }
 };
   
 /**
  * Darkens the button text on every touch event. It returns false so that normal press and click
  * handling continue; getServerEditText restores the Done colour after a failed check.
  */
 private OnTouchListener buttonOnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button touchedButton = (Button)v.findViewById(v.getId());
			switch (event.getAction())
	  	  {  	      
	  	      case MotionEvent.ACTION_MOVE:  	      
	  	      case MotionEvent.ACTION_DOWN:
	  	    	  touchedButton.setTextColor(Color.DKGRAY);  	    	  
	  	          break;
	  	       
	  	    // finger is off the screen 
	  	     default:
	  	    	 touchedButton.setTextColor(Color.DKGRAY);  	  	 		 
	  	      break;  	      
	  	  } 
		
			return false;
		}
	};
	

	
	/**
	 * Back leaves without saving and reports RESULT_CANCELED.
	 */
	private OnClickListener backEvent= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};


	
	/**
	 * Toggling SSL overwrites the port field with 443 or 8080, discarding any port typed before.
	 * onCreate relies on this order when it restores oriPort after checking the box.
	 */
	private OnCheckedChangeListener portChange= new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
			if(isChecked)
			{
				editPort.setText(SSLON);
			}else{
				editPort.setText(SSLOFF);
			}
			
		}
	};

  
  
	/**
	 * Shows a spinner, writes the settings off the UI thread, then finishes the activity with a
	 * result code.
	 */
	public class settingTask extends AsyncTask<Integer,Integer, Integer>{
		ProgressDialog mDialog = null;
		 @Override
		 protected void onPreExecute(){
			mDialog  = new ProgressDialog(EditServer.this);
			mDialog.setMessage(getResources().getString(R.string.Progressing));
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog is not shown if the activity is already finishing, since showing a dialog
			// on a finishing activity can fail.
			if (mDialog != null && !isFinishing()) {
				mDialog.show();
			}
		 }

		 @Override
		 protected Integer doInBackground(Integer... params){
					// Timestamp in local time with the pattern yyyy-MM-dd HH:mm:ss, stored with
					// the entry.
					Calendar c = Calendar.getInstance(); 
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String formattedDate = df.format(c.getTime());

					
					HashMap<String,String>resultsMap = new HashMap<String,String>();

					// The ori* keys identify the existing entry, empty in both add modes; the
					// other keys carry the new values.
					resultsMap.put("oriServerName", oriServerName);
					resultsMap.put("oriServerHost", oriServerHost);
					resultsMap.put("oriUsername", oriUsername);
					
					resultsMap.put("serverName", serverName);
					resultsMap.put("serverHost", serverHost);
					resultsMap.put("userName", userName);
					resultsMap.put("port", port);
					resultsMap.put("userPassword", userPassword);
					resultsMap.put("useSSL", useSSL);
					resultsMap.put("rememberPassword", rememberPassword);
					
					resultsMap.put("formattedDate", formattedDate);
					resultsMap.put("ServerId", ServerId);
					resultsMap.put("ServerModelName", oriServerModelName);

					mCvalueToDbForEditServer.insertUpdateSettings(resultsMap);
					// The database layer decides whether this was a new entry, and its answer
					// replaces the mode chosen in onCreate.
					mAddServer = mCvalueToDbForEditServer.getmAddServer();

		  return 0;
		 }

		 @Override
		 protected void onProgressUpdate(Integer... progress){

		 }

		 @Override
		 protected void onPostExecute(final Integer result){
			 if (mDialog != null && !isFinishing()) {
				 mDialog.dismiss();
 	  		 }
			 
			 Bundle b = new Bundle();
	  		 b.putString("FIELD_SETTINGS_IP", serverHost);
	  		 b.putString("FIELD_SETTINGS_User_NAME", userName);
	  		 b.putString("FIELD_SETTINGS_NAS_Name", serverName);		
	  		 Intent intent = new Intent();
	  		 intent.putExtras(b);
			 // RESULT_OK reports an updated entry and RESULT_FIRST_USER a new one; both carry the
			 // host, user and server name.
			 if (!mAddServer) {
				 setResult(RESULT_OK, intent);
			 } else {
				 setResult(RESULT_FIRST_USER, intent);
			 }
			 
			 finish();
		 }

	}
	
	/**
	 * Same OK-only dialog as alarm, but with a caller-supplied title.
	 */
	private void showMessageAlarm(String errorMessageTitle,String errorMessage, View showHere) {
		 new AlertDialog.Builder(this)
		 .setCancelable(false)
        .setTitle(errorMessageTitle)
        .setMessage(errorMessage)
        .setPositiveButton(getResources().getString(R.string.str_ok), 
  			       new DialogInterface.OnClickListener() {
  			           public void onClick(DialogInterface dialog, int whichButton) {
  			        	   dialog.dismiss();
  			           }
  			       })
        .create().show();
	}
	
 
 private void deleteServerConfirm(){
	showDeleteServerConfirmAlarm();
 }
 
 /**
  * On OK it deletes the entry matching the original name, host and user, shows a toast, and
  * finishes with RESULT_OK. Cancel only closes the dialog.
  */
 private void showDeleteServerConfirmAlarm(){
	 new AlertDialog.Builder(this)
	 .setCancelable(false)
	 .setTitle(mServer.getName())
	 .setMessage(getResources().getString(R.string.confrimDelete))
	 .setPositiveButton(this.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			   mCvalueToDbForEditServer.deleteSettings(oriServerName, oriServerHost, oriUsername);			  
			   Toast.makeText(EditServer.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();
			   dialog.dismiss();
			   setResult(RESULT_OK);
			   finish();
		  }
	 }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			   dialog.dismiss();  
		  }                
	 }).create().show();
}
 
}
