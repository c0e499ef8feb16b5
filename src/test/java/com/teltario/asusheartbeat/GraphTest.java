/*
 * Robolectric tests for GraphActivity. Each test writes rows straight into the Graphics_* tables
 * of the HeartBeatSQL database through NewListDataSQL and then starts the chart screen. The tests
 * check the period label and arrow visibility, and read the static arrays that GraphActivity and
 * DrawView expose: mAvg, mDate, mDay and mPointX. Expected labels are built independently as
 * Sunday-to-Saturday weeks in yyyy/MM/dd~yyyy/MM/dd form and as months in yyyy/MM form.
 */
package com.teltario.asusheartbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    private GraphActivity graph;

    @Before
    public void setUp() {
        Phone.setUp();
        // mMode and mTouch are static and outlive an activity, so a value left by an earlier test
        // would change what the next chart shows.
        GraphActivity.mMode = false;
        Arrays.fill(DrawView.mTouch, 0);
    }

    /** Job 15: the week chart, touching a bar shows that day's box, the popup's month, back. */
    @Test
    public void chartsWeekTouchShowsDayMonthMenuAndBackOpensHistory() {
        Calendar today = Calendar.getInstance();
        // The weekday slot three days after today, with 0 for Sunday: a Friday (DAY_OF_WEEK 6)
        // gives (6 - 1 + 3) % 7 = 1, Monday. The row lands on that day of this week, which can
        // fall before or after today.
        int slot = (today.get(Calendar.DAY_OF_WEEK) - 1 + 3) % 7;
        Calendar day = sunday(today);
        day.add(Calendar.DATE, slot);
        // Max 90 and min 60 give 75 as their midpoint, and total 150 over time 2 also gives 75, so
        // the mAvg check holds either way.
        row("Graphics_All", day, 90, 60, 150, 2);
        graph = Phone.start(GraphActivity.class, null);
        assertEquals(week(today), text());
        // With data only in the current week, both arrows are hidden.
        assertEquals(View.INVISIBLE, graph.findViewById(R.id.ImageButton_left).getVisibility());
        assertEquals(View.INVISIBLE, graph.findViewById(R.id.ImageButton_right).getVisibility());

        // Before any touch, the info box area over the slot is transparent (0).
        assertEquals(0, boxAt(slot));
        View chart = ((ViewGroup) graph.findViewById(R.id.RelativeLayout_Canvas)).getChildAt(0);
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // The touch goes through the activity's dispatchTouchEvent in window coordinates, so the
        // chart's window offset is added to the bar's x; y is mid-height.
        touch(at[0] + DrawView.mPointX[slot], at[1] + chart.getHeight() / 2);
        // After the touch, the info box is drawn in its fill colour over that bar.
        assertEquals(0xff525252, boxAt(slot));
        assertEquals(75, GraphActivity.mAvg[slot]);

        // Month from the popup relabels the chart as the current yyyy/MM.
        menu(R.id.menu_month);
        assertEquals(new SimpleDateFormat("yyyy/MM", Locale.getDefault()).format(today.getTime()), text());

        // The back button leads to the history screen.
        graph.findViewById(R.id.ImageButton_back).performClick();
        assertEquals(HistoryActivity.class.getName(), Phone.next(graph).getComponent().getClassName());
    }

    /** weekInit and the arrows: Sunday..Saturday weeks back to the earliest data, then forward to today's. */
    @Test
    public void weeksRunSundayToSaturdayBetweenEarliestDataAndToday() {
        // The last day of the previous month, 1 to 31 days back, so the loop walks back only a few
        // weeks.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.DATE, -1);
        row("Graphics_All", first, 80, 70, 150, 2);
        graph = Phone.start(GraphActivity.class, null);
        Calendar shown = sunday(Calendar.getInstance());
        // Each step checks the label, the seven two-digit days in mDate, and that the right arrow
        // shows on every week but today's. The loop stops on the week holding the row and fails if
        // that takes more than seven steps or the left arrow is missing.
        for (int step = 0; ; step++) {
            assertEquals(week(shown), text());
            String[] days = new String[7];
            Calendar d = (Calendar) shown.clone();
            for (int i = 0; i < 7; i++, d.add(Calendar.DATE, 1)) {
                days[i] = String.format(Locale.ROOT, "%02d", d.get(Calendar.DAY_OF_MONTH));
            }
            assertArrayEquals(days, GraphActivity.mDate);
            assertEquals(step > 0, visible(R.id.ImageButton_right));
            if (week(shown).equals(week(first))) {
                break;
            }
            assertTrue(step < 7 && visible(R.id.ImageButton_left));
            graph.findViewById(R.id.ImageButton_left).performClick();
            shown.add(Calendar.DATE, -7);
        }
        // On the earliest week with data, the left arrow hides.
        assertEquals(false, visible(R.id.ImageButton_left));
        // Rows with max 80 and min 70 chart as 75 in their weekday slot, DAY_OF_WEEK - 1.
        assertEquals(75, GraphActivity.mAvg[first.get(Calendar.DAY_OF_WEEK) - 1]);
        // Right is pressed while the arrow shows, capped at nine presses so an arrow that never
        // hides cannot loop forever; it must end on today's week.
        for (int i = 0; i < 9 && visible(R.id.ImageButton_right); i++) {
            graph.findViewById(R.id.ImageButton_right).performClick();
        }
        assertEquals(week(Calendar.getInstance()), text());
    }

    /** monthInit and the arrows: 13 months back to a row on a month's last day, each month whole. */
    @Test
    public void monthsSpanFirstToLastDayBackToEarliestData() {
        // The day before the first of the month 12 months back is the last day of the 13th month
        // back: today in 2021/06 gives 2020/05/31.
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -12);
        last.add(Calendar.DATE, -1);
        row("Graphics_All", last, 100, 80, 270, 3);
        graph = Phone.start(GraphActivity.class, null);
        menu(R.id.menu_month);
        Calendar shown = Calendar.getInstance();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        // Fourteen months, steps 0 to 13: each label is yyyy/MM, and mDay is that month's actual
        // day count. The left arrow shows until step 13 and the right arrow from step 1.
        for (int step = 0; step <= 13; step++) {
            assertEquals(new SimpleDateFormat("yyyy/MM", Locale.getDefault()).format(shown.getTime()), text());
            assertEquals(shown.getActualMaximum(Calendar.DAY_OF_MONTH), GraphActivity.mDay);
            assertEquals(step < 13, visible(R.id.ImageButton_left));
            assertEquals(step > 0, visible(R.id.ImageButton_right));
            if (step < 13) {
                graph.findViewById(R.id.ImageButton_left).performClick();
                shown.add(Calendar.MONTH, -1);
            }
        }
        // mAvg is indexed by day - 1, so the earliest month's last day sits at mDay - 1 and holds
        // (100 + 80) / 2 = 90.
        assertEquals(90, GraphActivity.mAvg[GraphActivity.mDay - 1]);
    }

    /** The type drawer: each type charts (and bounds the arrows by) its own table; the menu's all types stays all types. */
    @Test
    public void eachTypeChartsItsOwnTable() {
        Calendar today = Calendar.getInstance();
        Calendar lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DATE, -7);
        int slot = today.get(Calendar.DAY_OF_WEEK) - 1;
        // The tables follow the order of the drawer buttons; the time button charts Graphics_All.
        String[] tables = {"Graphics_General", "Graphics_BeforeWorkOut", "Graphics_AfterWorkOut",
                "Graphics_BeforeBed", "Graphics_AfterBed", "Graphics_All"};
        int[] buttons = {R.id.ImageButton_sort_general, R.id.ImageButton_sort_before_workout,
                R.id.ImageButton_sort_after_workout, R.id.ImageButton_sort_before_bed,
                R.id.ImageButton_sort_after_bed, R.id.ImageButton_sort_time};
        for (int t = 0; t < tables.length; t++) {
            // Today each table gets 70 + t, so the charted value tells which table was read.
            row(tables[t], today, 70 + t, 70 + t, 70 + t, 1);
        }
        // Only BeforeBed (t = 3) and All (t = 5) have rows last week, so the left arrow shows for
        // exactly those two, the t >= 3 && t != 4 case.
        row("Graphics_BeforeBed", lastWeek, 90, 90, 90, 1);
        row("Graphics_All", lastWeek, 95, 95, 95, 1);
        graph = Phone.start(GraphActivity.class, null);
        graph.findViewById(R.id.ImageButton_sort).performClick();
        assertTrue(graph.findViewById(R.id.ImageButton_sort_general).isShown());
        for (int t = 0; t < tables.length; t++) {
            graph.findViewById(buttons[t]).performClick();
            assertEquals(tables[t], 70 + t, GraphActivity.mAvg[slot]);
            assertEquals(tables[t], t >= 3 && t != 4, visible(R.id.ImageButton_left));
        }

        // The menu's week charts all types again, and so must the arrows after it.
        graph.findViewById(R.id.ImageButton_sort_general).performClick();
        // After General was picked in the drawer, the menu's week charts all types again: 75 is
        // All's row for today, 70 + 5. The left arrow then reaches All's 95 from last week.
        menu(R.id.menu_week);
        assertEquals(75, GraphActivity.mAvg[slot]);
        graph.findViewById(R.id.ImageButton_left).performClick();
        assertEquals(95, GraphActivity.mAvg[lastWeek.get(Calendar.DAY_OF_WEEK) - 1]);
    }

    private static void row(String table, Calendar day, int max, int min, int total, int time) {
        // date is stored as a yyyyMMdd integer, time holds the reading count and sequence holds
        // the total as text.
        ContentValues values = new ContentValues();
        values.put("date", Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(day.getTime())));
        values.put("max", max);
        values.put("min", min);
        values.put("total", total);
        values.put("time", time);
        values.put("sequence", String.valueOf(total));
        NewListDataSQL sql = new NewListDataSQL(RuntimeEnvironment.getApplication(), "HeartBeatSQL");
        sql.getWritableDatabase().insert(table, null, values);
        sql.close();
    }

    private static Calendar sunday(Calendar day) {
        // Calendar.SUNDAY is 1, so a Wednesday (4) moves back 3 days; the clone leaves the
        // argument unchanged.
        Calendar sunday = (Calendar) day.clone();
        sunday.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        return sunday;
    }

    private static String week(Calendar day) {
        // The label's form: that week's Sunday, "~", then the Saturday 6 days later.
        SimpleDateFormat show = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        Calendar sunday = sunday(day);
        String start = show.format(sunday.getTime());
        sunday.add(Calendar.DATE, 6);
        return start + "~" + show.format(sunday.getTime());
    }

    private String text() {
        return ((TextView) graph.findViewById(R.id.TextView_week)).getText().toString();
    }

    private boolean visible(int id) {
        return graph.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void menu(int item) {
        // Opens the mode popup, then hands the item straight to onMenuItemClick.
        graph.findViewById(R.id.ImageButton_mode).performClick();
        graph.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
    }

    private void touch(float x, float y) {
        // Down, then up 50 ms later at the same spot, dispatched through the activity so the chart
        // view gets them as a real tap.
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the chart; the colour just above the bottom edge of the info box over bar slot. */
    private int boxAt(int slot) {
        View chart = ((ViewGroup) graph.findViewById(R.id.RelativeLayout_Canvas)).getChildAt(0);
        // The chart is drawn into an offscreen bitmap; mHeight 1000 would read pixel row 139.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap.getPixel(DrawView.mPointX[slot], (int) (GraphActivity.mHeight * 0.14) - 1);
    }
}
