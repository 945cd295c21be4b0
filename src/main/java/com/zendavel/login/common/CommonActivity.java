package com.zendavel.login.common;

import android.app.Activity;
import android.os.Bundle;

import com.zendavel.login.vo.Server;

/**
 * Base of the login, server-manager and about screens. The selected server travels between them
 * as the intent extra "server"; it is read into SelServer when the screen is created.
 */
public class CommonActivity extends Activity {

    protected Server SelServer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            SelServer = (Server) getIntent().getSerializableExtra("server");
        }
    }
}
