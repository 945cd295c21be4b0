/*
 * Calls DBUtilityAP directly with the Robolectric application as the Context, and builds its rows
 * with task(). Results are checked through the raw-query cursor and through the URIs that the
 * content resolver's shadow recorded as notified. The two syncs depend on their order: each one
 * marks every row unconfirmed, upserts the rows it keeps and then deletes the rows still
 * unconfirmed.
 */
package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.dsdatatype.TaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Rows written and read back through QGProvider's URIs, by the app's own DBUtilityAP. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * For example, task("2", "5") gives id 2, name "file2.iso" and status "5".
     */
    private static TaskInfo task(String id, String status) {
        TaskInfo t = new TaskInfo();
        t.setID(id);
        t.setname("file" + id + ".iso");
        t.setstatus(status);
        return t;
    }

    @Test
    public void taskSyncWritesThroughThePlainAndNoNotifyUrisAndRawQueriesReadBack() {
        // Two syncs as the DS task list does them: mark, upsert (the last row through the notifying URI), drop the rest.
        DBUtilityAP.setTaskInfoConfirmFalse(app);
        DBUtilityAP.insertUpdateTaskInfo(app, task("1", "1"), false);
        DBUtilityAP.insertUpdateTaskInfo(app, task("2", "1"), true);
        // The first sync upserted both rows after the mark, so none is left unconfirmed and 0 rows
        // are deleted.
        assertEquals(0, DBUtilityAP.deleteTaskNotExistInDB(app));
        // Marks task 2 as already notified, so the check after the second sync can show that the
        // update kept the flag.
        DBUtilityAP.setTaskAlreadyNotify(app, task("2", "1"));

        DBUtilityAP.setTaskInfoConfirmFalse(app);
        DBUtilityAP.insertUpdateTaskInfo(app, task("2", "5"), false);
        // The second sync upserts only task 2, so task 1 is still unconfirmed and is the 1 row
        // deleted.
        assertEquals(1, DBUtilityAP.deleteTaskNotExistInDB(app));

        Cursor c = DBUtilityAP.getDsTaskInfoData(app, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("file2.iso", c.getString(c.getColumnIndex("Task_Name")));
        // The status was set as the string "5" and reads back as the int 5.
        assertEquals(5, c.getInt(c.getColumnIndex("Task_Status")));
        c.close();
        assertTrue("an update keeps the notified flag", DBUtilityAP.isTaskAlreadyNotify(app, task("2", "5")));

        List<Uri> notified = new ArrayList<>();
        // Collects every URI the resolver was notified on during the whole test.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(app.getContentResolver()).getNotifiedUris()) {
            notified.add(n.uri);
        }
        assertTrue(notified.contains(QGProvider.uriTaskInfo));
        for (Uri uri : notified) {
            // No notice went out under a URI whose path ends in "_NoNotify".
            assertFalse(uri.toString(), uri.getPath().endsWith("_NoNotify"));
        }

        // The first-enter flag stays true until insertFirstEnter writes its row.
        assertTrue(DBUtilityAP.getIsFirstEnter(app));
        DBUtilityAP.insertFirstEnter(app);
        assertFalse(DBUtilityAP.getIsFirstEnter(app));
    }
}
