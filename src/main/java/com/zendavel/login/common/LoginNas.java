/*
 * Runs a login to a NAS server and, once it succeeds, stores the result in app settings and the
 * database. The constructor first calls init(), which reads m_context, and then builds the
 * settings object, the database writer and the after-login handler; the writer and handler both
 * need that settings object. login() either warns that there is no network, starts a UDP login, or
 * asks for credentials. Both login paths report back to login_listener. On a session with a sid,
 * the listener saves the server ID, clears the cache if the server changed, fills the settings,
 * starts a thread that fetches domains, and calls the after-login handler. The fields session,
 * selectedServer and serverID are shared by the listener and that thread.
 */
package com.zendavel.login.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.component.IPInfoItem;
import com.zendavel.login.common.component.LoginEventListener;
import com.zendavel.login.common.component.NASLoginHandle;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.controller.ListController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.interfaces.AfterLoginNas;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.login.interfaces.AppApplication;
import com.zendavel.login.interfaces.CvalueToDB;
import com.zendavel.login.onlyappmaintain.AfterLoginNasMachine;
import com.zendavel.login.onlyappmaintain.AppApplicationMachine;
import com.zendavel.login.onlyappmaintain.WriteToDBMachine;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;

import java.io.File;

public class LoginNas
{
    /**
     * The login attempt in progress; each login() call replaces it, and the listener cancels it
     * when the result arrives.
     */
    private NASLoginHandle        loginHandle                                              = null;
    private CvalueToDB            mContentValueToDB;
    private String                serverID                                                 = null;
    private Server                selectedServer                                           = null;
    /**
     * Holds the last successful session; failure codes 51 and 52 pass this field on, not the
     * session just reported.
     */
    private Session               session                                                  = null;
    private Context               m_context                                                =null;
    private AfterLoginNas         mAfterLoginNas;
    private AppApplication        mAppApplication;
    private GlobalSettingsApplication  settings;
    private Thread                updateDomainListThread;
    
    /**
     * m_context must be set before init(), because init() passes it to SystemConfig and
     * ServerController; a null SelServer leaves selectedServer null.
     */
    public LoginNas( Context mContext , Server SelServer, Handler refreshServerListHandler)
    {
        m_context = mContext;
        init();
        if(SelServer!=null){
            this.selectedServer = SelServer;
        }
        mAppApplication = new AppApplication();
        mAppApplication.register(new AppApplicationMachine(m_context));
        // The settings object comes from the registered AppApplicationMachine, so registration
        // must happen first; the DB and after-login machines below get this same instance.
        settings = mAppApplication.getApplication();
        mContentValueToDB = new CvalueToDB();
        mContentValueToDB.register(new WriteToDBMachine(m_context,settings));
        mAfterLoginNas = new AfterLoginNas();
        setAfterLoginNas(new AfterLoginNasMachine(m_context,settings,refreshServerListHandler));
    }
    public void setAfterLoginNas(AfterLoginNasInterface m)
    {
        this.mAfterLoginNas.register(m);
    }
    private void init()
    {
        TutkTunnelWrapper.acquireSingletonObject();
        
        SystemConfig.updateNetworkInfo(m_context);
        CommonResource.setServerController(new ServerController(m_context));
    }
    
    /**
     * The result arrives asynchronously through login_listener; this method only starts the
     * attempt or shows a prompt.
     */
    public void login(Server serverData, boolean firstLogin)
    {
        mAppApplication.setSettings(serverData);
        
        // Network info is read again here so that changes since construction are seen.
        SystemConfig.updateNetworkInfo(m_context);
        if (!SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION)
        {
            Toast.makeText(m_context, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
        else if (firstLogin || serverData.getDoRememberPassword().equals("1"))
        {
            serverID = serverData.getID();
            // Clears the server's connect lists so this attempt starts without leftover entries.
            serverData.CleanAlreadyConnectList();
            serverData.CleanConnectList();
            if (loginHandle != null)
            {
                loginHandle = null;
            }
            DebugLog.log("loginNas:"+serverData.getHost()+","+serverData.getMycloudnas()+","+serverData.getDDNS());
            loginHandle = new NASLoginHandle(m_context, serverData);
            loginHandle.NASLoginWithUDP(new login_listener(), serverData, new IPInfoItem(), firstLogin);
        }
        else
        {
            loginHandle = new NASLoginHandle(m_context, serverData);
            loginHandle.showEditUserPsdDlg(new login_listener(), serverData,
                    m_context.getResources().getString(R.string.noPassword));
        }
    }
    private class login_listener implements LoginEventListener
    {

        @Override
        public void loginFinished(int errorCode, Session updatedSession, ErrorHandlingContext ehc) {
            // The server record is written even when login failed, as long as the session carries
            // a server.
            if(updatedSession!=null&&updatedSession.getServer()!=null)
    			mContentValueToDB.writeDataToDB(updatedSession.getServer());
            if (loginHandle != null)
            {
            	loginHandle.cancel();
            	loginHandle.disableProgressDialog();
            }
            // Codes 52 and 51 bypass the success path, and the session field keeps its previous
            // value.
            if(errorCode==52||errorCode==51)
            {
                mAfterLoginNas.process(errorCode,session);
            }
            else
            {
                session = updatedSession;
                final ServerController controller = CommonResource.getServerController();
                
                // Success means a non-null session and server and a non-empty sid; anything else
                // is reported as code 51.
                if (session != null && session.getServer() != null && !session.getSid().equals("") )
                {
                        serverID = session.getServer().getID();
                        selectedServer = session.getServer();
                        // Only a non-empty ID is published to CommonResource, but checkServer
                        // still runs with whatever ID the session has.
                        if (serverID != null && !serverID.equals(""))
                        {
                            CommonResource.setServerID(serverID);
                        }
                        checkServer(serverID);
                        // The domain query is a blocking HTTP call, so it runs off this thread. It
                        // reads the session, selectedServer and serverID fields when it runs, so a
                        // later login that finishes first would change what it writes.
                        updateDomainListThread = new Thread(new Runnable(){
                        @Override
                            public void run(){
                                String domainName[] = ListController.getDomainList(session);
                                SystemConfig.domainNames = domainName;
                                mContentValueToDB.writeDataToDB(session,selectedServer,domainName);
                                controller.updateServer(serverID, selectedServer);
                                controller.setAutoLoginServerByServerID(serverID);
                            }
                        });
                        updateDomainListThread.start();
                        Log.v("login_listener","session.getServerHost():"+session.getServerHost());
                        Log.v("login_listener","selectedServer.getHost:"+selectedServer.getHost());
                        Log.v("login_listener","session.getPortInt:"+session.getPortInt());
                        Log.v("login_listener","Parameter.webServerPort:"+Parameter.webServerPort);
                        Log.v("login_listener","selectedServer.getDoRememberPassword:"+selectedServer.getDoRememberPassword());
                        settings.setRememberPwd(selectedServer.getDoRememberPassword());
                        settings.setportNum(String.valueOf(session.getPortInt()));
                        settings.setWebServerPort(String.valueOf(Parameter.webServerPort));
                        settings.setNasSid(session.getSid());
                        settings.setUserName(selectedServer.getUsername());
                        settings.setPasswd(selectedServer.getPassword());
                        settings.setServerId(selectedServer.getID());
                        // The host reported by the session is preferred; the stored server host is
                        // used when that is null or empty.
                        if(session.getServerHost() != null && !session.getServerHost().equals(""))
                            settings.setNasUrl(session.getServerHost());
                        else
                            settings.setNasUrl(selectedServer.getHost());
                        
                        // Runs right away without waiting for updateDomainListThread, so
                        // SystemConfig.domainNames may not be set yet.
                        mAfterLoginNas.process(errorCode,session);
                        
                }else{
                    mAfterLoginNas.process(51,session);
                }
            }
        }
    }
    // Clears the cache directory when the logged-in server differs from the last one
    private void checkServer(String serverID)
    {
        Context context = m_context;
        // The key "serverID" in "qfile_preferences" keeps the ID of the last server that logged
        // in.
        SharedPreferences sharedPrefs = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
        String lastID = sharedPrefs.getString("serverID", "");
        // If no ID is stored, the default is "", so any non-empty serverID counts as a change.
        if (!serverID.equals(lastID))
        {
            // Save the serverID in the preferences
            Editor editor = context.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).edit();
            // commit() writes synchronously, so the new ID is stored before the cache is cleared.
            editor.putString("serverID", serverID).commit();
            // Remove cache files
            File[] filesToDelete = context.getCacheDir().listFiles();
            // Deletes only top-level cache entries; File.delete removes a directory only when it
            // is empty.
            for(File f:filesToDelete){
                f.delete();
            }
        }
    }
    public Server createServer(GlobalSettingsApplication gsa){
    	return mContentValueToDB.createServerFromDB(gsa);
    }
}
