/*
 * Lets the user paste one or more download links, one per line, and submit them all in a single
 * request. The text watcher counts lines that start with an accepted scheme and enables Add only
 * when no line is invalid. Add turns the lines into a list, adds the account and password only
 * when the verify box is checked, starts AddTaskUrlAsyncTask and shows the progress dialog. The
 * task reports back through addTaskUrlHandler, which dismisses the dialog and then either closes
 * the screen or hands off to EnableLoginMachine. A link passed in the webLink extra prefills the
 * box, both on first launch and when an existing instance receives a new intent.
 */
package com.zendavel.com.qgetpro.addtaskurl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.httputil.admin.EnableLoginMachine;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.SlideMenuView;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;

import java.util.ArrayList;

public class AddTaskUrlActivity extends SlidingFragmentActivity {

	/**
	 * Intent extra key read by both onCreate and onNewIntent; its string value replaces the whole
	 * content of the link box.
	 */
	protected static final String webLink = "webLink";
	private EditText urlEditText = null;
	private EditText accountEditText = null; 
	private EditText pwdEditText = null;
	private ToggleButton btnPwdShow = null;
	private Button  addBtn = null;
	private Button  cancelBtn = null;
	private CheckBox verifyCheckBox = null;
	
	private GlobalSettingsApplication settings = null;
	private Context m_context = null;
	private View slideMenuLayout = null;
	private TextView validTextView = null;
	private TextView inValidTextView = null;
	private LinearLayout dialogLayout = null;
	
	private ProgressDialog dialog = null;
	private Button dialog_cancelBtn = null;
	/**
	 * Rebuilt from scratch on every Add click and passed to the task, so links from an earlier
	 * submit are never resent.
	 */
	private ArrayList<TaskUrlInfo> taskUrlList = null;
	/**
	 * Holds the most recent task so the dialog's Cancel button can stop it.
	 */
	private AddTaskUrlAsyncTask asyncTask = null;
	private TextView username = null;
	private TextView userpwd = null;
	private TextView verifyTextView = null;
	
	private android.view.View.OnClickListener addListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(urlEditText != null){
				
				String url = urlEditText.getText().toString();
				
				if(!url.equals("")){
					
					String[] array = url.split("\n");
					
					taskUrlList = new ArrayList<TaskUrlInfo>();
					
					for(int i = 0; i < array.length; i++){
						
						if(array[i] == null || array[i].length() == 0){
							continue;
						}
						
						TaskUrlInfo info = new TaskUrlInfo();
						info.setTaskUrl(array[i]);
						info.setStatus(0);
						
						taskUrlList.add(info);
					}

					// A box holding only line breaks gives an empty list, and then nothing is sent
					// and no dialog appears.
					if(taskUrlList.size() != 0){					
						String user = null;
						String pwd  = null;
						
						// When the box is unchecked, user and pwd stay null, and the task then
						// sends no credentials at all.
						if(verifyCheckBox.isChecked()){
							user  = accountEditText.getText().toString();
							pwd  = pwdEditText.getText().toString();
						}				
						
						asyncTask = new AddTaskUrlAsyncTask(m_context, settings, taskUrlList, user, pwd, addTaskUrlHandler);
						asyncTask.execute();
						// The dialog must already exist, which setDialogView in onCreate
						// guarantees before any click can arrive.
						dialog.show();
					}					
				}
			}		
		}		
	};
	
	private Handler addTaskUrlHandler = new Handler(){
		public void handleMessage(Message msg){		
			// Runs for every reply the task posts, success or failure, so the progress dialog
			// always closes unless the task was cancelled.
			dialog.dismiss();
			
			Bundle bundle = msg.getData();
			Boolean IsDsEnable = bundle.getBoolean("IsDsEnable");
			Boolean IsDsAuthIdValid = bundle.getBoolean("IsDsAuthIdValid");
			
			// Both flags true means the request went through, so the screen closes. A false flag
			// keeps the screen open and starts the matching enable or login flow instead, with
			// enabling checked first.
			if(IsDsEnable&& IsDsAuthIdValid)
				finish();
			else if(!IsDsEnable){			
				EnableLoginMachine machine = new EnableLoginMachine(m_context, settings);
				machine.enableLoginDS();
			}		
			else if(!IsDsAuthIdValid){			
				EnableLoginMachine machine = new EnableLoginMachine(m_context, settings);
				machine.loginDS(null);
			}
			else
				finish();
		}
	};
	
	private TextWatcher urlTextWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			String url = s.toString();
			if(url != null){
				int valid = 0;
				int invalid = 0;
				if(!url.equals("")){
					String[] urlArray = url.split("\n");
					
					for(int i = 0; i < urlArray.length; i++){
						
						if(urlArray[i].equals("")){
							continue;
						}
							
						if(urlArray[i].indexOf("magnet:") == 0 || urlArray[i].indexOf("http://") == 0 || urlArray[i].indexOf("https://") == 0 
								|| urlArray[i].indexOf("ftp://") == 0 || urlArray[i].indexOf("ftps://") == 0){
							valid++;
						}
						else
							invalid++;
					}
							
					// An empty box skips this block, so the counts reset to zero while Add keeps
					// its previous state; the click listener then ignores empty text.
					if(invalid == 0){
						addBtn.setEnabled(true);
						addBtn.setTextColor(m_context.getResources().getColor(R.color.qnap_text_black));
					}
					else{
						addBtn.setEnabled(false);
						addBtn.setTextColor(m_context.getResources().getColor(R.color.btn_txt_disable));
					}
				}				
						
				validTextView.setText(String.valueOf(valid));
				inValidTextView.setText(String.valueOf(invalid));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}		
	};
	
	private OnCheckedChangeListener showPwdCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Mirrors the incoming state onto the toggle. CompoundButton only notifies listeners
			// when the state actually changes, so this does not loop.
			btnPwdShow.setChecked(isChecked);
			if(isChecked){
				// HideReturnsTransformationMethod shows the password as plain text, while the
				// other branch masks it again.
				pwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
			else{
				pwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}			
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_task_layout);
        
        settings = (GlobalSettingsApplication) getApplication();
        m_context = this;
        
        urlEditText = (EditText)findViewById(R.id.edit_url);
        accountEditText = (EditText)findViewById(R.id.edit_name);
        pwdEditText = (EditText)findViewById(R.id.edit_pwd);
        btnPwdShow = (ToggleButton)findViewById(R.id.btn_pwd_show);
        btnPwdShow.setChecked(false);
        btnPwdShow.setOnCheckedChangeListener(showPwdCheckedChangeListener);
        addBtn  = (Button)findViewById(R.id.btn_add);
        cancelBtn = (Button)findViewById(R.id.btn_cancel);
        verifyCheckBox = (CheckBox)findViewById(R.id.verify_checkbox);
        validTextView = (TextView)findViewById(R.id.valid_textview);
        inValidTextView = (TextView)findViewById(R.id.invalid_textview);
        
        SlideMenuView menuView = new SlideMenuView(this);
        slideMenuLayout = menuView.getView();
            
        // The watcher is attached before the intent text is set further down, so a prefilled link
        // is counted and can enable Add right away.
        urlEditText.addTextChangedListener(urlTextWatcher);
        addBtn.setOnClickListener(addListener);
        
        // Add starts disabled until the watcher has seen at least one line and no invalid ones.
        addBtn.setEnabled(false);
        addBtn.setTextColor(m_context.getResources().getColor(R.color.btn_txt_disable));
        username = (TextView) findViewById(R.id.userName);
        userpwd = (TextView) findViewById(R.id.userPwd);
        verifyTextView = (TextView) findViewById(R.id.verifyTextView);
       
        // Must come after username, userpwd and verifyTextView are looked up just above, since it
        // touches all of them. The credential fields start disabled to match the unchecked box.
        setVerifyEnable(false);
       
        
        cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
        
		verifyCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					setVerifyEnable(true);
				}
				else{
					setVerifyEnable(false);
				}
			}
		});
        
        // Builds the progress dialog that the Add listener shows.
        setDialogView();
        
        Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			String url = bundle.getString(webLink);
			urlEditText.setText(url);
			DebugLog.log("onCreate:" + url);
			// Cleared once the link has been copied into the box.
			Parameter.outerFileLink = null;
		} 
        
        // The slide menu view is built earlier and only attached here as the content behind the
        // main screen.
        setBehindContentView(slideMenuLayout);
        
      //customize the SlidingMenu
      	SlidingMenu sm = getSlidingMenu();
      	sm.setShadowWidthRes(R.dimen.shadow_width);
  		sm.setShadowDrawable(R.drawable.shadow);
  		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
  		sm.setFadeDegree(0.35f);
      	sm.setTouchModeAbove(2);
    }
	
	@Override  
    protected void onNewIntent(Intent intent) {  
		
        super.onNewIntent(intent);  
        Bundle bundle = intent.getExtras();
		if(bundle != null) {
		    String url = bundle.getString(webLink);
		    // Lets a running instance take a new link; it replaces whatever was typed before and
		    // goes through the same watcher.
		    urlEditText.setText(url);
		    DebugLog.log("onNewIntent:" + url);
		    Parameter.outerFileLink = null;
		} 
    }  
    
    private void setVerifyEnable(boolean isEnable){
    	accountEditText.setEnabled(isEnable);
        pwdEditText.setEnabled(isEnable);	
        username.setEnabled(isEnable);
        userpwd.setEnabled(isEnable);
        btnPwdShow.setEnabled(isEnable);
        verifyTextView.setEnabled(isEnable);
    }
	
	private void setDialogView(){
		
	    // Creates a dialog with a Cancel button that cancels the current task with interruption.
	    // AsyncTask then skips onPostExecute, so no message reaches the handler.
	    dialogLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.addtaskurl_dialog, null);  
        dialog = new ProgressDialog(m_context);
        dialog.setTitle(null);
        dialog.setMessage(m_context.getResources().getString(R.string.Progressing));
        dialog.setButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			// Inside this listener, dialog is the DialogInterface parameter, not the field.
			public void onClick(DialogInterface dialog, int which) {			
				if(asyncTask != null)
					asyncTask.cancel(true);
				if(dialog != null)
					dialog.dismiss();
			}
		});
        // The back key cannot dismiss the dialog; only the reply handler or the Cancel button
        // closes it.
        dialog.setCancelable(false);
	}
	
	@Override  
	public void onResume()
	{
		super.onResume();
	}

}
