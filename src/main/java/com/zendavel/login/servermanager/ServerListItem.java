package com.zendavel.login.servermanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.vo.Server;

/**
 * One row of the saved-server list, the root of qnap_login_widget_server_item. A tap, a long press
 * and the edit button each send a Message with arg1 = position to their handler. Child views are
 * looked up on the first setter call, because children are attached after this constructor runs
 * during inflation.
 */
public class ServerListItem extends LinearLayout {
	public int position;
	private Server mServer;
	private TextView tv_server_name;
	private TextView tv_server_host;
	private TextView tv_server_username;
	private ImageView iv_server_icon;
	private View btn_server_more_edit;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler;
	private Handler mServerMoreEditNotifyHandler;

	public ServerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init(){
		if(tv_server_name != null){
			return;
		}
		tv_server_name = (TextView) findViewById(R.id.tv_server_name);
		tv_server_host = (TextView) findViewById(R.id.tv_server_host);
		tv_server_username = (TextView) findViewById(R.id.tv_server_username);
		iv_server_icon = (ImageView) findViewById(R.id.iv_server_icon);
		btn_server_more_edit = findViewById(R.id.btn_server_more_edit);
		setOnClickListener(onClickEvent);
		setOnLongClickListener(onLongClickEvent);
		setOnTouchListener(new ItemOnTouchListener());
		btn_server_more_edit.setOnClickListener(onMoreEditEvent);
	}

	public void setServerData(Server server){
		init();
		mServer = server;
	}

	public void setServerName(String serverName){
		init();
		tv_server_name.setText(serverName);
	}

	public void setServerHostIP(String serverHost){
		init();
		tv_server_host.setText(serverHost);
	}

	public void setServerUsername(String username){
		init();
		tv_server_username.setText(username);
	}

	public void setServerModelIcon(String modelName){
		init();
		ServerIcon.setImage(modelName, iv_server_icon);
	}

	public void showEditButton(boolean show){
		init();
		btn_server_more_edit.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setClickItemNotifyHandler(Handler handler){
		mClickItemNotifyHandler = handler;
	}

	public void setLongClickItemNotifyHandler(Handler handler){
		mLongClickItemNotifyHandler = handler;
	}

	public void setServerMoreEditNotifyHandler(Handler handler){
		mServerMoreEditNotifyHandler = handler;
	}

	private void notifyHandler(Handler handler){
		Message msg = Message.obtain();
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	private View.OnClickListener onClickEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mClickItemNotifyHandler != null){
				notifyHandler(mClickItemNotifyHandler);
			}
		}
	};

	/**
	 * Without a long-click handler (normal mode) a long press is left to the tap.
	 */
	private View.OnLongClickListener onLongClickEvent = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(mLongClickItemNotifyHandler == null){
				return false;
			}
			notifyHandler(mLongClickItemNotifyHandler);
			return true;
		}
	};

	private View.OnClickListener onMoreEditEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mServerMoreEditNotifyHandler != null){
				notifyHandler(mServerMoreEditNotifyHandler);
			}
		}
	};

	/**
	 * A press highlights the row; any other action restores the normal colour. Returning false
	 * lets the click and long-click listeners still receive the touch.
	 */
	class ItemOnTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor_press));
			}else{
				setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
			}
			return false;
		}
	}
}
