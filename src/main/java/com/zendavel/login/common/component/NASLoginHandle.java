package com.zendavel.login.common.component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.interfaces.AppApplicationInterface;
import com.zendavel.login.interfaces.UpdateDbInterfaceForNasLoginHandle;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForNasLoginHandle;
import com.zendavel.login.vo.Server;

/**
 * Logs in to a NAS from a screen: the request (SessionManager) runs on its own thread under a
 * progress dialog, and the listener is told on the UI thread, 50 logged in, 51 the NAS refused the
 * user or password, 52 the NAS could not be reached or the user gave up. A refused password and an
 * unreachable NAS also get their message here. The context must be an Activity.
 *
 * No UDP probe is sent: the addresses tried are the server's host and the addresses its last
 * login learnt.
 */
public class NASLoginHandle {
    private Context mContext;
    private ProgressDialog mProgressDialog = null;
    private boolean mProgressDialogEnabled = true;
    private volatile boolean mCancelled = false;
    private Thread mLoginThread = null;
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private UpdateDbInterfaceForNasLoginHandle mUpdateDb;

    public NASLoginHandle(Context context, Server server) {
        mContext = context;
        mUpdateDb = new WriteToDBMachineForNasLoginHandle(context);
    }

    /**
     * Logs in with the server's user and password; when either is empty they are asked first. An
     * IPInfoItem with a host fixes the address; the empty one lets the login try the server's
     * known addresses too, except on the first login of a server just added.
     */
    public void NASLoginWithUDP(LoginEventListener listener, Server server, IPInfoItem ipInfo, boolean firstLogin) {
        if (isEmpty(server.getUsername()) || isEmpty(server.getPassword())) {
            showEditUserPsdDlg(listener, server, mContext.getResources().getString(R.string.noPassword));
            return;
        }
        startLogin(listener, server, ipInfo, !firstLogin);
    }

    /**
     * Asks the user name and password, saves them to the server's row, then logs in. Cancel ends
     * the login with 52.
     */
    public void showEditUserPsdDlg(final LoginEventListener listener, final Server server, String message) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.login_user_password_dialog, null);
        final EditText userEdit = (EditText) view.findViewById(R.id.login_dialog_username);
        final EditText pwdEdit = (EditText) view.findViewById(R.id.login_dialog_password);
        userEdit.setText(server.getUsername());

        new AlertDialog.Builder(mContext)
        .setCancelable(false)
        .setTitle(server.getName())
        .setMessage(message)
        .setView(view)
        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String username = userEdit.getText().toString().trim();
                String password = pwdEdit.getText().toString();
                dialog.dismiss();
                if (username.length() == 0) {
                    showEditUserPsdDlg(listener, server, mContext.getResources().getString(R.string.noUsername));
                    return;
                }
                // The row is still found by the old user name, so it is saved before the server
                // takes the new one.
                mUpdateDb.writeServerDataToDB(server, username, password);
                server.setUsername(username);
                server.setPassword(password);
                // The settings of the login in progress must describe the server as it is now.
                AppApplicationInterface application = new AppApplicationMachine(mContext);
                application.setSettings(server);
                server.CleanAlreadyConnectList();
                server.CleanConnectList();
                startLogin(listener, server, new IPInfoItem(), true);
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ErrorHandlingContext ehc = new ErrorHandlingContext();
                ehc.setErrorCode(52);
                listener.loginFinished(52, new Session(), ehc);
            }
        })
        .show();
    }

    /**
     * Stops the login in progress: its result is dropped and the listener is not told.
     */
    public void cancel() {
        mCancelled = true;
        if (mLoginThread != null) {
            mLoginThread.interrupt();
        }
        dismissProgressDialog();
    }

    /**
     * No progress dialog from now on; one that is showing is closed.
     */
    public void disableProgressDialog() {
        mProgressDialogEnabled = false;
        dismissProgressDialog();
    }

    private void startLogin(final LoginEventListener listener, final Server server, final IPInfoItem ipInfo,
            final boolean tryKnownAddresses) {
        mCancelled = false;
        if (mProgressDialogEnabled) {
            mProgressDialog = ProgressDialog.show(mContext, null,
                    mContext.getResources().getString(R.string.Progressing), true);
        }
        mLoginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ErrorHandlingContext ehc = new ErrorHandlingContext();
                final Session session;
                if (ipInfo != null && ipInfo.isUseInitialHost()) {
                    session = SessionManager.getSingletonObject().acquireSession(server, ipInfo, ehc);
                } else {
                    session = SessionManager.getSingletonObject().acquireSession(server, ehc, tryKnownAddresses);
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }
                        dismissProgressDialog();
                        int errorCode = (ehc.getErrorCode() == 0) ? 50 : ehc.getErrorCode();
                        if (errorCode == 51) {
                            showMessage(server.getName(), R.string.wrongUsernameorPassword);
                        } else if (errorCode == 52) {
                            showMessage(server.getName(), R.string.connect_error);
                        }
                        listener.loginFinished(errorCode, session, ehc);
                    }
                });
            }
        });
        mLoginThread.start();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    private void showMessage(String title, int messageId) {
        new AlertDialog.Builder(mContext)
        .setTitle(title)
        .setMessage(mContext.getResources().getString(messageId))
        .setPositiveButton(R.string.str_ok, null)
        .show();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
