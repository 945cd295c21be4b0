/*
 * Exercises the torrent upload screen against a NAS, using files written into a temporary
 * external-storage root. setUp fills a Torrents folder with two copies of one torrent fetched from
 * the NAS, a file that is not a torrent and a text file. Each test browses to that folder with
 * openFolder, picks entries with pick, and then checks the toast, the per-file results dialog, the
 * progress dialog or the tasks the NAS holds. name reads a row's displayed name, and both pick and
 * openFolder rely on it.
 */
package com.zendavel.qgetpro.dstasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.btfiles.BtUploadActivity;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Torrent files picked on the device and uploaded to Download Station. */
@RunWith(RobolectricTestRunner.class)
public class BtUploadTest {

    /**
     * JUnit applies rule fields around each test, so setUp and the test body both run while this
     * rule is in effect.
     */
    @Rule
    public final TestRule nas = Nas.running();

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
     * files written by one test never reach the next.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File folder;

    @Before
    public void setUp() throws Exception {
        // With external storage pointed at the empty temporary root, the screen's root listing
        // holds only the Torrents folder, which openFolder expects as its single entry.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        folder = storage.newFolder("Torrents");
        // Both copies get the same bytes, so the second upload of the same content is the case the
        // results dialog reports as "already there".
        byte[] bunny = Nas.get("/torrents/1.torrent", null);
        Files.write(new File(folder, "bunny.torrent").toPath(), bunny);
        Files.write(new File(folder, "bunny-copy.torrent").toPath(), bunny);
        Files.write(new File(folder, "broken.torrent").toPath(), "not a torrent".getBytes(StandardCharsets.UTF_8));
        // The .txt file is not listed, so the folder shows ".." plus the three .torrent files: 4
        // entries.
        Files.write(new File(folder, "notes.txt").toPath(), "not listed".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uploadsThePickedTorrents() throws Exception {
        GuideActivity home = Nas.loginToHome();
        home.findViewById(R.id.btn_bt_upload).performClick();
        // the downloads view, then the upload screen above it (the host hands the later start first)
        Intent above = Host.nextStarted(5000);
        Host.open(Host.nextStarted(5000));
        BtUploadActivity screen = Host.open(above);
        ListView list = openFolder(screen);
        // Position 0 is the parent entry, so the count of 4 is one ".." row plus three torrents.
        assertEquals(".. (up)", name(list, 0));
        assertEquals(4, list.getAdapter().getCount());
        // The expected results message lists the files in the order they are picked here.
        pick(list, "bunny.torrent");
        pick(list, "bunny-copy.torrent");
        pick(list, "broken.torrent");
        screen.findViewById(R.id.bt_upload_btn).performClick();

        AlertDialog results = Host.dialogTitled(screen.getString(R.string.bt_upload_done_title));
        assertEquals("bunny.torrent: added\nbunny-copy.torrent: already there\nbroken.torrent: failed\n",
                String.valueOf(shadowOf(results).getMessage()));
        // Several progress dialogs may have been shown; the upload's is the one whose maximum is
        // 3, one step per picked file, and its progress must have reached 3.
        ProgressDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 3) {
                progress = (ProgressDialog) d;
            }
        }
        assertEquals(3, progress.getProgress());
        // Only one task exists: the copy adds the same torrent again and the broken file adds
        // nothing.
        assertEquals(1, Nas.standIn.dsTasks().size());
        Map<String, Object> task = Nas.standIn.dsTasks().get(0);
        assertEquals("Big Buck Bunny 1080p bt", task.get("name") + " " + task.get("type"));

        // The neutral button closes the screen; Host.idle lets that run before isFinishing is
        // checked.
        results.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        // an upload started while the screen closes shows no spinner and still runs to its results
        screen.findViewById(R.id.bt_upload_btn).performClick();
        // dialogTitled returning means the results dialog appeared again although the activity is
        // finishing.
        Host.dialogTitled(screen.getString(R.string.bt_upload_done_title));
    }

    @Test
    public void nothingPickedAndLostSession() throws Exception {
        GuideActivity home = Nas.loginToHome();
        // This test reaches the upload screen the other way, through the downloads view's own
        // upload button.
        home.findViewById(R.id.btn_downloads).performClick();
        Activity downloads = Host.open(Host.nextStarted(5000));
        downloads.findViewById(R.id.btn_upload_bt).performClick();
        BtUploadActivity screen = Host.open(Host.nextStarted(5000));
        // The folder is made after setUp but before the listing loads, so the count is 5: "..",
        // three torrents and this folder.
        new File(folder, "old torrents").mkdir();
        ListView list = openFolder(screen);
        assertEquals("a folder named like a torrent is listed once", 5, list.getAdapter().getCount());

        // Nothing is picked yet, so the button only shows a toast and starts no upload.
        screen.findViewById(R.id.bt_upload_btn).performClick();
        assertEquals(screen.getString(R.string.bt_upload_none_selected), ShadowToast.getTextOfLatestToast());

        // the DS session ends on the NAS: the app logs in to DS again and the next upload goes through
        pick(list, "bunny.torrent");
        GlobalSettingsApplication settings = (GlobalSettingsApplication) screen.getApplication();
        String oldSid = settings.getAuthId();
        // Logging the sid out directly on the NAS ends the app's DS session without the app being
        // told.
        Nas.get("/cgi-bin/Qdownload/dsReq.cgi?subfun=auth&operation=logout&sid=" + oldSid, null);
        // This attempt meets the ended session; the test waits until the app holds a new sid, and
        // the empty task list shows this attempt added nothing.
        screen.findViewById(R.id.bt_upload_btn).performClick();
        Host.waitFor("a new DS session", 10000, () -> !oldSid.equals(settings.getAuthId()));
        assertTrue(Nas.standIn.dsTasks().isEmpty());
        // The second click uses the new sid and adds the one task; the screen stays open
        // afterwards.
        screen.findViewById(R.id.bt_upload_btn).performClick();
        Host.waitFor("the upload", 10000, () -> Nas.standIn.dsTasks().size() == 1);
        assertFalse(screen.isFinishing());
    }

    /** Waits for the storage root, then opens the Torrents folder. */
    private static ListView openFolder(BtUploadActivity screen) throws Exception {
        ListView list = screen.findViewById(R.id.bt_upload_list);
        Host.waitFor("the storage root", 5000, () -> list.getAdapter().getCount() == 1);
        assertEquals("Torrents/", name(list, 0));
        shadowOf(list).performItemClick(0);
        Host.waitFor("the folder", 5000, () -> list.getAdapter().getCount() > 1);
        return list;
    }

    /**
     * Builds the row view for the position through the adapter with no recycled view and reads its
     * name text, so it sees exactly what the row would display.
     */
    private static String name(ListView list, int position) {
        return Host.text(list.getAdapter().getView(position, null, list).findViewById(R.id.bt_upload_item_name));
    }

    /**
     * Clicks the first row whose displayed name matches; a name that is not listed fails the test
     * instead of leaving the file unpicked.
     */
    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(name(list, i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
