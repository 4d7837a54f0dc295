/*
 * Checks writing feedings to a text file and reading such files back, using the FeedTimer folder
 * inside the public Downloads directory on external storage mounted through Robolectric. Storage
 * permission is granted through the shadow application, export and import are started from the
 * history's menu, and each import's outcome is read from the latest toast. The tests reuse the
 * history helpers and the timestamp function of HistoryActivityTest.
 */
package com.lanvarex.feedtimer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvarex.feedtimer.activity.HistoryActivity;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.feedtimer.model.FeedingEvent.KindOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static com.lanvarex.feedtimer.HistoryActivityTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportExportTest extends AppTest {
    /**
     * Both storage permissions are granted together and passed as a pair to the history's
     * permission callback.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private File folder;

    @Before
    public void mountStorage() {
        // Runs before each test, so every test starts with storage mounted; the missing-storage
        // test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "FeedTimer");
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private File write(String name, String content) throws IOException {
        // Nothing may have created the folder yet; mkdirs creates it and leaves an existing one as
        // it is.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        return file;
    }

    private File export(HistoryActivity history) {
        clickMenu(history, "Export");
        // The folder must hold exactly one file afterwards, so this helper only suits tests that
        // wrote no earlier file.
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** Import as the user does it: the menu item, then the file from the list. */
    private static String importFile(HistoryActivity history, String name) {
        clickMenu(history, "Import");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = chooser.getListView();
        // Every list item whose text equals the name is clicked; the click runs the import, and
        // idle lets its work finish before the toast is read.
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(files.getItemAtPosition(i).toString())) {
                files.performItemClick(null, i, i);
            }
        }
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exportWritesAHeaderAndAFeedLinePerFeeding() throws IOException {
        addEvent(at(1, 9, 0), at(1, 9, 20), KindOf.LEFT_BREAST);
        addEvent(at(1, 12, 0), at(1, 12, 5), KindOf.NUTRITION);
        HistoryActivity history = HistoryActivityTest.openHistory();
        clickMenu(history, "Export");
        // Without permission, Export only asks for it with request code 1 and writes nothing; the
        // folder may not exist yet.
        assertEquals(1, shadowOf(history).getLastRequestedPermission().requestCode);
        assertTrue(!folder.exists() || folder.list().length == 0);

        grant();
        // The callback is called by hand with the same request code, as the framework would after
        // the user allows it, and the export then runs.
        history.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name is exp_ plus a date and a four-digit time, then .txt.
        assertTrue(files[0].getName().matches("exp_\\d{4}-\\d\\d-\\d\\d_\\d{4}\\.txt"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals("# FEED, Baby name, Begin time, End time, Left/Right/Bottle, Amount, Notes", lines.get(0));
        assertTrue(lines.contains("FEED, BabyName, 2024-03-01 09:00:00, 2024-03-01 09:20:00, LEFT_BREAST, 0, "));
        // One header line plus one line per feeding: 2 feedings give 3 lines. Fields are
        // comma-space separated, a zero amount is still written, and an empty note leaves a
        // trailing ", ".
        assertEquals(3, lines.size());
        assertEquals("Events exported to " + files[0].getName(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importCreatesUpdatesAndSkipsLines() throws IOException {
        grant();
        // The file holds a comment, three valid feedings and six skipped lines: three other record
        // types, a start that is no date, a start after its end, and an amount that is no number.
        // The valid lines show that ';' also separates fields, letting a note hold commas, that
        // "Bottle" names the NUTRITION kind, and that a quoted note may span a line break and hold
        // backslash-escaped quotes.
        write("feeds.csv", "# comment\n"
                + "FEED, Anna, 2024-03-01 09:00:00, 2024-03-01 09:20:00, LEFT_BREAST, 0, plain\n"
                + "FEED; Anna; 2024-03-01 12:00:00; 2024-03-01 12:10:00; Bottle; 90; one, two\n"
                + "FEED, Anna, 2024-03-02 15:00:00, 2024-03-02 15:30:00, RIGHT_BREAST, 0, \"first\n"
                + "second \\\"quoted\\\"\"\n"
                + "BABY, Anna\n"
                + "WEIGHT, 2024-03-01, 4000\n"
                + "SLEEP, 2024-03-01\n"
                + "FEED, Anna, yesterday, 2024-03-01 16:00:00, LEFT_BREAST, 0, bad date\n"
                + "FEED, Anna, 2024-03-01 18:00:00, 2024-03-01 17:00:00, LEFT_BREAST, 0, start after end\n"
                + "FEED, Anna, 2024-03-01 19:00:00, 2024-03-01 19:10:00, LEFT_BREAST, x, bad amount\n");
        HistoryActivity history = HistoryActivityTest.openHistory();
        assertEquals(0, HistoryActivityTest.adapter(history).getGroupCount());

        assertEquals("3 new events created, \n0 events updated, \n6 lines skipped.", importFile(history, "feeds.csv"));
        assertEquals(2, HistoryActivityTest.adapter(history).getGroupCount());
        FeedingEvent bottle = db().getFeedingEvent(new Date(at(1, 12, 0)));
        assertEquals(KindOf.NUTRITION, bottle.getKindOf());
        assertEquals(90, bottle.getAmount());
        assertEquals("one, two", bottle.getNote());
        assertEquals("first\nsecond \"quoted\"", db().getFeedingEvent(new Date(at(2, 15, 0))).getNote());

        // Importing the same file again updates the three stored feedings instead of adding them;
        // the comment line is never counted as skipped.
        assertEquals("0 new events created, \n3 events updated, \n6 lines skipped.", importFile(history, "feeds.csv"));
        assertEquals(3, db().getAllFeedingEvents().size());
    }

    @Test
    public void anExportImportedBackUpdatesItsFeedings() {
        grant();
        // The start carries 123 ms beyond whole seconds, which the seconds-only export format
        // cannot hold, yet re-import still updates both feedings instead of creating new ones.
        long start = System.currentTimeMillis() - 30 * MIN + 123;
        // The note holds a comma, quotes and a line break, so its round trip exercises the quoting
        // on both sides.
        FeedingEvent event = new FeedingEvent(null, "BabyName", new Date(start), new Date(start + 600000),
                KindOf.BOTH_BREASTS, 60, "a, \"b\"\nc");
        db().addFeedingEvent(event);
        FeedingEvent calm = new FeedingEvent(null, "BabyName", new Date(start - 5 * MIN), new Date(start - MIN),
                KindOf.LEFT_BREAST, 0, "slept after, calm");
        db().addFeedingEvent(calm);
        HistoryActivity history = HistoryActivityTest.openHistory();
        String exported = export(history).getName();

        // With no line skipped, the message ends after the updated count.
        assertEquals("0 new events created, \n2 events updated.", importFile(history, exported));
        assertEquals(2, db().getAllFeedingEvents().size());
        assertEquals("slept after, calm", db().getFeedingEvent(calm.getStartTime()).getNote());
        FeedingEvent both = db().getFeedingEvent(event.getStartTime());
        assertEquals("a, \"b\"\nc", both.getNote());
        assertEquals(KindOf.BOTH_BREASTS, both.getKindOf());
    }

    @Test
    public void missingStorageOrFilesAreReported() {
        grant();
        HistoryActivity history = HistoryActivityTest.openHistory();
        // With permission granted but no file in the folder, Import shows a dialog naming the
        // folder instead of a file list.
        clickMenu(history, "Import");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No file found in " + folder.getAbsolutePath(),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());

        // Once storage is unmounted, Export reports it in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        clickMenu(history, "Export");
        assertEquals("External storage is not mounted", ShadowToast.getTextOfLatestToast());
    }
}
