/*
 * Row view for one auto-scanned server. The first call to setServerName or setServerHost looks up
 * its child views. The row tints itself while pressed, and on click it sends a Message whose arg1
 * is the row's position to the handler the adapter supplied.
 */
package com.zendavel.login.mediacenter.component;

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
import com.zendavel.login.servermanager.ServerIcon;

public class AutoScanListItem extends LinearLayout {
	private TextView tv_name_autoscan;
	private TextView tv_hostip;
	private ImageView iv_model_icon;
	private Handler mClickItemNotifyHandler;
	private int position;
	public AutoScanListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Runs lazily from the setters, after inflation has added the children, so that findViewById
	 * finds them; it also attaches the click and touch listeners.
	 */
	private void init(){
		tv_name_autoscan = (TextView) findViewById(R.id.tv_name_autoscan);
		tv_hostip = (TextView)findViewById(R.id.tv_hostip);
		iv_model_icon = (ImageView)findViewById(R.id.iv_icon_autoscan);
		setOnClickListener(onClickEvent);
		setOnTouchListener(new ItemOnTouchListener());
	}
	public void setPosition(int _position){
		this.position = _position;
	}
	public void setServerName(String serverName){
		if(tv_name_autoscan == null){
			init();
		}
		tv_name_autoscan.setText(serverName);
	}
	public void setServerHost(String serverHost){
		if(tv_hostip == null){
			init();
		}
		tv_hostip.setText(serverHost);
	}
	public void setClickItemNotifyHandler(Handler clickItemNotifyHandler){
		this.mClickItemNotifyHandler = clickItemNotifyHandler;
	}
	/**
	 * iv_model_icon is only assigned by init, so setServerName or setServerHost must run first.
	 * The adapter calls them in that order.
	 */
	public void setServerIcon(String modelName){
		ServerIcon.setImage(modelName, iv_model_icon);
	}
	private View.OnClickListener onClickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no handler registered, a click does nothing.
			if(mClickItemNotifyHandler != null) {
				Message msg = Message.obtain();
				if (msg != null) {
					// arg1 carries the adapter position set by setPosition, so the receiver can
					// look up the tapped entry.
					msg.arg1 = position;
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	};
	/**
	 * Set to this row on ACTION_DOWN; any later action resets its background.
	 */
	private View previousTouchItemView;
	class ItemOnTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
            // Pressing tints the row; any other action, such as move, up or cancel, restores the
            // normal color.
            case MotionEvent.ACTION_DOWN:
            	setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor_press));
            	previousTouchItemView = AutoScanListItem.this;
                break;
            default:
            	previousTouchItemView.setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
            	setBackgroundColor(getResources().getColor(R.color.transferItemBackgroundColor));
            	break;
            }
          // Returning false leaves the event unconsumed, so the click listener still fires.
          return false;
        }
      }
}
