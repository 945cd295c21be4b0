/*
 * Stops both notification services, then shows a system-level alert that reports a connection or
 * credential error. The alert cannot be cancelled, and its single button opens the login screen.
 */
package com.zendavel.loginagain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetprotablet.R;

public class LogoutDialog {
	public static void show(final Context context){
		Intent notifyIntent = new Intent(context, ServiceNotify.class);
		context.stopService(notifyIntent);		
		notifyIntent = new Intent(context, ServiceNotifyForDLView.class);
		context.stopService(notifyIntent);
		  AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		  dialog.setTitle("Qget");
		  dialog.setMessage(context.getResources().getString(R.string.connect_error) + "," + context.getResources().getString(R.string.wrongUsernameorPassword));
		  dialog.setNeutralButton(context.getResources().getString(R.string.title_section_logout),new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   Intent intent = new Intent();

            	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// NEW_TASK is needed because the context may be a Service, and CLEAR_TOP
					// removes the screens above an existing login screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context,LoginActivity.class);
					context.startActivity(intent);

               }
	    });

		   AlertDialog alert = dialog.create();
		   // With cancel disabled, back presses and outside taps cannot dismiss the alert, so the
		   // logout button is the only way out.
		   alert.setCancelable(false);


				   // A system alert window lets the dialog appear from a non-Activity context; it
				   // requires the system-alert-window permission.
				   alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);


		   alert.show();
	}
}
