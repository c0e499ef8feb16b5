/*
 * Robolectric tests that drive the measurement result screen, CompleteActivity, through its
 * buttons and check what follows: the HeartBeatSQL rows, the photo file, the stored fitness data
 * points and the next screen opened. Each test creates the screen through complete() after seeding
 * flags with prefs(), then reads the database back through rows(). rows() opens one readable
 * NewListDataSQL connection lazily and flattens every result row into a "|"-joined string, so a
 * whole table is checked with one list equality. setUp saves the default uncaught-exception
 * handler and tearDown puts it back, because the crash-log test replaces it.
 */
package com.teltario.asusheartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Jobs 11 (result screen), 17 (database upgrade) and 18 (debug crash log). */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    /**
     * Pattern of the saved time column; its "yyyy/MM/dd" prefix with the slashes dropped gives the
     * yyyyMMdd day key of the aggregate tables.
     */
    private static final String STAMP = "yyyy/MM/dd HH:mm:ss.SSS";
    /**
     * Shared column list for the day aggregate tables; through rows() a row reads
     * date|max|min|total|time|sequence, where time is the day's reading count and sequence the
     * rates in save order, e.g. "d|80|65|145|2|80, 65".
     */
    private static final String AGGREGATE = "SELECT date, max, min, total, time, sequence FROM ";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Default handler as it was before the test, restored in tearDown.
     */
    private Thread.UncaughtExceptionHandler original;
    /**
     * Null until the first rows() call opens it; then reused for the rest of the test.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        Phone.setUp();
        original = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        // Without this, the collecting handler installed by the crash test, and anything the debug
        // screen chains onto it, would stay in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void saveRecordsTheReadingAndOpensHistory() throws Exception {
        // Turns on the fitness write checked at the end of the test.
        prefs("sConnectFitness");
        File photo = photo();
        // Counted first so the check below looks only at the point this save adds, whatever
        // earlier tests left in the history.
        int fitBefore = Fitness.HistoryApi.getStoredDataPoints().size();
        // Rate 72 on the back camera (front = false).
        CompleteActivity screen = complete(72, false);
        assertEquals("72BPM", text(screen, R.id.TextView_message_rate));
        screen.findViewById(R.id.ImageButton_type_before_bed).performClick();
        assertEquals("Before bed", text(screen, R.id.TextView_type));
        ((EditText) screen.findViewById(R.id.EditText_note)).setText("  after tea \n");
        screen.findViewById(R.id.Button_save).performClick();

        Intent next = Phone.next(screen);
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a false here shows the screen really passed the back camera's
        // mode.
        assertFalse(next.getBooleanExtra("bMode", true));
        String time = rows("SELECT time FROM HeartBeat").get(0);
        // The stamp carries milliseconds, e.g. "yyyy/MM/dd HH:mm:ss.SSS" filled in.
        assertTrue(time, time.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        // The screen shows the stamp cut to the minute: its first 16 characters, "yyyy/MM/dd
        // HH:mm".
        assertEquals(time.substring(0, 16), text(screen, R.id.TextView_message_time));
        long opened = new SimpleDateFormat(STAMP, Locale.getDefault()).parse(time).getTime();
        // Within a minute of now, so the stamp is taken when the screen runs and is not a fixed
        // value.
        assertTrue(Math.abs(System.currentTimeMillis() - opened) < 60_000);
        // Expected row: mode_camera 1, mode_setting 1, the photo name, rate 72, the stamp, the
        // trimmed note and type 4 for Before bed.
        assertEquals(Arrays.asList("1|1|image_0.jpg|72|" + time + "|after tea|4"),
                rows("SELECT mode_camera, mode_setting, image, rate, time, note, type FROM HeartBeat"));
        String day = time.substring(0, 10).replace("/", "");
        // One reading gives max = min = total = 72, count 1 and sequence "72"; it lands in its
        // type's table and in Graphics_All, but not in Graphics_General.
        assertEquals(Arrays.asList(day + "|72|72|72|1|72"), rows(AGGREGATE + "Graphics_BeforeBed"));
        assertEquals(Arrays.asList(day + "|72|72|72|1|72"), rows(AGGREGATE + "Graphics_All"));
        assertEquals(0, rows("SELECT * FROM Graphics_General").size());
        assertTrue("Save keeps the photo for the history", photo.exists());

        List<DataPoint> fit = Fitness.HistoryApi.getStoredDataPoints();
        assertEquals(fitBefore + 1, fit.size());
        DataPoint point = fit.get(fit.size() - 1);
        assertEquals(72f, point.getValue(Field.FIELD_BPM).asFloat(), 0f);
        // The fitness point carries the same instant as the saved stamp, to the millisecond.
        assertEquals(opened, point.getTimestamp(TimeUnit.MILLISECONDS));
    }

    @Test
    public void discardAndBackDeleteThePhotoAndReturnToTheCamera() {
        // Front camera leaves through Discard and back camera through the back key, so both exits
        // and both modes are covered.
        for (boolean front : new boolean[] {true, false}) {
            File photo = photo();
            CompleteActivity screen = complete(35, front);
            // A rate below 40, such as 35, is shown as "<40" instead of the number.
            assertEquals("<40", text(screen, R.id.TextView_message_rate));
            if (front) {
                screen.findViewById(R.id.Button_discard).performClick();
            } else {
                screen.onBackPressed();
            }
            Intent next = Phone.next(screen);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("bIcon", false));
            // The default is !front, so the check fails if the extra is missing; it must echo the
            // camera used.
            assertEquals(front, next.getBooleanExtra("bMode", !front));
            assertTrue(screen.isFinishing());
            assertFalse("photo left after " + (front ? "Discard" : "back"), photo.exists());
        }
        // Neither exit stores a reading.
        assertEquals(0, rows("SELECT * FROM HeartBeat").size());
    }

    @Test
    public void debugDiscardInsertsAThousandRandomReadings() throws Exception {
        // Debug mode changes what Discard does on this screen.
        prefs("sDebug");
        CompleteActivity screen = complete(72, true);
        // Snapshot of live threads, so the worker started by the click can be told apart
        // afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        screen.findViewById(R.id.Button_discard).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is nested in CompleteActivity are waited on, each for at
            // most two minutes.
            if (!before.contains(thread) && thread.getClass().getEnclosingClass() == CompleteActivity.class) {
                thread.join(120_000);
            }
        }
        // Runs the main-looper work the worker posted, such as closing the progress dialog.
        Phone.idle(0);

        assertEquals(Arrays.asList("1000"), rows("SELECT count(*) FROM HeartBeat"));
        String rates = rows("SELECT sum(rate) FROM HeartBeat").get(0);
        // Each reading adds once to its day in Graphics_All, so the counts sum to 1000 and the
        // totals sum to the same value as the rates in HeartBeat.
        assertEquals(Arrays.asList("1000|" + rates), rows("SELECT sum(time), sum(total) FROM Graphics_All"));
        int perType = 0;
        // total() gives 0.0 for an empty table, so the CAST yields 0 and not null when a type got
        // no readings; the five counts summing to 1000 means each reading went to exactly one type
        // table.
        for (String table : new String[] {"General", "BeforeWorkOut", "AfterWorkOut", "BeforeBed", "AfterBed"}) {
            perType += Integer.parseInt(rows("SELECT CAST(total(time) AS INT) FROM Graphics_" + table).get(0));
        }
        assertEquals(1000, perType);
        assertFalse(dialog.isShowing());
        // No next screen and not finishing: in debug mode Discard keeps the user on this screen.
        assertNull("debug Discard stays", Phone.next(screen));
        assertFalse(screen.isFinishing());
    }

    /** The type buttons reach the row and the right table; one day's readings fold into max, min, total, count, sequence. */
    @Test
    public void savesFoldIntoTheDayAggregateOfTheirTypeAndOfAll() {
        int general = R.id.ImageButton_type_general, afterWork = R.id.ImageButton_type_after_workout;
        int beforeWork = R.id.ImageButton_type_before_workout, afterBed = R.id.ImageButton_type_after_bed;
        // clicks[i] are the type buttons pressed before save i, and the last press wins, e.g.
        // before bed then before workout ends as Before workout; an empty list keeps the default,
        // General.
        int[][] clicks = {{}, {afterWork}, {afterWork}, {afterWork}, {R.id.ImageButton_type_before_bed, beforeWork},
            {beforeWork, afterBed}, {afterBed, general}};
        int[] rates = {80, 70, 95, 60, 85, 50, 65};
        String[] labels = {"General", "After workout", "After workout", "After workout", "Before workout",
            "After waking up", "General"};
        for (int i = 0; i < rates.length; i++) {
            CompleteActivity screen = complete(rates[i], true);
            for (int button : clicks[i]) {
                screen.findViewById(button).performClick();
            }
            assertEquals(labels[i], text(screen, R.id.TextView_type));
            screen.findViewById(R.id.Button_save).performClick();
        }
        // Type codes seen in the rows: General 1, Before workout 2, After workout 3, After waking
        // up 5.
        assertEquals(Arrays.asList("80|1", "70|3", "95|3", "60|3", "85|2", "50|5", "65|1"),
                rows("SELECT rate, type FROM HeartBeat ORDER BY _ID"));
        String d = rows("SELECT time FROM HeartBeat").get(0).substring(0, 10).replace("/", "");
        // General gets 80 and 65: max 80, min 65, total 145, count 2, sequence in save order.
        assertEquals(Arrays.asList(d + "|80|65|145|2|80, 65"), rows(AGGREGATE + "Graphics_General"));
        // After workout gets 70, 95 and 60: max 95, min 60, total 225, count 3.
        assertEquals(Arrays.asList(d + "|95|60|225|3|70, 95, 60"), rows(AGGREGATE + "Graphics_AfterWorkOut"));
        assertEquals(Arrays.asList(d + "|85|85|85|1|85"), rows(AGGREGATE + "Graphics_BeforeWorkOut"));
        assertEquals(Arrays.asList(d + "|50|50|50|1|50"), rows(AGGREGATE + "Graphics_AfterBed"));
        assertEquals(0, rows("SELECT * FROM Graphics_BeforeBed").size());
        // All gets all seven rates: max 95, min 50, total 505, count 7.
        assertEquals(Arrays.asList(d + "|95|50|505|7|80, 70, 95, 60, 85, 50, 65"), rows(AGGREGATE + "Graphics_All"));
    }

    @Test
    public void upgradeFromVersion1BuildsTheDayAggregates() {
        // Builds a version-1 file by hand with only the HeartBeat table, under the name the app
        // opens.
        File path = app.getDatabasePath("HeartBeatSQL");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table HeartBeat(_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "mode_camera INT,mode_setting INT,image VARCHAR,rate INT,time VARCHAR,note VARCHAR,type INT)");
        old.setVersion(1);
        long now = System.currentTimeMillis();
        // One day back and three days back, so the readings fall on two separate day keys.
        String d1 = new SimpleDateFormat(STAMP, Locale.getDefault()).format(now - 86_400_000L);
        String d2 = new SimpleDateFormat(STAMP, Locale.getDefault()).format(now - 3 * 86_400_000L);
        // Each entry is time, rate and type: type 1 for General, 3 for After workout.
        Object[][] readings = {{d1, 70, 1}, {d2, 100, 1}, {d1, 90, 1}, {d1, 80, 3}, {d1, 60, 1}};
        for (Object[] r : readings) {
            ContentValues values = new ContentValues();
            values.put("time", (String) r[0]);
            values.put("rate", (Integer) r[1]);
            values.put("type", (Integer) r[2]);
            old.insert("HeartBeat", null, values);
        }
        old.close();

        // Opening through NewListDataSQL moves the file to version 2 and must build the aggregates
        // from the existing rows.
        assertEquals(2, new NewListDataSQL(app, "HeartBeatSQL").getReadableDatabase().getVersion());
        String k1 = d1.substring(0, 10).replace("/", ""), k2 = d2.substring(0, 10).replace("/", "");
        // d1's General readings 70, 90 and 60 give max 90, min 60, total 220, count 3; d2 holds
        // only 100. Ordered by _ID, d1's row comes first.
        assertEquals(Arrays.asList(k1 + "|90|60|220|3|70, 90, 60", k2 + "|100|100|100|1|100"),
                rows(AGGREGATE + "Graphics_General ORDER BY _ID"));
        assertEquals(Arrays.asList(k1 + "|80|80|80|1|80"), rows(AGGREGATE + "Graphics_AfterWorkOut"));
        // All for d1 also takes the type-3 reading 80: total 300, count 4, sequence in insert
        // order 70, 90, 80, 60.
        assertEquals(Arrays.asList(k1 + "|90|60|300|4|70, 90, 80, 60", k2 + "|100|100|100|1|100"),
                rows(AGGREGATE + "Graphics_All ORDER BY _ID"));
        assertEquals(0, rows("SELECT * FROM Graphics_BeforeBed").size());
        // The upgrade leaves all five original readings in place.
        assertEquals(Arrays.asList("5"), rows("SELECT count(*) FROM HeartBeat"));
    }

    @Test
    public void debugCrashIsLoggedThenHandedOn() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // Installed before the debug screen is created, so any handler the screen sets up can hand
        // the crash on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        prefs("sDebug");
        complete(72, true);
        // nanoTime makes the message unique, so this run's log file can be told apart from older
        // ones.
        RuntimeException crash = new RuntimeException("ResultTest crash " + System.nanoTime());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        List<String> logs = new ArrayList<>();
        // listFiles() returns null when the folder is missing; the loop then reads nothing and the
        // count check fails.
        File[] files = new File("/sdcard/HBP_Log").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String log = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
            if (log.contains(crash.getMessage())) {
                logs.add(log);
                // Matching files are deleted so a rerun does not find this crash twice.
                files[i].delete();
            }
        }
        assertEquals(Arrays.asList(crash), handed);
        assertEquals(1, logs.size());
        String log = logs.get(0);
        // The log starts with a "yyyy-MM-dd HH:mm:ss " stamp; (?s) lets ".*" run across the stack
        // trace's newlines.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*"));
        assertTrue(log, log.contains(crash.toString()));
        // The log holds the stack trace, down to this test method's frame.
        assertTrue(log, log.contains("at " + getClass().getName() + ".debugCrashIsLoggedThenHandedOn"));
    }

    private void prefs(String key) {
        // commit() writes at once, so a screen created right after reads the flag.
        app.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
    }

    /** The photo MainActivity saved for this measurement. */
    private static File photo() {
        // Writes a small file where the screen looks for image_0.jpg, so tests can see whether it
        // is kept or deleted.
        File photo = new File(Phone.PHOTOS, "image_0.jpg");
        try {
            Phone.PHOTOS.mkdirs();
            Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        } catch (Exception e) {
            // A file write failure fails the test instead of needing a throws clause.
            throw new AssertionError(e);
        }
        return photo;
    }

    /** CompleteActivity after an accurate measurement. */
    private static CompleteActivity complete(int bpm, boolean front) {
        return Phone.result(bpm, 1, front);
    }

    private static String text(CompleteActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Each row of the query as its columns joined with "|". */
    private List<String> rows(String sql) {
        // Opened on first use only, and then kept for the whole test.
        if (db == null) {
            db = new NewListDataSQL(app, "HeartBeatSQL").getReadableDatabase();
        }
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion or read fails.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString renders numbers as text, and a null column is appended as "null",
                    // e.g. "72|72|72".
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
