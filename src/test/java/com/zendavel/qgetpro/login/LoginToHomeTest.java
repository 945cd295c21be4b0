package com.zendavel.qgetpro.login;

import static org.junit.Assert.assertNotNull;

import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.qgetpro.Nas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginToHomeTest {

    @Before
    public void setUp() throws Exception {
        Nas.start();
    }

    @After
    public void tearDown() {
        Nas.stop();
    }

    @Test
    public void tapSavedServerReachesHome() throws Exception {
        GuideActivity home = Nas.loginToHome();
        assertNotNull(home);
    }
}
