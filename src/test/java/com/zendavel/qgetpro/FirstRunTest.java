/*
 * Drives the app's first launch from the splash activity Qget through WelcomeQget and
 * WelcomeIntroduction to LoginActivity, which starts SearchLocalServerList for a result. Each
 * screen is opened with Host.open from the intent the previous screen started, so the assertions
 * follow launch order. The welcome step also checks the database rows that its go button writes.
 * The second test stores the first-enter row first, so the splash sends later launches straight to
 * LoginActivity, and it checks that a back press during the splash cancels that start.
 */
package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.about.WelcomeIntroduction;
import com.zendavel.com.qgetpro.about.WelcomeQget;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.servermanager.SearchLocalServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** The splash, the welcome screen and the introduction up to the LAN search. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunLeadsFromTheSplashThroughWelcomeAndIntroductionToTheLanSearch() throws Exception {
        // Taken before the splash opens, so the 3000 ms check below measures the whole splash
        // delay.
        long start = System.currentTimeMillis();
        Qget splash = Host.open(new Intent(app, Qget.class));
        // Waits up to 5000 ms for the splash's start; a start sooner than 3000 ms after opening
        // fails the next assertion.
        Intent next = Host.nextStarted(5000);
        assertTrue("the splash stays for 3 s", System.currentTimeMillis() - start >= 3000);
        assertEquals(WelcomeQget.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        WelcomeQget welcome = Host.open(next);
        welcome.findViewById(R.id.goButton).performClick();
        next = Host.nextStarted(1000);
        assertEquals(WelcomeIntroduction.class.getName(), next.getComponent().getClassName());
        // The first-enter row and the two default favourites are written after the click, so this
        // polls up to 5000 ms for getIsFirstEnter to read false before the favourites are
        // compared.
        Host.waitFor("the first-enter row", 5000, () -> !DBUtilityAP.getIsFirstEnter(app));
        assertEquals(Arrays.asList(WelcomeQget.getGoogleUrlByLanguage(), "http://m.youtube.com/home"),
                DBUtilityAP.getFavoriteLink(app));

        WelcomeIntroduction intro = Host.open(next);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.image_slide_page);
        ViewGroup dots = (ViewGroup) intro.findViewById(R.id.mybottomviewgroup);
        View done = intro.findViewById(R.id.done_layout);
        // Title resource of each page, indexed by page position 0 to 4.
        int[] titles = {R.string.intro_page1_title, R.string.intro_page2_title, R.string.intro_page3_title,
                R.string.intro_page4_title, R.string.intro_page5_title};
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            // Switches without smooth scrolling, and idling lets the change run, so the texts and
            // dots are checked after they have settled.
            pager.setCurrentItem(i, false);
            Host.idle();
            assertTrue(Host.texts(pager).contains(intro.getString(titles[i])));
            // Dot i is the first child of the indicator's i-th group, and it must have been built
            // from btn_s while page i is shown.
            View dot = ((ViewGroup) dots.getChildAt(i)).getChildAt(0);
            assertEquals(R.drawable.btn_s, shadowOf(dot.getBackground()).getCreatedFromResId());
            // The done view shows only on the fifth page, index 4.
            assertEquals(i == 4 ? View.VISIBLE : View.INVISIBLE, done.getVisibility());
        }
        done.performClick();
        next = Host.nextStarted(1000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginActivity.ACTION_START_LOCAL_SEARCH, next.getAction());

        LoginActivity list = Host.open(next);
        // LoginActivity starts the search itself when it opens, with AUTO_SEARCH as the request
        // code.
        ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SearchLocalServerList.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(LoginActivity.AUTO_SEARCH, search.requestCode);
    }

    @Test
    public void laterRunsOpenTheServerListAndBackDuringTheSplashOpensNothing() throws Exception {
        // The stored row makes the splash take the later-run path in both launches below.
        DBUtilityAP.insertFirstEnter(app);
        Qget cancelled = Host.open(new Intent(app, Qget.class));
        cancelled.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cancelled.isFinishing());

        Host.open(new Intent(app, Qget.class));
        Intent next = Host.nextStarted(4000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A further 500 ms with no start shows the back press dropped the first splash's start.
        assertNull("the cancelled splash opened nothing", Host.nextStarted(500));
    }
}
