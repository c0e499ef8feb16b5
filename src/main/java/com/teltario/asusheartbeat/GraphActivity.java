/*
 * Shows recorded heart-rate statistics one week or one month at a time, chosen by the static mMode
 * flag, and filtered by one of six measurement types, each read from its own SQLite table.
 * onCreate runs settingInit (screen size, density, database, layout), then dataInit (query, fill
 * the public static arrays mMax, mMin, mAvg, mTime and the labels mDate, mWeek, mMonth), then
 * viewInit (bind widgets, attach a DrawView); each step reads state the previous one set. The
 * arrow, sort and mode buttons all re-run dataInit and invalidate the DrawView, while touches on
 * the DrawView mark one slot in DrawView.mTouch. weekInit, monthInit, checkMin and checkMax all
 * write the shared mDateStart/End fields, so whichever ran last decides the query range.
 */
package com.teltario.asusheartbeat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.navdrawer.SimpleSideDrawer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OnTouchListener for the DrawView it adds in viewInit, and OnMenuItemClickListener for
 * the week/month popup opened by the mode button.
 */
public class GraphActivity extends Activity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener {
	
	private SimpleSideDrawer mSimpleSideDrawer;
	private TextView mTextViewDate;
	private ImageView mImageViewWeekHover, mImageViewBar, mImageViewBarHover, mImageViewHoverBack, 
	mImageViewHoverMode, mImageViewHoverSort, mImageViewSortListMask, mImageViewStatusBar;
	private ImageButton mImageButtonSort, mImageButtonLeft, mImageButtonRight, mImageButtonBack, mImageButtonMode;
	private ImageButton mImageButtonSortTime, mImageButtonSortGeneral, mImageButtonSortAfterBed, 
	mImageButtonSortBeforeBed, mImageButtonSortAfterWorkout, mImageButtonSortBeforeWorkout;
	private AdView mAdView;
	private RelativeLayout mRelativeLayout;
	private SQLiteDatabase mSQLiteDatabase;
	/**
	 * mCalendar is the anchor that the arrow buttons shift; mToday holds its current time and
	 * feeds the labels and the range helpers.
	 */
	private Date mToday;
	private Calendar mCalendar;
	/**
	 * The query format yields yyyyMMdd strings that dataInit and the helpers parse with
	 * Integer.valueOf, so dates pass between methods as ints.
	 */
	private SimpleDateFormat mSimpleDateFormatShow = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()), 
			mSimpleDateFormatQuery = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	private DrawView mDrawView;
	/**
	 * One hit rectangle per possible slot; 31 covers the longest month, and week mode uses only
	 * indexes 0 to 6. locationInit refills them on every touch.
	 */
	private Rect[] mRect = new Rect[31];
	/**
	 * Navigation bounds as yyyyMMdd ints: the first day of the week or month holding the earliest
	 * record, and the last day of the current week or month. Only dataInit's current-period case
	 * sets them.
	 */
	private int mCheckMax = 0, mCheckMin = 0;
	/**
	 * Current measurement type, one of the TYPE_ constants; dataInit maps it to a table name.
	 */
	private int mType = 0;
	/**
	 * The pixel width of the right-hand strip in dispatchTouchEvent. Each value is 130 scaled by
	 * its density factor, for example 130 × 1.5 = 195 and 130 × 3 = 390.
	 */
	private static final int MDPI_STRIP_WIDTH = 130, TVDPI_STRIP_WIDTH = 172, HDPI_STRIP_WIDTH = 195, 
			XHDPI_STRIP_WIDTH = 260, XXHDPI_STRIP_WIDTH = 390, XXXHDPI_STRIP_WIDTH = 520;
	/**
	 * Each type selects its own table in dataInit; TYPE_ALL is what the time button and both mode
	 * switches restore.
	 */
	private static final int TYPE_ALL = 0, TYPE_GENERAL = 1, 
			TYPE_BEFORE_WORKOUT = 2, TYPE_AFTER_WORKOUT = 3, 
			TYPE_BEFORE_BED = 4, TYPE_AFTER_BED = 5;
	/**
	 * Model names compared case-insensitively with Build.MODEL in checkNoAdViewDevice.
	 */
	private String[] mNoAdView = { "K01Q", "FE375" };
	/**
	 * The initial table name is replaced in dataInit before any query runs. The ForShow strings
	 * use yyyy/MM/dd and the ForQuery strings yyyyMMdd; both pairs are written by weekInit or
	 * monthInit.
	 */
	private String mDataBaseName = "HeartBeatSQL", mTableNameGraph = "Graphics",
			mDateStartForShow = "", mDateStartForQuery = "", 
			mDateEndForShow = "", mDateEndForQuery = "", mDPI = "";
	private NewListDataSQL mNewListDataSQL = new NewListDataSQL(this, mDataBaseName);
	/**
	 * Whether the previous and next arrows may be shown; computed at the end of dataInit and
	 * applied to the buttons by each caller.
	 */
	private boolean mIsShowLeft = false, mIsShowRight = false;

	/**
	 * Two-digit day-of-month labels for the seven days of the shown week, Sunday first; only week
	 * mode rebuilds it.
	 */
	public static String[] mDate;
	/**
	 * Per-slot statistics filled by dataInit; the slot is day-of-week minus one in week mode and
	 * day-of-month minus one in month mode.
	 */
	public static int[] mAvg = new int[31], mMax = new int[31], mMin = new int[31], mTime = new int[31];
	public static String mWeek = "", mMonth = "", mYear = "";
	/**
	 * mInch is the size bucket from getScreenInch (4, 5, 7 or 10), mDay the length of the shown
	 * month, mNumber today's DAY_OF_WEEK, and mStatusBar and mActionBar are 25 and 48 dp in
	 * pixels.
	 */
	public static int mNumber, mHeight, mWidth, mDay, mInch, mStatusBar, mActionBar;
	public static float mDensity;
	/**
	 * false for week mode, true for month mode. Being static it outlives this activity, so a new
	 * instance opens in the mode last chosen.
	 */
	public static boolean mMode;
	/**
	 * Week and month steps share the values -1, 0 and 1; dataInit tells them apart only through
	 * mMode.
	 */
	private static final int THIS_WEEK = 0, LAST_WEEK = -1, NEXT_WEEK = 1,
			THIS_MONTH = 0, LAST_MONTH = -1, NEXT_MONTH = 1;
	/**
	 * Matches Calendar.SUNDAY, the first DAY_OF_WEEK value.
	 */
	private static final int SUNDAY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// settingInit must come first because it opens mSQLiteDatabase and sets the content view;
		// dataInit then fills mWeek or mMonth and the arrow flags, which viewInit reads while
		// binding widgets.
		settingInit();
		// THIS_WEEK equals THIS_MONTH, so this loads the current month instead when mMode was left
		// true.
		dataInit(THIS_WEEK, TYPE_ALL);
		viewInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the ad view, drops drawable references from the buttons and images, then closes
		// the database before its helper.
		mAdView.destroy();
		
		mImageButtonBack.setImageDrawable(null);
		mImageButtonLeft.setImageDrawable(null);
		mImageButtonRight.setImageDrawable(null);
		mImageButtonSort.setImageDrawable(null);
		mImageButtonSortGeneral.setImageDrawable(null);
		mImageButtonSortBeforeWorkout.setImageDrawable(null);
		mImageButtonSortAfterWorkout.setImageDrawable(null);
		mImageButtonSortBeforeBed.setImageDrawable(null);
		mImageButtonSortAfterBed.setImageDrawable(null);
		mImageButtonSortTime.setImageDrawable(null);
		
		mImageViewBar.setImageDrawable(null);
		mImageViewBarHover.setImageDrawable(null);
		mImageViewHoverBack.setImageDrawable(null);
		mImageViewHoverSort.setImageDrawable(null);
		mImageViewSortListMask.setImageDrawable(null);
		mImageViewWeekHover.setImageDrawable(null);
		
		mSQLiteDatabase.close();
		mNewListDataSQL.close();
	}

	@Override
	public void onBackPressed() {
		// Same as the on-screen back button: calls DrawView.clean(), opens HistoryActivity and
		// finishes this activity.
		DrawView.clean();
		
		Intent intent = new Intent();
		intent.setClass(this, HistoryActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches left of the right-hand strip close the sort overlays; the event is passed on
		// either way. On an XXHDPI screen 1080 px wide the cutoff is 1080 − 390 = 690 px. If mDPI
		// matches no name, stripWidth stays 0 and any touch up to the full width hides them.
		int stripWidth = 0;

		if (mDPI == "MDPI")
			stripWidth = MDPI_STRIP_WIDTH;
		else if (mDPI == "TVDPI")
			stripWidth = TVDPI_STRIP_WIDTH;
		else if (mDPI == "HDPI")
			stripWidth = HDPI_STRIP_WIDTH;
		else if (mDPI == "XHDPI")
			stripWidth = XHDPI_STRIP_WIDTH;
		else if (mDPI == "XXHDPI")
			stripWidth = XXHDPI_STRIP_WIDTH;
		else if (mDPI == "XXXHDPI")
			stripWidth = XXXHDPI_STRIP_WIDTH;

		if (ev.getX() <= mWidth - stripWidth) {
			mImageViewBarHover.setVisibility(View.INVISIBLE);
			mImageViewSortListMask.setVisibility(View.INVISIBLE);
			mImageViewWeekHover.setVisibility(View.INVISIBLE);
			// Restores the normal sort icon that SortButtonListener swaps for the pressed one.
			mImageButtonSort.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_normal));
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Items come from R.menu.graph, inflated in ModeButtonListener; unknown ids return false
		// so the click is not consumed.
		switch (item.getItemId()) {

		case R.id.menu_week:

			Week();
			return true;

		case R.id.menu_month:

			Month();
			return true;

		default:

			return false;

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hit rectangles are rebuilt from DrawView.mPointX on each event, so they follow the x
		// positions the view holds at that moment.
		locationInit();

		// Week mode tests 7 slots, month mode all 31. Each flag is cleared and set to 1 only if
		// its rectangle contains the point; the view is redrawn only on a hit.
		if (mMode == false) {

			for (int i = 0; i < 7; i++) {

				DrawView.mTouch[i] = 0;

				if (mRect[i].contains((int) event.getX(), (int) event.getY())) {

					DrawView.mTouch[i] = 1;
					mDrawView.invalidate();
				}
			}

		} else {

			for (int i = 0; i < 31; i++) {

				DrawView.mTouch[i] = 0;

				if (mRect[i].contains((int) event.getX(), (int) event.getY())) {

					DrawView.mTouch[i] = 1;
					mDrawView.invalidate();
				}
			}

		}

		// Returning true consumes the gesture, so move events after the down keep arriving and are
		// tested again.
		return true;
	}

	/**
	 * Returns to HistoryActivity, matching onBackPressed.
	 */
	private class BackButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DrawView.clean();
			
			Intent intent = new Intent();
			intent.setClass(GraphActivity.this, HistoryActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Steps back one week or one month from mCalendar, then shows the new label and applies the
	 * arrow flags dataInit just computed.
	 */
	private class LeftButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (mMode == false) {

				dataInit(LAST_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(LAST_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			// DrawView.clean() runs after dataInit has refilled the statics and before the redraw.
			DrawView.clean();

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Mirror of LeftButtonListener, stepping forward one week or one month.
	 */
	private class RightButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (mMode == false) {

				dataInit(NEXT_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(NEXT_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			DrawView.clean();

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Toggles the right drawer and shows the dimming overlays with the pressed sort icon;
	 * dispatchTouchEvent hides them on the next touch outside the right strip.
	 */
	private class SortButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DrawView.clean();
			mDrawView.invalidate();
			mSimpleSideDrawer.toggleRightDrawer();
			mImageViewBarHover.setVisibility(View.VISIBLE);
			mImageViewSortListMask.setVisibility(View.VISIBLE);
			mImageViewWeekHover.setVisibility(View.VISIBLE);
			mImageButtonSort.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_pressed));
		}
	}

	/**
	 * Shows the week/month popup anchored to the mode button; the choice arrives in
	 * onMenuItemClick.
	 */
	private class ModeButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DrawView.clean();
			mDrawView.invalidate();
			PopupMenu popupMenu = new PopupMenu(GraphActivity.this, v);
			popupMenu.setOnMenuItemClickListener(GraphActivity.this);
			popupMenu.inflate(R.menu.graph);
			popupMenu.show();
		}
	}

	/**
	 * Each sort listener marks its own button pressed and the other five normal, stores its type,
	 * and reloads the current week or month, not the one on screen. Going through THIS_WEEK or
	 * THIS_MONTH also recomputes mCheckMin from the new type's table.
	 */
	private class SortGeneralButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_general_pressed));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_time_normal));

			mType = TYPE_GENERAL;

			if (mMode == false) {

				dataInit(THIS_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(THIS_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Same pattern as SortGeneralButtonListener, with TYPE_BEFORE_WORKOUT.
	 */
	private class SortBeforeWorkoutButtonListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_general_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_workout_pressed));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_time_normal));

			mType = TYPE_BEFORE_WORKOUT;

			if (mMode == false) {

				dataInit(THIS_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(THIS_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Same pattern, with TYPE_AFTER_WORKOUT.
	 */
	private class SortAfterWorkoutButtonListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_general_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_workout_pressed));
			mImageButtonSortBeforeBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_time_normal));

			mType = TYPE_AFTER_WORKOUT;

			if (mMode == false) {

				dataInit(THIS_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(THIS_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Same pattern, with TYPE_BEFORE_BED.
	 */
	private class SortBeforeBedButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_general_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_bed_pressed));
			mImageButtonSortAfterBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_time_normal));

			mType = TYPE_BEFORE_BED;

			if (mMode == false) {

				dataInit(THIS_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(THIS_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Same pattern, with TYPE_AFTER_BED.
	 */
	private class SortAfterBedButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_general_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_bed_pressed));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_time_normal));

			mType = TYPE_AFTER_BED;

			if (mMode == false) {

				dataInit(THIS_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(THIS_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * The time button stands for TYPE_ALL, which dataInit maps to the Graphics_All table.
	 */
	private class SortTimeButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_general_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources()
					.getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
					R.drawable.sort_time_pressed));

			mType = TYPE_ALL;

			if (mMode == false) {

				dataInit(THIS_WEEK, mType);
				mTextViewDate.setText(mWeek);

			} else {

				dataInit(THIS_MONTH, mType);
				mTextViewDate.setText(mMonth);

			}

			if (mIsShowLeft)
				mImageButtonLeft.setVisibility(View.VISIBLE);
			else
				mImageButtonLeft.setVisibility(View.INVISIBLE);

			if (mIsShowRight)
				mImageButtonRight.setVisibility(View.VISIBLE);
			else
				mImageButtonRight.setVisibility(View.INVISIBLE);

			mDrawView.invalidate();
		}
	}

	/**
	 * Shows the dark overlay above the sort button while pressed. Returning false leaves the event
	 * to the button, so its click listener still runs.
	 */
	private class SortTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mImageViewHoverSort.setVisibility(View.VISIBLE);
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				mImageViewHoverSort.setVisibility(View.INVISIBLE);
			}

			return false;
		}
	}

	/**
	 * Same press overlay for the mode button; returning false keeps its click working.
	 */
	private class ModeTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mImageViewHoverMode.setVisibility(View.VISIBLE);
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				mImageViewHoverMode.setVisibility(View.INVISIBLE);
			}

			return false;
		}
	}

	/**
	 * Same press overlay for the back button.
	 */
	private class BackTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mImageViewHoverBack.setVisibility(View.VISIBLE);
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				mImageViewHoverBack.setVisibility(View.INVISIBLE);
			}

			return false;
		}
	}

	/**
	 * Swaps the right arrow icon between hover and normal on down and up; returning false keeps
	 * the click working.
	 */
	private class RightTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mImageButtonRight.setImageDrawable(getResources().getDrawable(
						R.drawable.data_right_hover));
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				mImageButtonRight.setImageDrawable(getResources().getDrawable(
						R.drawable.data_right_normal));
			}

			return false;
		}
	}

	/**
	 * Left-arrow counterpart of RightTouchListener.
	 */
	private class LeftTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mImageButtonLeft.setImageDrawable(getResources().getDrawable(
						R.drawable.data_left_hover));
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				mImageButtonLeft.setImageDrawable(getResources().getDrawable(
						R.drawable.data_left_normal));
			}

			return false;
		}
	}

	private void settingInit() {
		// getScreenInch must run before this check; screens whose smaller side is at least 720 dp
		// are locked to landscape.
		getScreenInch();

		if (mInch >= 10) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Buckets the density; for example 420 dpi falls in the 320–480 range and becomes XXHDPI.
		// Above 640 dpi mDPI stays empty.
		if (dm.densityDpi <= 160) {
			mDPI = "MDPI";
		} else if (dm.densityDpi > 160 && dm.densityDpi <= 240) {
			mDPI = "HDPI";
		} else if (dm.densityDpi > 240 && dm.densityDpi <= 320) {
			mDPI = "XHDPI";
		} else if (dm.densityDpi > 320 && dm.densityDpi <= 480) {
			mDPI = "XXHDPI";
		} else if (dm.densityDpi > 480 && dm.densityDpi <= 640) {
			mDPI = "XXXHDPI";
		}

		// At density 2.0 the status and action bar heights come to 50 and 96 px.
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		mDensity = dm.density;
		mStatusBar = (int) (25 * mDensity);
		mActionBar = (int) (48 * mDensity);
		mSimpleSideDrawer = new SimpleSideDrawer(this);
		mSimpleSideDrawer
				.setRightBehindContentView(R.layout.activity_behind_right_simple);
		// Opened here because dataInit queries it right after settingInit returns.
		mSQLiteDatabase = mNewListDataSQL.getReadableDatabase();

		// Pre-marks today's slot: Date.getDay() is 0 for Sunday, matching dataInit's DAY_OF_WEEK −
		// 1 slots, and getDate() − 1 gives the month slot.
		if (mMode == false) {
			Date date = new Date();
			DrawView.mTouch[date.getDay()] = 1;
		} else {
			Date date = new Date();
			DrawView.mTouch[date.getDate() - 1] = 1;
		}

		// Set last; the findViewById calls in viewInit need this layout.
		setContentView(R.layout.graph_activity);
	}

	private void viewInit() {
		mTextViewDate = (TextView) findViewById(R.id.TextView_week);
		mImageViewBar = (ImageView) findViewById(R.id.ImageView_bar);
		mImageViewBarHover = (ImageView) findViewById(R.id.ImageView_bar_hover);
		mImageViewHoverBack = (ImageView) findViewById(R.id.ImageView_hover_back);
		mImageViewHoverMode = (ImageView) findViewById(R.id.ImageView_hover_mode);
		mImageViewHoverSort = (ImageView) findViewById(R.id.ImageView_hover_sort);
		mImageViewSortListMask = (ImageView) findViewById(R.id.ImageView_sort_list_mask);
		mImageViewStatusBar = (ImageView) findViewById(R.id.ImageView_status_bar);
		mImageViewWeekHover = (ImageView) findViewById(R.id.ImageView_week_hover);
		mImageButtonBack = (ImageButton) findViewById(R.id.ImageButton_back);
		mImageButtonLeft = (ImageButton) findViewById(R.id.ImageButton_left);
		mImageButtonMode = (ImageButton) findViewById(R.id.ImageButton_mode);
		mImageButtonRight = (ImageButton) findViewById(R.id.ImageButton_right);
		mImageButtonSort = (ImageButton) findViewById(R.id.ImageButton_sort);
		mImageButtonSortGeneral = (ImageButton) findViewById(R.id.ImageButton_sort_general);
		mImageButtonSortBeforeWorkout = (ImageButton) findViewById(R.id.ImageButton_sort_before_workout);
		mImageButtonSortAfterWorkout = (ImageButton) findViewById(R.id.ImageButton_sort_after_workout);
		mImageButtonSortBeforeBed = (ImageButton) findViewById(R.id.ImageButton_sort_before_bed);
		mImageButtonSortAfterBed = (ImageButton) findViewById(R.id.ImageButton_sort_after_bed);
		mImageButtonSortTime = (ImageButton) findViewById(R.id.ImageButton_sort_time);
		mImageViewStatusBar.setVisibility(View.GONE);

		// mWeek or mMonth was filled by the dataInit call that precedes viewInit.
		if (mMode == false)
			mTextViewDate.setText(mWeek);
		else
			mTextViewDate.setText(mMonth);

		mImageViewSortListMask.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_list_mask));
		mImageButtonBack.setImageDrawable(getResources().getDrawable(
				R.drawable.back_pressed));
		mImageButtonLeft.setImageDrawable(getResources().getDrawable(
				R.drawable.data_left_normal));
		mImageButtonMode.setImageDrawable(getResources().getDrawable(
				R.drawable.week_normal));
		mImageButtonRight.setImageDrawable(getResources().getDrawable(
				R.drawable.data_right_normal));
		mImageButtonSort.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_normal));
		mImageButtonSortGeneral.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_general_normal));
		mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_before_workout_normal));
		mImageButtonSortAfterWorkout.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_after_workout_normal));
		mImageButtonSortBeforeBed.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_before_bed_normal));
		mImageButtonSortAfterBed.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_after_bed_normal));
		// The time button starts pressed because onCreate loads TYPE_ALL.
		mImageButtonSortTime.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_time_pressed));
		mImageViewBar.setBackgroundColor(Color.rgb(0x25, 0x87, 0x6F));
		mImageViewBarHover.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewBarHover.setAlpha(0.4f);
		mImageViewHoverBack.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewHoverBack.setAlpha(0.4f);
		mImageViewHoverMode.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewHoverMode.setAlpha(0.4f);
		mImageViewHoverSort.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewHoverSort.setAlpha(0.4f);
		mImageViewStatusBar.setBackgroundColor(Color.rgb(0x25, 0x87, 0x6F));
		mImageViewWeekHover.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_list_mask));
		mImageButtonBack.setSoundEffectsEnabled(false);
		mImageButtonLeft.setSoundEffectsEnabled(false);
		mImageButtonMode.setSoundEffectsEnabled(false);
		mImageButtonRight.setSoundEffectsEnabled(false);
		mImageButtonSort.setSoundEffectsEnabled(false);
		mImageButtonSortGeneral.setSoundEffectsEnabled(false);
		mImageButtonSortBeforeWorkout.setSoundEffectsEnabled(false);
		mImageButtonSortAfterWorkout.setSoundEffectsEnabled(false);
		mImageButtonSortBeforeBed.setSoundEffectsEnabled(false);
		mImageButtonSortAfterBed.setSoundEffectsEnabled(false);
		mImageButtonSortTime.setSoundEffectsEnabled(false);
		mImageButtonBack.setOnClickListener(new BackButtonListener());
		mImageButtonLeft.setOnClickListener(new LeftButtonListener());
		mImageButtonMode.setOnClickListener(new ModeButtonListener());
		mImageButtonRight.setOnClickListener(new RightButtonListener());
		mImageButtonSort.setOnClickListener(new SortButtonListener());
		mImageButtonSortGeneral.setOnClickListener(new SortGeneralButtonListener());
		mImageButtonSortBeforeWorkout.setOnClickListener(new SortBeforeWorkoutButtonListener());
		mImageButtonSortAfterWorkout.setOnClickListener(new SortAfterWorkoutButtonListener());
		mImageButtonSortBeforeBed.setOnClickListener(new SortBeforeBedButtonListener());
		mImageButtonSortAfterBed.setOnClickListener(new SortAfterBedButtonListener());
		mImageButtonSortTime.setOnClickListener(new SortTimeButtonListener());
		// Touch listeners only change the pressed look; the click listeners above do the work.
		mImageButtonBack.setOnTouchListener(new BackTouchListener());
		mImageButtonLeft.setOnTouchListener(new LeftTouchListener());
		mImageButtonMode.setOnTouchListener(new ModeTouchListener());
		mImageButtonRight.setOnTouchListener(new RightTouchListener());
		mImageButtonSort.setOnTouchListener(new SortTouchListener());

		if (mIsShowLeft)
			mImageButtonLeft.setVisibility(View.VISIBLE);
		else
			mImageButtonLeft.setVisibility(View.INVISIBLE);

		if (mIsShowRight)
			mImageButtonRight.setVisibility(View.VISIBLE);
		else
			mImageButtonRight.setVisibility(View.INVISIBLE);

		mImageViewBarHover.setVisibility(View.INVISIBLE);
		mImageViewHoverBack.setVisibility(View.INVISIBLE);
		mImageViewHoverMode.setVisibility(View.INVISIBLE);
		mImageViewHoverSort.setVisibility(View.INVISIBLE);
		mImageViewSortListMask.setVisibility(View.INVISIBLE);
		mImageViewWeekHover.setVisibility(View.INVISIBLE);
		// The DrawView is created here and added to the canvas layout; this activity handles its
		// touches in onTouch.
		mRelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Canvas);
		mDrawView = new DrawView(this);
		mRelativeLayout.addView(mDrawView);
		mDrawView.setOnTouchListener(this);
		mDrawView.invalidate();
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView = (AdView) findViewById(R.id.adView);
		// The ad is always requested; checkNoAdViewDevice returns false for the listed models, and
		// only then is the view hidden.
		mAdView.loadAd(adRequest);
		if (!checkNoAdViewDevice())
			mAdView.setVisibility(View.GONE);
	}

	private void locationInit() {
		
		// Only the 10 bucket has its own geometry; all others share the default. Each rectangle is
		// centred on DrawView.mPointX[i] and spans a fixed share of the height. At mWidth 1080 in
		// week mode the default half-width is (int)(1080 × 0.04) = 43 px, an 86 px wide target; in
		// month mode it is (int)(1080 × 0.0125) = 13 px.
		switch (mInch) {
			case 10:
				if (!mMode) {
					for (int i = 0; i < 7; i++) {
						mRect[i] = new Rect(
								DrawView.mPointX[i] - (int) (mWidth * 0.011),
								(int) (mHeight * 0.11),
								DrawView.mPointX[i] + (int) (mWidth * 0.011),
								(int) (mHeight * 0.7));
					}
				} else {
					for (int i = 0; i < 31; i++) {
						mRect[i] = new Rect(
								DrawView.mPointX[i] - (int) (mWidth * 0.0075),
								(int) (mHeight * 0.11),
								DrawView.mPointX[i] + (int) (mWidth * 0.0075),
								(int) (mHeight * 0.7));
					}
				}
				break;
			default:
				if (!mMode) {
					for (int i = 0; i < 7; i++) {
						mRect[i] = new Rect(
								DrawView.mPointX[i] - (int) (mWidth * 0.04),
								(int) (mHeight * 0.21),
								DrawView.mPointX[i] + (int) (mWidth * 0.04),
								(int) (mHeight * 0.89));
					}
				} else {
					for (int i = 0; i < 31; i++) {
						mRect[i] = new Rect(
								DrawView.mPointX[i] - (int) (mWidth * 0.0125),
								(int) (mHeight * 0.21),
								DrawView.mPointX[i] + (int) (mWidth * 0.0125),
								(int) (mHeight * 0.89));
					}
				}
				break;
		}
	}

	private void dataInit(int state, int type) {
		String[] week = new String[7];
		int max = 0, min = 0, time = 0;

		// The table is chosen first because checkMin, called below for the current period, reads
		// mTableNameGraph.
		if(type == TYPE_ALL)
			mTableNameGraph = "Graphics_All";
		else if(type == TYPE_GENERAL)
			mTableNameGraph = "Graphics_General";
		else if(type == TYPE_BEFORE_WORKOUT)
			mTableNameGraph = "Graphics_BeforeWorkOut";
		else if(type == TYPE_AFTER_WORKOUT)
			mTableNameGraph = "Graphics_AfterWorkOut";
		else if (type == TYPE_BEFORE_BED)
			mTableNameGraph = "Graphics_BeforeBed";
		else if (type == TYPE_AFTER_BED)
			mTableNameGraph = "Graphics_AfterBed";

		// Week mode clears 7 slots, then moves mCalendar. LAST_WEEK and NEXT_WEEK shift the
		// calendar kept from an earlier call, which onCreate's first dataInit call sets.
		if (mMode == false) {
			for(int i=0; i<7; i++) {
				mAvg[i] = 0; 
				mMax[i] = 0;
				mMin[i] = 0;
				mTime[i] = 0;
			}

			mDate = new String[7];

			if (state == LAST_WEEK) {
				mCalendar.add(Calendar.DAY_OF_YEAR, -7);
				mToday = mCalendar.getTime();
			} else if (state == NEXT_WEEK) {
				mCalendar.add(Calendar.DAY_OF_YEAR, 7);
				mToday = mCalendar.getTime();
			} else if (state == THIS_WEEK) {
				// Only the current-period case resets the anchor to now and recomputes the
				// navigation bounds.
				mCalendar = Calendar.getInstance();
				mToday = mCalendar.getTime();
				mNumber = mCalendar.get(Calendar.DAY_OF_WEEK);

				// checkMin and checkMax run weekInit or monthInit themselves and overwrite the
				// range fields; the weekInit call below restores the range for mToday, so it must
				// stay after them.
				mCheckMin = checkMin(Integer.valueOf(mSimpleDateFormatQuery
						.format(mToday)));
				mCheckMax = checkMax(Integer.valueOf(mSimpleDateFormatQuery
						.format(mToday)));
			}

			// mMonth gets yyyy/MM here, from the first four and next two characters of the query
			// format.
			mMonth = mSimpleDateFormatQuery.format(mToday).substring(0, 4)
					+ "/"
					+ mSimpleDateFormatQuery.format(mToday).substring(4, 6);
			week = weekInit(Integer.valueOf(mSimpleDateFormatQuery
					.format(mToday)));
		} else {
			for(int i=0; i<31; i++) {
				mAvg[i] = 0; 
				mMax[i] = 0;
				mMin[i] = 0;
				mTime[i] = 0;
			}

			if (state == LAST_MONTH) {
				mCalendar.add(Calendar.MONTH, -1);
				mToday = mCalendar.getTime();
			} else if (state == NEXT_MONTH) {
				mCalendar.add(Calendar.MONTH, 1);
				mToday = mCalendar.getTime();
			} else if (state == THIS_MONTH) {
				mCalendar = Calendar.getInstance();
				mToday = mCalendar.getTime();

				mCheckMin = checkMin(Integer.valueOf(mSimpleDateFormatQuery
						.format(mToday)));
				mCheckMax = checkMax(Integer.valueOf(mSimpleDateFormatQuery
						.format(mToday)));
			}

			// Must follow checkMin and checkMax for the same reason as weekInit above; it also
			// sets mMonth to two digits, mYear and mDay.
			monthInit(Integer.valueOf(mSimpleDateFormatQuery.format(mToday)));
		}

		// The range is inclusive at both ends and uses the yyyyMMdd values last written by
		// weekInit or monthInit.
		String sqlGraph = "SELECT date, max, min, total, time FROM "
				+ mTableNameGraph + " WHERE date >= " + mDateStartForQuery + " AND date <= " + mDateEndForQuery;

		Cursor queryData = mSQLiteDatabase.rawQuery(sqlGraph, null);
		Calendar calendar = Calendar.getInstance();
		// A query with no rows leaves every slot at 0.
		int slot, total = 0, length = queryData.getCount();
		String tempYear;
		String tempMonth;
		String tempDay;

		if (length != 0) {
			queryData.moveToFirst();
			for (int i = 0; i < length; i++) {
				String date = queryData.getString(0);
				max = queryData.getInt(1);
				min = queryData.getInt(2);
				total = queryData.getInt(3);
				time = queryData.getInt(4);
				tempYear = date.substring(0, 4);
				tempMonth = date.substring(4, 6);
				tempDay = date.substring(6, 8);
				// Calendar months are zero-based, so the stored month is reduced by one.
				calendar.set(Integer.parseInt(tempYear), Integer.parseInt(tempMonth) - 1, Integer.parseInt(tempDay));
				
				// The week slot is DAY_OF_WEEK − 1, so Sunday (1) maps to 0 and Saturday (7) to 6;
				// the month slot is day-of-month − 1, so the 31st maps to 30. A later row for the
				// same day overwrites an earlier one.
				if(mMode == false)
					slot = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				else
					slot = calendar.get(Calendar.DAY_OF_MONTH) - 1;
					
				mMax[slot] = max;
				mMin[slot] = min;
				// Integer division of total by time; for example 361 over 5 gives 72.
				mAvg[slot] = total / time;
				mTime[slot] = time;
				queryData.moveToNext();
			}
		}

		queryData.close();

		if (!mMode) {
			for (int i = 0; i < 7; i++) {

				// Day numbers from weekInit are padded to two digits, so 7 becomes 07.
				if (week[i].length() == 1)
					mDate[i] = "0" + week[i];
				else
					mDate[i] = week[i];
			}

			// The week label is start~end in yyyy/MM/dd.
			mWeek = mDateStartForShow + "~" + mDateEndForShow;

		} else {
			// monthInit left two digits in mMonth, so this builds yyyy/MM.
			mMonth = mYear + "/" + mMonth;
		}

		// yyyyMMdd ints sort like the dates they encode, so the left arrow hides once the range
		// starts at or before the earliest record's period, and the right arrow once it reaches
		// the end of the current period.
		if(Integer.valueOf(mDateStartForQuery) <= mCheckMin)
			mIsShowLeft = false;
		else
			mIsShowLeft = true;
		
		if(Integer.valueOf(mDateEndForQuery) >= mCheckMax)
			mIsShowRight = false;
		else
			mIsShowRight = true; 
	}

	/**
	 * Finds the Sunday-to-Saturday week holding date (yyyyMMdd), returns its seven day-of-month
	 * numbers and writes that week's display and query bounds. Day numbers wrap at month ends, as
	 * in 30, 31, 1.
	 */
	private String[] weekInit(int date) {
		String dateText = String.valueOf(date);
		String year = dateText.substring(0, 4);
		String month = dateText.substring(4, 6);
		String day = dateText.substring(6, 8);
		String[] weekDay = new String[7];

		Calendar calendar = Calendar.getInstance();
		calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1,
				Integer.parseInt(day));
		Date weekStart = calendar.getTime();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		Date weekEnd;

		if (dayOfWeek == SUNDAY) {

			for (int i = 0; i < 7; i++) {
				weekDay[i] = String.valueOf(calendar.get(Calendar.DATE));
				calendar.add(Calendar.DATE, 1);
			}

			// The loop leaves the calendar one day past Saturday, so this steps back one.
			calendar.add(Calendar.DATE, -1);
			weekEnd = calendar.getTime();

		} else {

			// Moves back to Sunday: DAY_OF_WEEK 4 (Wednesday) steps back 3 days.
			calendar.add(Calendar.DATE, -(dayOfWeek - 1));
			weekStart = calendar.getTime();

			for (int i = 0; i < 7; i++) {
				weekDay[i] = String.valueOf(calendar.get(Calendar.DATE));
				calendar.add(Calendar.DATE, 1);
			}

			calendar.add(Calendar.DATE, -1);
			weekEnd = calendar.getTime();
		}

		mDateStartForShow = mSimpleDateFormatShow.format(weekStart);
		mDateEndForShow = mSimpleDateFormatShow.format(weekEnd);

		mDateStartForQuery = mSimpleDateFormatQuery.format(weekStart);
		mDateEndForQuery = mSimpleDateFormatQuery.format(weekEnd);

		return weekDay;
	}

	/**
	 * Sets the query range to the first and last day of date's month. It also publishes the
	 * two-digit month, the four-digit year and the month length (for example 29 for a leap
	 * February) through the statics.
	 */
	private void monthInit(int date) {
		String dateText = String.valueOf(date);
		String year = dateText.substring(0, 4);
		String month = dateText.substring(4, 6);
		String day = dateText.substring(6, 8);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1,
				Integer.parseInt(day));
		// getFirstMonthDay moves the calendar to day 1 in place; getLastMonthDay then works on
		// that same month.
		Date monthStart = getFirstMonthDay(calendar);
		Date monthEnd = getLastMonthDay(calendar);

		mDateStartForQuery = mSimpleDateFormatQuery.format(monthStart);
		mDateEndForQuery = mSimpleDateFormatQuery.format(monthEnd);
		mMonth = month;
		mYear = year;
		mDay = monthEnd.getDate();
	}

	/**
	 * Returns the first day (yyyyMMdd) of the week or month holding the table's earliest date, or
	 * of the one holding date when MIN(date) reads as 0. It rewrites the range fields through
	 * weekInit or monthInit as a side effect.
	 */
	private int checkMin(int date) {
		int min = 0;
		String sqlMonthRecord = "SELECT MIN(date) FROM " + mTableNameGraph;
		Cursor queryMonthRecord = mSQLiteDatabase.rawQuery(sqlMonthRecord,
				null);

		if (queryMonthRecord.getCount() != 0) {
			queryMonthRecord.moveToFirst();
			min = queryMonthRecord.getInt(0);
		}

		queryMonthRecord.close();

		if (min != 0)
			date = min;

		if (!mMode)
			weekInit(date);
		else
			monthInit(date);

		return Integer.valueOf(mDateStartForQuery);
	}

	/**
	 * Returns the last day of the week or month holding date, rewriting the range fields the same
	 * way.
	 */
	private int checkMax(int date) {

		if (!mMode)
			weekInit(date);
		else
			monthInit(date);

		return Integer.valueOf(mDateEndForQuery);
	}

	/**
	 * Both helpers change the passed calendar in place before reading its time.
	 */
	private Date getFirstMonthDay(Calendar calendar) {
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.getActualMinimum(Calendar.DATE));
		return calendar.getTime();
	}

	private Date getLastMonthDay(Calendar calendar) {
		calendar.set(Calendar.DAY_OF_MONTH,
				calendar.getActualMaximum(Calendar.DATE));
		return calendar.getTime();
	}

	/**
	 * mMode is set before dataInit because dataInit branches on it. The switch resets the type to
	 * TYPE_ALL, reloads the current week, refreshes the sort icons and arrows, and marks today's
	 * slot.
	 */
	private void Week() {
		mMode = false;
		mType = TYPE_ALL;
		dataInit(THIS_WEEK, TYPE_ALL);
		mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_general_normal));
		mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_before_workout_normal));
		mImageButtonSortAfterWorkout
				.setImageDrawable(getResources().getDrawable(
						R.drawable.sort_after_workout_normal));
		mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_before_bed_normal));
		mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_after_bed_normal));
		mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_time_pressed));
		mTextViewDate.setText(mWeek);

		if (mIsShowLeft)
			mImageButtonLeft.setVisibility(View.VISIBLE);
		else
			mImageButtonLeft.setVisibility(View.INVISIBLE);

		if (mIsShowRight)
			mImageButtonRight.setVisibility(View.VISIBLE);
		else
			mImageButtonRight.setVisibility(View.INVISIBLE);

		Date date = new Date();
		DrawView.mTouch[date.getDay()] = 1;
		mDrawView.invalidate();
	}

	/**
	 * Month counterpart of Week(): reloads the current month under TYPE_ALL and marks today's
	 * day-of-month slot.
	 */
	private void Month() {
		mMode = true;
		mType = TYPE_ALL;
		dataInit(THIS_MONTH, TYPE_ALL);
		mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_general_normal));
		mImageButtonSortBeforeWorkout.setImageDrawable(getResources()
				.getDrawable(R.drawable.sort_before_workout_normal));
		mImageButtonSortAfterWorkout
				.setImageDrawable(getResources().getDrawable(
						R.drawable.sort_after_workout_normal));
		mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_before_bed_normal));
		mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_after_bed_normal));
		mImageButtonSortTime.setImageDrawable(getResources().getDrawable(
				R.drawable.sort_time_pressed));
		mTextViewDate.setText(mMonth);

		if (mIsShowLeft)
			mImageButtonLeft.setVisibility(View.VISIBLE);
		else
			mImageButtonLeft.setVisibility(View.INVISIBLE);

		if (mIsShowRight)
			mImageButtonRight.setVisibility(View.VISIBLE);
		else
			mImageButtonRight.setVisibility(View.INVISIBLE);

		Date date = new Date();
		DrawView.mTouch[date.getDate() - 1] = 1;
		mDrawView.invalidate();
	}

	/**
	 * Buckets the smaller screen side in dp. For example, 1080 × 1920 px at density 3.0 gives 360
	 * dp, which falls in the 5 bucket. Below 320 dp, mInch keeps its previous value.
	 */
	private void getScreenInch() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int w = dm.widthPixels;
		int h = dm.heightPixels;

		float widthDp = w / dm.density;
		float heightDp = h / dm.density;
		float size = Math.min(widthDp, heightDp);

		if (size >= 720)
			mInch = 10;
		else if (size >= 600)
			mInch = 7;
		else if (size >= 360)
			mInch = 5;
		else if (size >= 320)
			mInch = 4;
	}

	/**
	 * Returns false when Build.MODEL matches any listed model, ignoring case, and true otherwise.
	 */
	private boolean checkNoAdViewDevice() {
		int count = mNoAdView.length;
		boolean showAd = true;

		for (int i = 0; i < count; i++) {
			if (Build.MODEL.equalsIgnoreCase(mNoAdView[i]))
				showAd = false;
		}

		return showAd;
	}
}
