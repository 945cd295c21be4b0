/*
 * Drives the About screens under Robolectric, starting from the server list. Each tap's started
 * intent is read with Host.nextStarted and, where it names a screen, opened with Host.open.
 * assertFeedbackMail is the shared check that every page's feedback button builds the same kind of
 * mail. The test returns to the main About page after each sub-page, so that page must stay open
 * until its own close tap at the end.
 */
package com.zendavel.qgetpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.about.AboutDisclaimer;
import com.zendavel.com.qgetpro.about.AboutIntroduction;
import com.zendavel.com.qgetpro.about.AboutQget;
import com.zendavel.com.qgetpro.about.AboutQnap;
import com.zendavel.com.qgetpro.about.AboutRequirement;
import com.zendavel.com.qgetprotablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AboutQget, its four sub-pages and the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * The Robolectric application, used only as the Context for the first intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the page's feedback button and checks the mail chooser it starts. */
    private static void assertFeedbackMail(Activity page, String to) {
        // The chooser intent wraps the real mail intent under EXTRA_INTENT, so the mail is
        // unwrapped before its fields are checked.
        page.findViewById(R.id.btn_feedback).performClick();
        Intent chooser = Host.nextStarted(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // assertArrayEquals also fails on any extra recipient, so the mail must name exactly this
        // one address.
        assertArrayEquals(new String[] {to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Only the subject's prefix is pinned down; whatever follows the opening bracket is not
        // checked here.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Qget Tablet issue report ["));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[Qget Tablet Version: 1.0]"));
    }

    @Test
    public void theAboutPagesOpenFromTheServerListAndEachBuildsTheFeedbackMail() throws Exception {
        LoginActivity list = Host.open(new Intent(app, LoginActivity.class));
        list.findViewById(R.id.btn_info).performClick();
        AboutQget about = Host.open(Host.nextStarted(0));
        // The version shown here, "1.0", is the same one the mail body must carry.
        assertEquals("1.0", Host.text(about.findViewById(R.id.VersionInforatiomContent)));
        assertFeedbackMail(about, "feedback@vendor.example");
        about.findViewById(R.id.qnap_web_layout).performClick();
        Intent web = Host.nextStarted(0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example", web.getDataString());

        // The three arrays are parallel: index i pairs a button, the page class it must start and
        // the address that page's mail must use. For example, i = 1 is btn_requirementAndFeatures,
        // which must start AboutRequirement and mail the support address. The loop runs to
        // pages.length, so any page added must be added to all three arrays.
        int[] buttons = {R.id.btn_introduction, R.id.btn_requirementAndFeatures, R.id.btn_disclaimer, R.id.btn_aboutQNAP};
        Class<?>[] pages = {AboutIntroduction.class, AboutRequirement.class, AboutDisclaimer.class, AboutQnap.class};
        String[] mailTo = {"feedback@vendor.example", "feedback@support.example", "feedback@vendor.example",
                "feedback@support.example"};
        for (int i = 0; i < pages.length; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent next = Host.nextStarted(0);
            // The target class is compared before the page is opened, so a button that starts the
            // wrong page fails here with both names shown.
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
            Activity page = Host.open(next);
            // Only the introduction page has the image slider: 5 pages in its adapter and 5
            // indicator views under mybottomviewgroup.
            if (page instanceof AboutIntroduction) {
                assertEquals(5, ((ViewPager) page.findViewById(R.id.image_slide_page)).getAdapter().getCount());
                assertEquals(5, ((ViewGroup) page.findViewById(R.id.mybottomviewgroup)).getChildCount());
            }
            assertFeedbackMail(page, mailTo[i]);
            // Tapping about_layout must finish the sub-page. The main About page stays open, so
            // the next loop pass can still tap its buttons.
            page.findViewById(R.id.about_layout).performClick();
            assertTrue(page.isFinishing());
        }
        // The main About page is closed only after every sub-page has been checked.
        about.findViewById(R.id.about_layout).performClick();
        assertTrue(about.isFinishing());
    }
}
