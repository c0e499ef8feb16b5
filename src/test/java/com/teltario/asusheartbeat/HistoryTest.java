/*
 * Robolectric tests for HistoryActivity and its SwipeDismissListView. Readings enter the HeartBeat
 * table either through CompleteActivity's Save, as a user would, or by direct insert; day
 * aggregates are written straight into the Graphics_* tables. The tests tap and swipe rows with
 * synthetic touch events, then check list text, table rows, started intents, stored Google Fit
 * data points and the "Tracker" log. Swipes pass through SwipeDismissListView.onTouchEvent: a move
 * past 30% of the row's width dismisses the row through its callback, a shorter move springs back,
 * and no move stays a tap.
 */
package com.teltario.asusheartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Jobs 12-14: the history list, its share card and swipe-delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        Phone.setUp();
        // The photo directory must exist before save writes image_0.jpg into it.
        Phone.PHOTOS.mkdirs();
        db = new NewListDataSQL(RuntimeEnvironment.getApplication(), "HeartBeatSQL").getWritableDatabase();
    }

    @Test
    public void listShowsReadingsNewestFirstWithBackAndGraph() throws Exception {
        // One old reading is inserted directly, then one is saved through the screen; newest first
        // puts the saved one on top.
        reading(1, 1, 88, "2020/01/02 08:30:15.250", "old", 3);
        HistoryActivity h = save(0, "sleepy", R.id.ImageButton_type_before_bed, false);
        // max(time) is the saved reading's time, since it is later than the 2020 row.
        String time = one("SELECT max(time) FROM HeartBeat");
        ListView list = h.findViewById(R.id.swipeDismissListView);
        assertEquals(2, list.getChildCount());
        // A rate of 0 shows as "<40", and times show to the minute: the first 16 characters of
        // yyyy/MM/dd HH:mm:ss.SSS.
        row(list.getChildAt(0), "<40", time.substring(0, 16), "sleepy", R.drawable.funny_list, R.drawable.history_before_bed, true);
        // Camera 1, mode 1, type 3: accurate icon and after-workout icon, with no photo because
        // gone.jpg does not exist.
        row(list.getChildAt(1), "88", "2020/01/02 08:30", "old", R.drawable.accurate_list, R.drawable.history_after_workout, false);
        assertEquals(View.INVISIBLE, h.findViewById(R.id.ImageView_no_content).getVisibility());
        // Both ways back, the system back and the back button, start MainActivity with bIcon and
        // bIgnore true and bMode false.
        h.onBackPressed();
        h.findViewById(R.id.ImageButton_back).performClick();
        for (int i = 0; i < 2; i++) {
            Intent main = Phone.next(h);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("bIcon", false) && main.getBooleanExtra("bIgnore", false));
            assertFalse(main.getBooleanExtra("bMode", true));
        }
        h.findViewById(R.id.ImageButton_graph).performClick();
        assertEquals(GraphActivity.class.getName(), Phone.next(h).getComponent().getClassName());
    }

    @Test
    public void sortButtonsFilterByTypeModeOrTime() {
        HistoryActivity h = Phone.start(HistoryActivity.class, null);
        // With no rows, the empty image and text show.
        assertEquals(View.VISIBLE, h.findViewById(R.id.ImageView_no_content).getVisibility());
        assertEquals(View.VISIBLE, h.findViewById(R.id.TextView_no_content).getVisibility());
        for (int t = 1; t <= 4; t++) {
            // Four readings, t = 1..4, of type t and mode 1 - t % 2: odd t is mode 0 (funny), even
            // t is mode 1 (accurate), dated the 1st to the 4th.
            reading(0, 1 - t % 2, 60 + t, "2021/05/0" + t + " 10:00:00.000", "n" + t, t);
        }
        h.findViewById(R.id.ImageButton_sort).performClick();
        assertTrue(h.findViewById(R.id.ImageButton_sort_general).isShown());
        int[] buttons = {R.id.ImageButton_sort_general, R.id.ImageButton_sort_funny, R.id.ImageButton_sort_accurate,
                R.id.ImageButton_sort_before_workout, R.id.ImageButton_sort_after_workout,
                R.id.ImageButton_sort_before_bed, R.id.ImageButton_sort_after_bed, R.id.ImageButton_sort_time};
        // Expected notes per button, newest first: general is type 1, funny the odd t, accurate
        // the even t, before workout, after workout and before bed one each (types 2 to 4), after
        // bed none, time all four.
        String[] shown = {"n1;", "n3;n1;", "n4;n2;", "n2;", "n3;", "n4;", "", "n4;n3;n2;n1;"};
        for (int i = 0; i < buttons.length; i++) {
            h.findViewById(buttons[i]).performClick();
            assertEquals(shown[i], notes(h));
            // The empty text shows only when the filter leaves nothing.
            assertEquals(shown[i].isEmpty() ? View.VISIBLE : View.INVISIBLE, h.findViewById(R.id.TextView_no_content).getVisibility());
        }
    }

    @Test
    public void tapOpensShareCardAndShareSendsPicture() throws Exception {
        HistoryActivity h = save(76, "hello", R.id.ImageButton_type_general, true);
        String time = one("SELECT time FROM HeartBeat");
        // A dx of 0 never passes the touch slop, so the ListView keeps the events as a click and
        // opens the share card.
        swipe(h, 0, 0);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        assertEquals("76", text(card.findViewById(R.id.TextView_dialog_rate)));
        assertEquals(time.substring(0, 16), text(card.findViewById(R.id.TextView_dialog_time)));
        assertEquals("hello", text(card.findViewById(R.id.TextView_dialog_note)));
        File shot = new File(Environment.getExternalStorageDirectory(), "shareshot.png");
        // Deleting it first proves that this Share click wrote the picture.
        shot.delete();
        card.findViewById(R.id.Button_dialog_share).performClick();
        assertNotNull(BitmapFactory.decodeFile(shot.getPath()));
        Intent send = Phone.next(h);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + shot.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The front camera in funny mode is logged under the Tracker tag.
        assertTrue(tracked("action=Front_Funny"));
    }

    @Test
    public void shareWithoutStorageRightAsksForItThenSends() {
        // With this flag false, Share takes the permission path first.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0).edit()
                .putBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", false).commit();
        reading(1, 1, 0, "2021/05/01 10:00:00.000", "", 2);
        HistoryActivity h = Phone.start(HistoryActivity.class, null);
        ListView list = h.findViewById(R.id.swipeDismissListView);
        // performItemClick opens the card with no touch events.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Phone.idle(20);
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("<40", text(card.findViewById(R.id.TextView_dialog_rate)));
        card.findViewById(R.id.Button_dialog_share).performClick();
        // Share only asks for storage: the permission request is the only intent started, and
        // nothing is sent.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Phone.next(h).getAction());
        assertNull(Phone.next(h));
        assertTrue(tracked("action=Back_Accurate"));
        // Granting request code 1 lets the next Share send.
        h.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        card.findViewById(R.id.Button_dialog_share).performClick();
        assertEquals(Intent.ACTION_SEND, Phone.next(h).getAction());
    }

    @Test
    public void swipeDeletesReadingEverywhereShortSwipeKeepsIt() throws Exception {
        // Linked to Fit, so saving also stores a data point at the reading's time, which the
        // delete must remove.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0).edit()
                .putBoolean("sConnectFitness", true).commit();
        HistoryActivity h = save(72, "tea", R.id.ImageButton_type_general, true);
        String time = one("SELECT time FROM HeartBeat");
        String date = time.substring(0, 10).replace("/", "");
        // The stored time string is parsed back to epoch milliseconds to match Fit timestamps.
        long at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault()).parse(time).getTime();
        assertEquals(1, fitPoints(at));
        // A 50 px swipe springs back: the row, the reading and the day aggregate all stay.
        swipe(h, 0, 50);
        assertEquals("tea;", notes(h));
        assertEquals("72", one("SELECT rate FROM HeartBeat"));
        // One reading of 72 gives max, min, total, count and sequence of 72 72 72 1 72.
        assertEquals("72 72 72 1 72", day("Graphics_General", date));
        // A 200 px swipe removes the reading, both day aggregates, the Fit point and the photo
        // file, leaving the list empty.
        swipe(h, 0, 200);
        assertEquals("0", one("SELECT count(*) FROM HeartBeat"));
        assertNull(day("Graphics_General", date));
        assertNull(day("Graphics_All", date));
        assertEquals(0, fitPoints(at));
        assertFalse(new File(Phone.PHOTOS, "image_0.jpg").exists());
        assertEquals("", notes(h));
        assertEquals(View.VISIBLE, h.findViewById(R.id.ImageView_no_content).getVisibility());
    }

    @Test
    public void swipeDeleteTakesReadingOutOfDayAggregates() {
        int[] rates = {70, 90, 65, 80, 60, 75};
        for (int i = 0; i < rates.length; i++) {
            // Six readings on 2021/03/04 from 10:00 to 15:00 and one on 03/05, with aggregates set
            // by hand to match: 70 + 90 + 65 + 80 + 60 + 75 = 440.
            reading(0, 0, rates[i], "2021/03/04 1" + i + ":00:00.000", "", 1);
        }
        reading(0, 0, 100, "2021/03/05 08:00:00.000", "", 1);
        for (String table : new String[]{"Graphics_General", "Graphics_All"}) {
            aggregate(table, 20210304, 90, 60, 440, 6, "70, 90, 65, 80, 60, 75");
            aggregate(table, 20210305, 100, 100, 100, 1, "100");
        }
        HistoryActivity h = Phone.start(HistoryActivity.class, null);
        // Rows newest first: 100, 75, 60, 80, 65, 90, 70. Each swipe takes one out of both tables.
        int[] positions = {0, 0, 3, 0};
        String[] after = {
                "90 60 440 6 70, 90, 65, 80, 60, 75",   // 100, the other day's last reading: its row deleted
                "90 60 365 5 70, 90, 65, 80, 60",       // 75, one in between: max and min kept
                "80 60 275 4 70, 65, 80, 60",           // 90, the max: rescanned
                "80 65 215 3 70, 65, 80"};              // 60, the min: rescanned
        // Positions refer to the list as it stands after the earlier swipes: once 100 and 75 are
        // gone, position 3 is 90, and then 60 is on top.
        for (int i = 0; i < positions.length; i++) {
            swipe(h, positions[i], 200);
            for (String table : new String[]{"Graphics_General", "Graphics_All"}) {
                assertNull(day(table, "20210305"));
                assertEquals(after[i], day(table, "20210304"));
            }
        }
        // Three readings of the 4th remain.
        assertEquals("3", one("SELECT count(*) FROM HeartBeat"));
    }

    // A reading saved as the user does: CompleteActivity with a photo, a type, a note, Save.
    private HistoryActivity save(int rate, String note, int type, boolean front) throws Exception {
        // A 16x16 JPEG saved as image_0.jpg, the photo the saved reading keeps, which the delete
        // test expects removed.
        try (FileOutputStream out = new FileOutputStream(new File(Phone.PHOTOS, "image_0.jpg"))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CompleteActivity done = Phone.result(rate, 0, front);
        done.findViewById(type).performClick();
        ((EditText) done.findViewById(R.id.EditText_note)).setText(note);
        // Save starts HistoryActivity; its extras are passed on so the screen starts as real
        // navigation would start it.
        done.findViewById(R.id.Button_save).performClick();
        Intent next = Phone.next(done);
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        return Phone.start(HistoryActivity.class, next.getExtras());
    }

    /** A reading whose photo is gone. */
    private void reading(int camera, int mode, int rate, String time, String note, int type) {
        ContentValues v = new ContentValues();
        // A direct insert whose image is gone.jpg, a file never written, so the row shows no
        // photo.
        v.put("mode_camera", camera);
        v.put("mode_setting", mode);
        v.put("image", "gone.jpg");
        v.put("rate", rate);
        v.put("time", time);
        v.put("note", note);
        v.put("type", type);
        db.insert("HeartBeat", null, v);
    }

    private void aggregate(String table, int date, int max, int min, int total, int count, String sequence) {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("max", max);
        v.put("min", min);
        v.put("total", total);
        v.put("time", count);
        v.put("sequence", sequence);
        db.insert(table, null, v);
    }

    private String one(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // The first column of the first row as text, or null when there is no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The day's aggregate row as "max min total count sequence", or null when it has none. */
    private String day(String table, String date) {
        try (Cursor c = db.rawQuery("SELECT max, min, total, time, sequence FROM " + table + " WHERE date = ?", new String[]{date})) {
            // max, min, total, count and sequence joined by single spaces, as the expected strings
            // in the tests are written.
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4) : null;
        }
    }

    private static void row(View row, String rate, String time, String note, int mode, int type, boolean photo) {
        // Checks one list row's text, its mode and type icons by resource id, and whether a photo
        // drawable is set.
        assertEquals(rate, text(row.findViewById(R.id.TextView_rate)));
        assertEquals(time, text(row.findViewById(R.id.TextView_time)));
        assertEquals(note, text(row.findViewById(R.id.TextView_note)));
        assertEquals(mode, shadowOf(((ImageView) row.findViewById(R.id.ImageView_mode)).getDrawable()).getCreatedFromResId());
        assertEquals(type, shadowOf(((ImageView) row.findViewById(R.id.ImageView_type)).getDrawable()).getCreatedFromResId());
        assertEquals(photo, ((ImageView) row.findViewById(R.id.ImageView_photo)).getDrawable() != null);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String notes(HistoryActivity h) {
        // Idles first so list reloads and slides are finished; only attached child rows are read,
        // so off-screen rows are not counted.
        Phone.idle(20);
        ListView list = h.findViewById(R.id.swipeDismissListView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(text(list.getChildAt(i).findViewById(R.id.TextView_note))).append(';');
        }
        return s.toString();
    }

    /** A finger down on the row, moved dx to the right in four steps, lifted; dx 0 is a tap. */
    private static void swipe(HistoryActivity h, int position, float dx) {
        Phone.idle(20);
        // getChildAt(position) is the list position only while the first visible row is 0, which
        // holds for these short lists.
        ListView list = h.findViewById(R.id.swipeDismissListView);
        View row = list.getChildAt(position);
        float x = 20, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Moves go to dx/4, dx/2, 3dx/4 and dx, and the up stays at dx: dx 200 gives 50, 100,
            // 150, 200, 200. The first move past the slop starts the swipe.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, x + dx * Math.min(i, 4) / 4, y, 0);
            // Events go through the list's dispatchTouchEvent, so
            // SwipeDismissListView.onTouchEvent handles them.
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // 500 ms outlasts the 200 ms slide, so onDismiss and the reload have run before the test
        // checks.
        Phone.idle(500);
    }

    private static int fitPoints(long at) {
        int n = 0;
        // Counts the points from getStoredDataPoints whose timestamp equals the reading's time
        // exactly.
        for (DataPoint p : Fitness.HistoryApi.getStoredDataPoints()) {
            n += p.getTimestamp(TimeUnit.MILLISECONDS) == at ? 1 : 0;
        }
        return n;
    }

    private static boolean tracked(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // A substring match on the message, so any Tracker line containing the action text
            // counts.
            if (item.msg.contains(action)) {
                return true;
            }
        }
        return false;
    }
}
