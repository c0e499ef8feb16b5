/*
 * Shows the stored heart-rate readings as a swipeable list that can be filtered, opened as a share
 * card, or deleted. onCreate runs settingInit, listViewInit and viewInit in that order: the first
 * sets the content view, opens the database and reads preferences; the second queries the history
 * table into parallel arrays and list rows; the third wires the toolbar and sort drawer. The sort
 * buttons only change mSQLQuery and rebuild the list, so onRestart and deletions reuse the active
 * filter. A swipe-dismiss removes the reading's share from the per-type and all-types graph
 * tables, optionally deletes the matching fitness sample, then deletes the image and the row.
 */
package com.teltario.asusheartbeat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Share-card dialog widths in pixels for screens whose short edge is 600 to 719 dp. They are
	 * picked by the mDPI bucket in the item-click dialog.
	 */
	private static final int PAD_SHARE_CARD_WIDTH_HDPI = 633; // HDPI = 1.5
	private static final int PAD_SHARE_CARD_WIDTH_MDPI = 422; // MDPI = 1.0 Default
	private static final int PAD_SHARE_CARD_WIDTH_XHDPI = 844; // XHDPI = 2.0
	private static final int PAD_SHARE_CARD_WIDTH_TVDPI = 561; // TVDPI = 1.33
	private static final int PAD_SHARE_CARD_WIDTH_XXHDPI = 1266; // XXHDPI = 3.0
	private static final int PAD_SHARE_CARD_WIDTH_XXXHDPI = 1688; // XXXHDPI = 4.0
	/**
	 * Phone card widths, each roughly 282 times the density scale; for example HDPI gives 282 *
	 * 1.5 = 423.
	 */
	private static final int PHONE_SHARE_CARD_WIDTH_HDPI = 423; // HDPI = 1.5
	private static final int PHONE_SHARE_CARD_WIDTH_MDPI = 282; // MDPI = 1.0 Default
	private static final int PHONE_SHARE_CARD_WIDTH_XHDPI = 564; // XHDPI = 2.0
	private static final int PHONE_SHARE_CARD_WIDTH_TVDPI = 375; // TVDPI = 1.33
	private static final int PHONE_SHARE_CARD_WIDTH_XXHDPI = 846; // XXHDPI = 3.0
	private static final int PHONE_SHARE_CARD_WIDTH_XXXHDPI = 1128; // XXXHDPI = 4.0
	/**
	 * Widths for screens with a short edge of at least 720 dp. There is no TVDPI entry, so that
	 * density keeps the width the dialog window already had.
	 */
	private static final int LARGE_PAD_SHARE_CARD_WIDTH_HDPI = 845; // HDPI = 1.5
	private static final int LARGE_PAD_SHARE_CARD_WIDTH_MDPI = 563; // MDPI = 1.0 Default
	private static final int LARGE_PAD_SHARE_CARD_WIDTH_XHDPI = 1126; // XHDPI = 2.0
	private static final int LARGE_PAD_SHARE_CARD_WIDTH_XXHDPI = 1410; // XXHDPI = 3.0
	private static final int LARGE_PAD_SHARE_CARD_WIDTH_XXXHDPI = 1692; // XXXHDPI = 4.0
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Base width in MDPI pixels of the sort drawer strip; dispatchTouchEvent scales it by density
	 * to find where touches close the drawer mask.
	 */
	private static final int HISTORY_LIST_MASK_WIDTH = 130;
	/**
	 * A stored rate of 0 is displayed as "<40" both in the list rows and on the share card.
	 */
	private static final int BPM_LOWER_BOUND = 40;
	/**
	 * Values of the history table's type column; TYPE_ALL is used only to select the all-types
	 * graph table in graphModify.
	 */
	private static final int TYPE_ALL = 0;
	private static final int TYPE_GENERAL = 1;
	private static final int TYPE_BEFORE_WORKOUT = 2;
	private static final int TYPE_AFTER_WORKOUT = 3;
	private static final int TYPE_BEFORE_BED = 4;
	private static final int TYPE_AFTER_BED = 5;
	/**
	 * Values of the mode_setting column, read from column 2 of the history rows and used to
	 * filter, label and tag analytics events.
	 */
	private static final int MODE_FUNNY = 0;
	private static final int MODE_ACCURATE = 1;
	/**
	 * Values of the camera column; anything other than CAMERA_FRONT is treated as back camera when
	 * tagging a share event.
	 */
	private static final int CAMERA_FRONT = 0;
	private static final int CAMERA_BACK = 1;
	private Tracker mTracker;
	private AdView mAdView;
	private Button mButtonDialogShare;
	private ImageButton mImageButtonBack;
	private ImageButton mImageButtonSort;
	private ImageButton mImageButtonGraph;
	private ImageButton mImageButtonSortGeneral;
	private ImageButton mImageButtonSortFunny;
	private ImageButton mImageButtonSortAccurate;
	private ImageButton mImageButtonSortBeforeWorkout;
	private ImageButton mImageButtonSortAfterWorkout;
	private ImageButton mImageButtonSortBeforeBed;
	private ImageButton mImageButtonSortAfterBed;
	private ImageButton mImageButtonSortTime;
	private ImageView mImageViewBackground;
	private ImageView mImageViewBar;
	private ImageView mImageViewBarHover;
	private ImageView mImageViewContent;
	private ImageView mImageViewHoverBack;
	private ImageView mImageViewHoverSort;
	private ImageView mImageViewHoverGraph;
	private ImageView mImageViewSortListMask;
	private ImageView mImageViewDialogCard;
	private ImageView mImageViewDialogMode;
	private ImageView mImageViewDialogPhoto;
	private ImageView mImageViewDialogType;
	private SwipeDismissListView mSwipeDismissListView;
	private SimpleAdapter mSimpleAdapter;
	/**
	 * Row maps bound by the adapter, one per query result, in the same order as the parallel
	 * arrays below.
	 */
	private List<Map<String,Object>> mList;
	private SimpleSideDrawer mSimpleSideDrawer;
	private TextView mTextViewContent;
	private TextView mTextViewDialogNote;
	private TextView mTextViewDialogRate;
	private TextView mTextViewDialogTime;
	private TextView mTextViewDialogTitleLong;
	private TextView mTextViewDialogTitleShort;
	/**
	 * Parallel arrays filled by search, indexed by list position; the click and dismiss handlers
	 * look up the database id, image file, time and rate of a row through them.
	 */
	private Integer[] mIndexArray;
	private Integer[] mCameraArray;
	private Integer[] mModeArray;
	private Integer[] mRateArray;
	private Integer[] mTypeArray;
	private String[] mImageArray;
	private String[] mTimeArray;
	private String[] mNoteArray;
	/**
	 * Directory that holds the per-reading photos; each row's image column is a file name inside
	 * it.
	 */
	private File mImagesFolder = new File("/data/data/com.teltario.asusheartbeat", "BeatEmUp");
	private GoogleApiClient mGoogleApiClient = null;
	private SQLiteDatabase mSQLiteDatabase;
	private SharedPreferences mSharedPreferences;
	/**
	 * Number of rows returned by the last search; checkContent shows the empty-state views when it
	 * is 0.
	 */
	private int mCount;
	/**
	 * Camera and mode of the last opened card, copied from the arrays when a card is shown and
	 * read when its share button is pressed.
	 */
	private int mShareCamera = 0;
	private int mShareSetting = 0;
	private String[] mNoAdView = {"K01Q", "FE375"};
	/**
	 * Analytics action prefix and label, joined as for example "Front_Funny" when a share is
	 * tracked.
	 */
	private String mAction = "";
	private String mDatabaseName = "HeartBeatSQL";
	/**
	 * Density bucket name set once in settingInit; it stays empty for densities above 640, and
	 * then no width branch matches.
	 */
	private String mDPI = "";
	private String mLabel = "";
	private String mTableNameHistory = "HeartBeat";
	private String mTableNameGraph = "Graphics";
	/**
	 * Query used by search; the sort listeners replace it so that later rebuilds keep the same
	 * filter.
	 */
	private String mSQLQuery = "SELECT * FROM " + mTableNameHistory + " ORDER BY " + "time" + " DESC";
	/**
	 * Helper that opens the database named by mDatabaseName; settingInit gets the database from it
	 * and onDestroy closes both.
	 */
	private NewListDataSQL mNewListDataSQL = new NewListDataSQL(this, mDatabaseName);
	/**
	 * Display width in pixels, compared with touch x positions in dispatchTouchEvent.
	 */
	private int mWidth;
	/**
	 * Preference that gates sending share events to the analytics tracker.
	 */
	private boolean mIsCheck = true;
	private boolean mIsConnectFitness = false;
	private boolean mIsDebug = false;
	/**
	 * Whether writing to external storage is allowed, loaded from preferences and updated by
	 * onRequestPermissionsResult; a share intent is only started while it is true.
	 */
	private boolean mIsWrite = true;
	/**
	 * Camera mode flag taken from the launching intent and handed back to MainActivity on back
	 * navigation.
	 */
	private boolean mModeCamera = true;
	
	// ================================= Function =================================
	
	// Overriding
	public void onCreate(Bundle savedInstanceState){
		// settingInit must run first: it calls setContentView, which the later findViewById calls
		// need, and opens mSQLiteDatabase, which search needs.
		super.onCreate(savedInstanceState);
		settingInit();
		listViewInit();
		viewInit();
	}
	
	/**
	 * Drops the image drawables, destroys the ad view and closes the database and its helper when
	 * the activity goes away.
	 */
	protected void onDestroy(){
		super.onDestroy();
		mList.clear();
		mSwipeDismissListView = null;
		mAdView.destroy();
		mImageViewBackground.setImageDrawable(null);
		mImageViewBar.setImageDrawable(null);
		mImageViewBarHover.setImageDrawable(null);
		mImageViewContent.setImageDrawable(null);
		mImageViewHoverBack.setImageDrawable(null);
		mImageViewHoverGraph.setImageDrawable(null);
		mImageViewHoverSort.setImageDrawable(null);
		mImageViewSortListMask.setImageDrawable(null);
		mImageButtonBack.setImageDrawable(null);
		mImageButtonGraph.setImageDrawable(null);
		mImageButtonSort.setImageDrawable(null);
		mImageButtonSortGeneral.setImageDrawable(null);
		mImageButtonSortFunny.setImageDrawable(null);
		mImageButtonSortAccurate.setImageDrawable(null);
		mImageButtonSortBeforeWorkout.setImageDrawable(null);
		mImageButtonSortAfterWorkout.setImageDrawable(null);
		mImageButtonSortBeforeBed.setImageDrawable(null);
		mImageButtonSortAfterBed.setImageDrawable(null);
		mImageButtonSortTime.setImageDrawable(null);
		mSQLiteDatabase.close();
		mNewListDataSQL.close();
	}
	
	/**
	 * Re-runs the current query when the activity comes back, so rows added elsewhere appear and
	 * the empty-state views match the new count.
	 */
	protected void onRestart(){
		super.onRestart();
		listViewInit();
		checkContent();
	}
	
	/**
	 * Returns to MainActivity with the same extras as the back button, passing the camera mode
	 * back, then finishes this activity.
	 */
	public void onBackPressed(){
		Intent i = new Intent();
		i.setClass(HistoryActivity.this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("bIcon", true);
		bundle.putBoolean("bIgnore", true);
		bundle.putBoolean("bMode", mModeCamera);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}
	
	/**
	 * Closes the sort drawer's overlay when a touch lands left of the drawer strip. The strip
	 * width is the mask width scaled by density; for XHDPI it is 260 px, so on a 1080 px wide
	 * screen touches at x up to 820 hide the bar hover and mask and reset the sort icon. The event
	 * is always passed on afterwards.
	 */
	public boolean dispatchTouchEvent(MotionEvent event){
		int width = 0;
		if(mDPI == "MDPI"){
			width = HISTORY_LIST_MASK_WIDTH;
		}else if(mDPI == "TVDPI"){
			// 172 is about 130 scaled by the 1.33 TVDPI factor.
			width = 172;
		}else if(mDPI == "HDPI"){
			width = HISTORY_LIST_MASK_WIDTH * 3 / 2;
		}else if(mDPI == "XHDPI"){
			width = HISTORY_LIST_MASK_WIDTH * 2;
		}else if(mDPI == "XXHDPI"){
			width = HISTORY_LIST_MASK_WIDTH * 3;
		}else if(mDPI == "XXXHDPI"){
			width = HISTORY_LIST_MASK_WIDTH * 4;
		}
		
		// With an empty mDPI the width stays 0, so every touch on the screen hides the overlay.
		if(event.getX() <= mWidth - width){
			mImageViewBarHover.setVisibility(View.INVISIBLE);
			mImageViewSortListMask.setVisibility(View.INVISIBLE);
			mImageButtonSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_normal));
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Stores the permission outcome under the same preference key settingInit reads, so the next
	 * launch starts with the answer the user gave.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mSharedPreferences.edit().putBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", true).commit();
				mIsWrite = true;
			} else {
				mSharedPreferences.edit().putBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", false).commit();
				mIsWrite = false;
			}
		}
	}
	
	// New
	private void listViewInit(){
		// Builds a fresh list and adapter each call, which is how filtering and deleting refresh
		// the view; search fills mList and the parallel arrays before the adapter is created.
		mList = new ArrayList<Map<String,Object>>();
		mSwipeDismissListView = (SwipeDismissListView) findViewById(R.id.swipeDismissListView);
		// search must run before the adapter is built because the adapter wraps mList as it
		// stands.
		search();
		mSimpleAdapter = new MyAdapter(
				this,
				mList,
				R.layout.list, 
				new String[] { 
					"mode", 
					"photo", 
					"rate", 
					"time", 
					"note", 
					"type" 
				}, 
				new int[] { 
					R.id.ImageView_mode, 
					R.id.ImageView_photo, 
					R.id.TextView_rate, 
					R.id.TextView_time, 
					R.id.TextView_note, 
					R.id.ImageView_type 
				}
			);
		// Bitmaps are not handled by SimpleAdapter's default binding, so photo values are set
		// here; returning false lets the adapter bind text and drawable resource ids itself.
		mSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			public boolean setViewValue(View view, Object data, String textRepresentation){
				if((view instanceof ImageView) && (data instanceof Bitmap)){
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}
				return false;
			}
		});
		mSwipeDismissListView.setAdapter(mSimpleAdapter);
		// Opening a row shows a share card built from the parallel arrays at the clicked position,
		// sized for the screen class and density.
		mSwipeDismissListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id){
				Dialog dialog = new Dialog(HistoryActivity.this, R.style.MyDialog);
				// The photo is read from disk again rather than taken from the list row.
				Bitmap b = BitmapFactory.decodeFile(
						mImagesFolder.getPath() + "/" + mImageArray[position]
					);
				BitmapDrawable bmd = new BitmapDrawable(b);
				dialog.setContentView(R.layout.dialog_share);
				WindowManager.LayoutParams attributeParams = dialog.getWindow().getAttributes();
				mTextViewDialogRate = (TextView) dialog.findViewById(R.id.TextView_dialog_rate);
				mTextViewDialogTime = (TextView) dialog.findViewById(R.id.TextView_dialog_time);
				mTextViewDialogTitleLong = (TextView) dialog.findViewById(R.id.TextView_dialog_title_long);
				mTextViewDialogTitleShort = (TextView) dialog.findViewById(R.id.TextView_dialog_title_short);
				mTextViewDialogNote = (TextView) dialog.findViewById(R.id.TextView_dialog_note);
				mImageViewDialogCard = (ImageView) dialog.findViewById(R.id.ImageView_dialog_card);
				mImageViewDialogMode = (ImageView) dialog.findViewById(R.id.ImageView_dialog_mode);
				mImageViewDialogPhoto = (ImageView) dialog.findViewById(R.id.ImageView_dialog_photo);
				mImageViewDialogType = (ImageView) dialog.findViewById(R.id.ImageView_dialog_type);
				// Same rule as the list rows: a rate of 0 is shown as "<40".
				if(mRateArray[position] == 0){
					mTextViewDialogRate.setText("<" + String.valueOf(BPM_LOWER_BOUND));
				}else{
					mTextViewDialogRate.setText(String.valueOf(mRateArray[position]));
				}
				// The first 16 characters keep the date and the hours and minutes, dropping
				// seconds and milliseconds.
				mTextViewDialogTime.setText(String.valueOf(mTimeArray[position]).substring(0, 16));
				mTextViewDialogNote.setText(String.valueOf(mNoteArray[position]));
				mTextViewDialogTitleLong.setText("ASUS HeartRate");
				mTextViewDialogTitleShort.setText("HeartRate");
				mTextViewDialogTitleLong.setVisibility(View.INVISIBLE);
				mTextViewDialogTitleShort.setVisibility(View.VISIBLE);
				// getScreenInch returns 0, 7 or 10, so this chooses phone, mid-size tablet or
				// large tablet card art and width. On the smaller two classes a row with a note
				// gets the long card background, otherwise the short one.
				if(getScreenInch() < 7){
					if(String.valueOf(mNoteArray[position]).length() != 0){
						mImageViewDialogCard.setImageDrawable(getResources().getDrawable(R.drawable.bg_facebook_long));
					}else{
						mImageViewDialogCard.setImageDrawable(getResources().getDrawable(R.drawable.bg_facebook_short));
					}
					if(mDPI == "MDPI"){
						attributeParams.width = PHONE_SHARE_CARD_WIDTH_MDPI;
					}else if(mDPI == "TVDPI"){
						attributeParams.width = PHONE_SHARE_CARD_WIDTH_TVDPI;
					}else if(mDPI == "HDPI"){
						attributeParams.width = PHONE_SHARE_CARD_WIDTH_HDPI;
					}else if(mDPI == "XHDPI"){
						attributeParams.width = PHONE_SHARE_CARD_WIDTH_XHDPI;
					}else if(mDPI == "XXHDPI"){
						attributeParams.width = PHONE_SHARE_CARD_WIDTH_XXHDPI;
					}else if(mDPI == "XXXHDPI"){
						attributeParams.width = PHONE_SHARE_CARD_WIDTH_XXXHDPI;
					}
				}else if(getScreenInch() < 10){
					if(String.valueOf(mNoteArray[position]).length() != 0){
						mImageViewDialogCard.setImageDrawable(getResources().getDrawable(R.drawable.bg_facebook_long_hd));
					}else{
						mImageViewDialogCard.setImageDrawable(getResources().getDrawable(R.drawable.bg_facebook_short_hd));
					}
					if(mDPI == "MDPI"){
						attributeParams.width = PAD_SHARE_CARD_WIDTH_MDPI;
					}else if(mDPI == "TVDPI"){
						attributeParams.width = PAD_SHARE_CARD_WIDTH_TVDPI;
					}else if(mDPI == "HDPI"){
						attributeParams.width = PAD_SHARE_CARD_WIDTH_HDPI;
					}else if(mDPI == "XHDPI"){
						attributeParams.width = PAD_SHARE_CARD_WIDTH_XHDPI;
					}else if(mDPI == "XXHDPI"){
						attributeParams.width = PAD_SHARE_CARD_WIDTH_XXHDPI;
					}else if(mDPI == "XXXHDPI"){
						attributeParams.width = PAD_SHARE_CARD_WIDTH_XXXHDPI;
					}
				}else{
					// Large screens always use the long card background, with or without a note.
					mImageViewDialogCard.setImageDrawable(getResources().getDrawable(R.drawable.bg_facebook_long_hd));
					if(mDPI == "MDPI"){
						attributeParams.width = LARGE_PAD_SHARE_CARD_WIDTH_MDPI;
					}else if(mDPI == "HDPI"){
						attributeParams.width = LARGE_PAD_SHARE_CARD_WIDTH_HDPI;
					}else if(mDPI == "XHDPI"){
						attributeParams.width = LARGE_PAD_SHARE_CARD_WIDTH_XHDPI;
					}else if(mDPI == "XXHDPI"){
						attributeParams.width = LARGE_PAD_SHARE_CARD_WIDTH_XXHDPI;
					}else if(mDPI == "XXXHDPI"){
						attributeParams.width = LARGE_PAD_SHARE_CARD_WIDTH_XXXHDPI;
					}
				}
				// Full opacity for the dialog window; it is applied when dialog.show runs below.
				attributeParams.alpha = 1.0f;
				mImageViewDialogPhoto.setImageDrawable(bmd);
				// These values are stored in fields because the share button's listener reads them
				// later.
				if(mCameraArray[position] == CAMERA_FRONT){
					mShareCamera = CAMERA_FRONT;
				}else{
					mShareCamera = CAMERA_BACK;
				}
				if(mModeArray[position] == MODE_FUNNY){
					mImageViewDialogMode.setImageDrawable(getResources().getDrawable(R.drawable.funny_fb));
					mShareSetting = MODE_FUNNY;
				}else{
					mImageViewDialogMode.setImageDrawable(getResources().getDrawable(R.drawable.accurate_fb));
					mShareSetting = MODE_ACCURATE;
				}
				// A type outside 1 to 5 leaves the type image as the layout provides it.
				if(mTypeArray[position] == TYPE_GENERAL){
					mImageViewDialogType.setImageDrawable(getResources().getDrawable(R.drawable.history_general));
				}else if(mTypeArray[position] == TYPE_BEFORE_WORKOUT){
					mImageViewDialogType.setImageDrawable(getResources().getDrawable(R.drawable.history_before_workout));
				}else if(mTypeArray[position] == TYPE_AFTER_WORKOUT){
					mImageViewDialogType.setImageDrawable(getResources().getDrawable(R.drawable.history_after_workout));
				}else if(mTypeArray[position] == TYPE_BEFORE_BED){
					mImageViewDialogType.setImageDrawable(getResources().getDrawable(R.drawable.history_before_bed));
				}else if(mTypeArray[position] == TYPE_AFTER_BED){
					mImageViewDialogType.setImageDrawable(getResources().getDrawable(R.drawable.history_after_bed));
				}
				mButtonDialogShare = (Button) dialog.findViewById(R.id.Button_dialog_share);
				mButtonDialogShare.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						// The permission request is asynchronous; the file write below still runs
						// in this same click, and only mIsWrite decides whether a share is
						// started.
						if (!mIsWrite) {
							if (ActivityCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat.requestPermissions(HistoryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
							}
						}
						// The event action joins the camera prefix and the mode label.
						if(mIsCheck){
							if(mShareCamera == CAMERA_FRONT){
								mAction = "Front_";
							}else{
								mAction = "Back_";
							}
							if(mShareSetting == MODE_FUNNY){
								mLabel = "Funny";
							}else{
								mLabel = "Accurate";
							}
							mTracker.send(
									new HitBuilders.EventBuilder()
										.setCategory("Share")
										.setAction(mAction + mLabel)
										.setLabel("")
										.build()
								);
						}
						// Before the capture the share button is hidden and the long title shown,
						// so the saved image holds the card with the long title and no button;
						// both are swapped back after the write.
						mButtonDialogShare.setVisibility(View.INVISIBLE);
						mTextViewDialogTitleLong.setVisibility(View.VISIBLE);
						mTextViewDialogTitleShort.setVisibility(View.INVISIBLE);
						// The root view's drawing cache is the bitmap of the whole dialog window
						// as currently drawn.
						View content = v.getRootView();
						content.setDrawingCacheEnabled(true);
						content.buildDrawingCache();
						Bitmap bitmap = content.getDrawingCache();
						boolean written = false;
						try{
							// The image is always written to the same file name in external
							// storage, replacing the previous share. PNG is lossless, so the
							// quality value 90 has no effect.
							FileOutputStream outStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/shareshot.png");
							if(outStream != null){
								bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
								outStream.flush();
								outStream.close();
								written = true;
							}
						} catch (FileNotFoundException e){
							e.printStackTrace();
						} catch (IOException e){
							e.printStackTrace();
						}
						// Restores the normal card look whether or not the write succeeded.
						mButtonDialogShare.setVisibility(View.VISIBLE);
						mTextViewDialogTitleLong.setVisibility(View.INVISIBLE);
						mTextViewDialogTitleShort.setVisibility(View.VISIBLE);
						// The share intent is only started when writing is allowed and the PNG was
						// fully written and closed.
						if (mIsWrite && written) {
							Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/shareshot.png");
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							shareIntent.setType("image/png");
							startActivity(shareIntent);
						}
					}
				});
				// Clears the list's selection when the card closes, whichever way it is dismissed.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface dialog){
						mSwipeDismissListView.clearChoices();
					}
				});
				dialog.show();
			}
		});
		mSwipeDismissListView.setOnDismissCallback(new SwipeDismissListView.OnDismissCallback(){
			public void onDismiss(int position){
				// The item id from the adapter is used to index the parallel arrays built by
				// search.
				int index = (int) mSimpleAdapter.getItemId(position);
				// The date part before the space has its slashes removed and is parsed as an
				// integer, so "yyyy/MM/dd" becomes the number yyyyMMdd that the graph tables key
				// by.
				String date = mTimeArray[index].split(" ")[0];
				String removeDate = date.replace("/", "");
				graphModify(
						Integer.valueOf(removeDate),
						mTypeArray[index],
						mRateArray[index]
					);
				// The reading is removed twice: once from its own type's table, once from the
				// all-types table.
				graphModify(
						Integer.valueOf(removeDate),
						TYPE_ALL,
						mRateArray[index]
					);
				if(mIsConnectFitness){
					String time = mTimeArray[index];
					int year = Integer.valueOf(time.substring(0, 4));
					// Times are parsed by fixed character positions, "yyyy/MM/dd HH:mm:ss.SSS";
					// the month is reduced by one because Calendar months start at zero.
					int month = Integer.valueOf(time.substring(5, 7)) - 1;
					int day = Integer.valueOf(time.substring(8, 10));
					int hour = Integer.valueOf(time.substring(11, 13));
					int minute = Integer.valueOf(time.substring(14, 16));
					int second = Integer.valueOf(time.substring(17, 19));
					int millisecond = Integer.valueOf(time.substring(20, 23));
					Calendar cal = Calendar.getInstance();
					// clear zeroes every field, including milliseconds, before set, so the
					// milliseconds parsed from the string are the only ones added.
					cal.clear();
					cal.set(year, month, day, hour, minute, second);
					// Start is the reading's epoch time in the device's time zone, down to the
					// millisecond.
					long start = cal.getTimeInMillis() + millisecond;
					deleteData(start);
				}
				try{
					// The image file, the history row and the list entry are removed in that
					// order; any exception is swallowed and the remaining steps are skipped.
					File file = new File(mImagesFolder.getPath() + "/" + mImageArray[index]);
					if(file.exists()){
						file.delete();
					}
					// Rows are matched by the _ID read into mIndexArray.
					mSQLiteDatabase.delete(
							"HeartBeat", 
							"_ID=" + String.valueOf(mIndexArray[index]), 
							null
						);
					mList.remove(mSimpleAdapter.getItem(position));
					mSimpleAdapter.notifyDataSetChanged();
					// The list is then rebuilt with the current query so the arrays match the rows
					// again, and the empty-state views are updated.
					listViewInit();
					checkContent();
				}catch(Exception e){
				}
			}
		});
	}
	
	/**
	 * Reads the stored flags, sets the density bucket and screen width, applies the launching
	 * extras, opens the database and sets the layout; the Fit client is built only when fitness
	 * sync is on.
	 */
	private void settingInit(){
		mSharedPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
		mIsCheck = mSharedPreferences.getBoolean("sCheck", true);
		mIsConnectFitness = mSharedPreferences.getBoolean("sConnectFitness", false);
		mIsDebug = mSharedPreferences.getBoolean("sDebug", false);
		// Defaults to true, so a missing preference allows sharing until a denial is stored.
		mIsWrite = mSharedPreferences.getBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", true);
		if(mIsDebug){
			CrashHandler.getInstance().init(this);
		}
		mTracker = ((AnalyticsApp) getApplication()).getTracker(
				AnalyticsApp.TrackerName.APP_TRACKER
			);
		// Screens with a short edge of at least 720 dp are locked to landscape.
		if(getScreenInch() >= 10){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Buckets by densityDpi: up to 160 is MDPI, up to 240 HDPI, up to 320 XHDPI, up to 480
		// XXHDPI, up to 640 XXXHDPI; above 640 mDPI stays empty.
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		if(displaymetrics.densityDpi <= 160){
			mDPI = "MDPI";
		}else if(displaymetrics.densityDpi > 160 && displaymetrics.densityDpi <= 240){
			mDPI = "HDPI";
		}else if(displaymetrics.densityDpi > 240 && displaymetrics.densityDpi <= 320){
			mDPI = "XHDPI";
		}else if(displaymetrics.densityDpi > 320 && displaymetrics.densityDpi <= 480){
			mDPI = "XXHDPI";
		}else if(displaymetrics.densityDpi > 480 && displaymetrics.densityDpi <= 640){
			mDPI = "XXXHDPI";
		}
		// 213 first lands in the HDPI range and is then overridden to TVDPI, so it gets its own
		// widths.
		if(displaymetrics.densityDpi == 213){
			mDPI = "TVDPI";
		}
		// Refills the metrics with the real display size before the width is read.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mWidth = displaymetrics.widthPixels;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mModeCamera = bundle.getBoolean("bMode", true);
		}
		mSimpleSideDrawer = new SimpleSideDrawer(this);
		mSimpleSideDrawer.setRightBehindContentView(R.layout.activity_behind_right_simple);
		// Must be opened before any call to search or graphModify; onDestroy closes it.
		mSQLiteDatabase = mNewListDataSQL.getReadableDatabase();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.history_activity);
		// The client is only needed by deleteData, which is called only when this same flag is
		// true.
		if(mIsConnectFitness){
			buildFitnessClient();
		}
	}
	
	/**
	 * Binds the toolbar, hover and sort views, sets their initial images, then attaches listeners
	 * and hides the overlays.
	 */
	private void viewInit(){
		mImageButtonBack = (ImageButton) findViewById(R.id.ImageButton_back);
		mImageButtonGraph = (ImageButton) findViewById(R.id.ImageButton_graph);
		mImageButtonSort = (ImageButton) findViewById(R.id.ImageButton_sort);
		mImageButtonSortGeneral = (ImageButton) findViewById(R.id.ImageButton_sort_general);
		mImageButtonSortFunny = (ImageButton) findViewById(R.id.ImageButton_sort_funny);
		mImageButtonSortAccurate = (ImageButton) findViewById(R.id.ImageButton_sort_accurate);
		mImageButtonSortBeforeWorkout = (ImageButton) findViewById(R.id.ImageButton_sort_before_workout);
		mImageButtonSortAfterWorkout = (ImageButton) findViewById(R.id.ImageButton_sort_after_workout);
		mImageButtonSortBeforeBed = (ImageButton) findViewById(R.id.ImageButton_sort_before_bed);
		mImageButtonSortAfterBed = (ImageButton) findViewById(R.id.ImageButton_sort_after_bed);
		mImageButtonSortTime = (ImageButton) findViewById(R.id.ImageButton_sort_time);
		mImageViewBackground = (ImageView) findViewById(R.id.ImageView_background);
		mImageViewBar = (ImageView) findViewById(R.id.ImageView_bar);
		mImageViewBarHover = (ImageView) findViewById(R.id.ImageView_bar_hover);
		mImageViewContent = (ImageView) findViewById(R.id.ImageView_no_content);
		mImageViewHoverBack = (ImageView) findViewById(R.id.ImageView_hover_back);
		mImageViewHoverGraph = (ImageView) findViewById(R.id.ImageView_hover_graph);
		mImageViewHoverSort = (ImageView) findViewById(R.id.ImageView_hover_sort);
		mImageViewSortListMask = (ImageView) findViewById(R.id.ImageView_sort_list_mask);
		mTextViewContent = (TextView) findViewById(R.id.TextView_no_content);
		// The time sort icon starts pressed because the default query orders all readings by time.
		mImageButtonBack.setImageDrawable(getResources().getDrawable(R.drawable.back_pressed));
		mImageButtonGraph.setImageDrawable(getResources().getDrawable(R.drawable.graphic_normal));
		mImageButtonSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_normal));
		mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
		mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
		mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
		mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
		mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
		mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
		mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
		mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_pressed));
		mImageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg));
		mImageViewContent.setImageDrawable(getResources().getDrawable(R.drawable.no_content));
		mImageViewSortListMask.setImageDrawable(getResources().getDrawable(R.drawable.sort_list_mask));
		mImageViewBar.setBackgroundColor(Color.rgb(37, 135, 111));
		mImageViewBarHover.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewBarHover.setAlpha(0.4f);
		mImageViewHoverBack.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewHoverBack.setAlpha(0.4f);
		mImageViewHoverGraph.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewHoverGraph.setAlpha(0.4f);
		mImageViewHoverSort.setBackgroundColor(Color.rgb(0, 0, 0));
		mImageViewHoverSort.setAlpha(0.4f);
		mImageButtonBack.setSoundEffectsEnabled(false);
		mImageButtonGraph.setSoundEffectsEnabled(false);
		mImageButtonSort.setSoundEffectsEnabled(false);
		mImageButtonSortGeneral.setSoundEffectsEnabled(false);
		mImageButtonSortFunny.setSoundEffectsEnabled(false);
		mImageButtonSortAccurate.setSoundEffectsEnabled(false);
		mImageButtonSortBeforeWorkout.setSoundEffectsEnabled(false);
		mImageButtonSortAfterWorkout.setSoundEffectsEnabled(false);
		mImageButtonSortBeforeBed.setSoundEffectsEnabled(false);
		mImageButtonSortAfterBed.setSoundEffectsEnabled(false);
		mImageButtonSortTime.setSoundEffectsEnabled(false);
		mImageButtonBack.setOnClickListener(new BackButtonListener());
		mImageButtonGraph.setOnClickListener(new GraphButtonListener());
		mImageButtonSort.setOnClickListener(new SortButtonListener());
		mImageButtonSortGeneral.setOnClickListener(new SortGeneralButtonListener());
		mImageButtonSortFunny.setOnClickListener(new SortFunnyButtonListener());
		mImageButtonSortAccurate.setOnClickListener(new SortAccurateButtonListener());
		mImageButtonSortBeforeWorkout.setOnClickListener(new SortBeforeWorkoutButtonListener());
		mImageButtonSortAfterWorkout.setOnClickListener(new SortAfterWorkoutButtonListener());
		mImageButtonSortBeforeBed.setOnClickListener(new SortBeforeBedButtonListener());
		mImageButtonSortAfterBed.setOnClickListener(new SortAfterBedButtonListener());
		mImageButtonSortTime.setOnClickListener(new SortTimeButtonListener());
		mImageButtonBack.setOnTouchListener(new BackTouchListener());
		mImageButtonGraph.setOnTouchListener(new GraphTouchListener());
		mImageButtonSort.setOnTouchListener(new SortTouchListener());
		// Hover overlays and the drawer mask start hidden; the touch listeners and the sort button
		// show them.
		mImageViewBarHover.setVisibility(View.INVISIBLE);
		mImageViewHoverBack.setVisibility(View.INVISIBLE);
		mImageViewHoverGraph.setVisibility(View.INVISIBLE);
		mImageViewHoverSort.setVisibility(View.INVISIBLE);
		mImageViewSortListMask.setVisibility(View.INVISIBLE);
		// Runs after mTextViewContent and mImageViewContent are bound, since it sets their
		// visibility.
		checkContent();
		AdRequest adRequest = new AdRequest.Builder()
			    .build();
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(adRequest);
		// The ad is always loaded but hidden when the device model is in mNoAdView.
		if(!checkNoAdViewDevice()){
			mAdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Takes one reading's share back out of the day's row in one graph table. In that row, time
	 * counts the readings, total sums their rates, sequence lists them as "a, b, c", and max and
	 * min bound them. The type selects the table by the TYPE_ constants, TYPE_ALL the all-types
	 * table. When the count reaches zero the row is deleted instead of updated.
	 */
	private void graphModify(int date, int type, int rate){
		// The found flag makes sure only the first entry equal to the removed rate is dropped when
		// the rate is also a bound.
		boolean found = false;
		String sequence = "";
		// The table name is kept in a field and replaced on every call; a type outside these
		// values reuses the last table used.
		if(type == TYPE_ALL){
			mTableNameGraph = "Graphics_All";
		}else if(type == TYPE_GENERAL){
			mTableNameGraph = "Graphics_General";
		}else if(type == TYPE_BEFORE_WORKOUT){
			mTableNameGraph = "Graphics_BeforeWorkOut";
		}else if(type == TYPE_AFTER_WORKOUT){
			mTableNameGraph = "Graphics_AfterWorkOut";
		}else if(type == TYPE_BEFORE_BED){
			mTableNameGraph = "Graphics_BeforeBed";
		}else if(type == TYPE_AFTER_BED){
			mTableNameGraph = "Graphics_AfterBed";
		}
				
		// The date is matched as a quoted value, and only the first matching row is used.
		String query = "SELECT _ID, max, min, total, time, sequence FROM " + 
						mTableNameGraph + 
						" WHERE date ='" + 
						date + 
						"'";
		Cursor cursor = mSQLiteDatabase.rawQuery(query, null);
		// With no row for that date nothing changes and only the cursor is closed.
		int count = cursor.getCount();
		int id = 0; 
		// Start values, kept only when the removed rate is not in the sequence. Each rescan below
		// starts from the other old bound, which every remaining rate reaches.
		int old_max = 40; 
		int max = 40; 
		int old_min = 150; 
		int min = 150; 
		int total = 0; 
		int old_total = 0; 
		int time = 1; 
		int old_time = 1;
		boolean isFirst = true;
		// Reads the stored bounds, total, count and sequence of the day's row.
		if(count != 0){
			cursor.moveToFirst();
			id = cursor.getInt(0); 
			old_max = cursor.getInt(1); 
			old_min = cursor.getInt(2); 
			old_total = cursor.getInt(3); 
			old_time = cursor.getInt(4); 
			String old_sequence = cursor.getString(5); 
			cursor.close();
			// When this was the day's last reading the row is removed instead of rewritten.
			time = old_time - 1;
			if(time == 0){
				mSQLiteDatabase.delete(
						mTableNameGraph,
						"_ID=" + String.valueOf(id),
						null
					);
			}else{
				// Example: sequence "70, 90, 80" with total 240, removing 90, gives total 150 and
				// time 2.
				total = old_total - rate;
				// Entries are separated by a comma and a space, as the rebuild below writes them.
				String[] old_bpmSequence = old_sequence.split(", "); 
				// index of the removed rate in the sequence, -1 if none is removed
				int position = -1;
				// The removed rate was the maximum. The first entry equal to it is dropped and max
				// is rescanned over the other entries. min is copied from old_min in the rescan.
				if (rate == old_max){
					max = old_min;
					for (int i = 0; i < old_bpmSequence.length; i++){
						if (rate == Integer.valueOf(old_bpmSequence[i]) && !found){
							position = i;
							found = true;
						}else if (Integer.valueOf(old_bpmSequence[i]) >= max){
							max = Integer.valueOf(old_bpmSequence[i]);
							min = old_min;
						}
					}
				} else if (rate != old_min){
					// The removed rate lies strictly between the bounds, so both stay as they were
					// and only the first matching entry is marked for removal.
					for (int i = 0; i < old_bpmSequence.length; i++){
						if (rate == Integer.valueOf(old_bpmSequence[i])){
							position = i;
							min = old_min;
							max = old_max;
							break;
						}
					}
				}else{
					// Mirror of the maximum case. Example: "70, 90, 80" removing 70 starts min at
					// 90, marks entry 0, then reaches 90 and then 80, ending with min 80, max 90
					// and sequence "90, 80".
					min = old_max;
					for (int i = 0; i < old_bpmSequence.length; i++){
						if (rate == Integer.valueOf(old_bpmSequence[i]) && !found){
							position = i;
							found = true;
						}else if (Integer.valueOf(old_bpmSequence[i]) <= min){
							min = Integer.valueOf(old_bpmSequence[i]);
							max = old_max;
						}
					}
				}
				// Copies every entry except the marked one, adding the separator before every
				// entry after the first; tracing the maximum case with "70, 90, 80" and rate 90
				// gives max 80, min 70 and sequence "70, 80".
				for (int j = 0; j < old_bpmSequence.length; j++){
					if (position != j){
						sequence += isFirst ? old_bpmSequence[j] : ", " + old_bpmSequence[j]; 
						isFirst = false;
					}		
				}
				// Writes the new bounds, total, count and sequence back to the same row by its
				// _ID.
				ContentValues values = new ContentValues();
				values.put("max", max);
				values.put("min", min);
				values.put("total", total);
				values.put("time", time);
				values.put("sequence", sequence);
				mSQLiteDatabase.update(
						mTableNameGraph,
						values,
						"_ID=" + String.valueOf(id),
						null
					);
				values.clear();
			}
		}else{
			// A missing row still needs its cursor closed.
			cursor.close();
		}
	}
	
	/**
	 * Turns one history row into a map keyed by the adapter's from-names: drawable ids for mode
	 * and type, a Bitmap for the photo, and text or an int for rate.
	 */
	private void dataBinding(int mode, int rate, String time, String note, int type, String image){
		Map<String,Object> item = new HashMap<String,Object>();
		// If the file cannot be decoded no photo key is added, and that row's photo view is left
		// to the adapter.
		Bitmap bitmap = BitmapFactory.decodeFile(mImagesFolder.getPath() + "/" + image);
		if (mode == MODE_FUNNY){
			item.put("mode", R.drawable.funny_list);
		} else if (mode == MODE_ACCURATE){
			item.put("mode", R.drawable.accurate_list);
		}
		if (bitmap != null){
			item.put("photo", bitmap);
		}
		// A rate of 0 is stored as the text "<40", any other rate as its number.
		if (rate == 0){
			item.put("rate", "<" + String.valueOf(BPM_LOWER_BOUND));
		} else {
			item.put("rate", rate);
		}
		item.put("time", time);
		item.put("note", note);
		// A type outside 1 to 5 leaves no type key in the map.
		if(type == TYPE_GENERAL){
			item.put("type", R.drawable.history_general);
		} else if(type == TYPE_BEFORE_WORKOUT){
			item.put("type", R.drawable.history_before_workout);
		} else if(type == TYPE_AFTER_WORKOUT){
			item.put("type", R.drawable.history_after_workout);
		} else if(type == TYPE_BEFORE_BED){
			item.put("type", R.drawable.history_before_bed);
		} else if(type == TYPE_AFTER_BED){
			item.put("type", R.drawable.history_after_bed);
		}
		mList.add(item);
	}
	
	/**
	 * Runs mSQLQuery and fills the parallel arrays and mList in query order; the arrays are always
	 * resized to the row count, so with no rows they are empty and mCount is 0.
	 */
	private void search(){
		// Columns are read by position from SELECT *, in the order _ID, camera, mode, image, rate,
		// time, note, type; a change to the table's column order would shift these reads.
		Cursor cursor = mSQLiteDatabase.rawQuery(mSQLQuery, null);
		int count = cursor.getCount();
		mIndexArray = new Integer[count];
		mCameraArray = new Integer[count];
		mModeArray = new Integer[count];
		mRateArray = new Integer[count];
		mTypeArray = new Integer[count];
		mImageArray = new String[count];
		mTimeArray = new String[count];
		mNoteArray = new String[count];
		// moveToFirst is only called when there is at least one row.
		if(count != 0){
			cursor.moveToFirst();
			for(int i = 0; i < count; i++){
				mIndexArray [i] = cursor.getInt(0);
				int camera = cursor.getInt(1);
				int mode = cursor.getInt(2);
				String image = cursor.getString(3);
				int rate = cursor.getInt(4);
				String time = cursor.getString(5);
				String note = cursor.getString(6);
				int type = cursor.getInt(7);
				mCameraArray[i] = camera;
				mModeArray[i] = mode;
				mRateArray[i] = rate;
				mTypeArray[i] = type;
				mImageArray[i] = image;
				mTimeArray[i] = time;
				mNoteArray[i] = note;
				// The list shows the time cut to 16 characters, while mTimeArray keeps the full
				// string that the dismiss handler parses.
				dataBinding(mode, rate, time.substring(0, 16), note, type, image);
				cursor.moveToNext();
			}
		}
		mCount = count;
		cursor.close();
	}
	
	/**
	 * Shows the empty-state image and text only when the last search found no rows.
	 */
	private void checkContent(){
		if(mCount == 0){
			mImageViewContent.setVisibility(View.VISIBLE);
			mTextViewContent.setVisibility(View.VISIBLE);
		}else{
			mImageViewContent.setVisibility(View.INVISIBLE);
			mTextViewContent.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Classifies the screen by its short edge in dp: 720 or more returns 10, 600 or more returns
	 * 7, anything else returns 0.
	 */
	private int getScreenInch(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPx = metrics.widthPixels;
		int heightPx = metrics.heightPixels;
		float logicalDensity = metrics.density;
		int MIN_7INCH_SHORTEDGE_DP = 600;
		int MIN_10INCH_SHORTEDGE_DP = 720;
		// Example: 1200 by 1920 px at density 2 gives a 600 dp short edge, so the result is 7.
		float shortedgeDp = Math.min(widthPx / logicalDensity, heightPx / logicalDensity);
		if(shortedgeDp >= MIN_10INCH_SHORTEDGE_DP){
			return 10;
		}else if(shortedgeDp >= MIN_7INCH_SHORTEDGE_DP){
			return 7;
		}else{
			return 0;
		}
	}
	
	/**
	 * Returns false when Build.MODEL matches any entry of mNoAdView ignoring case, true otherwise.
	 */
	private boolean checkNoAdViewDevice(){
		boolean showAd = true;
		for(int i = 0, length = mNoAdView.length; i < length; i++){
			if(Build.MODEL.equalsIgnoreCase(mNoAdView[i])){
				showAd = false;
			}		
		}
		return showAd;
	}
	
	/**
	 * Builds a client for the Fit History API with the body write scope and starts connecting;
	 * deleteData uses it later.
	 */
	private void buildFitnessClient(){
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Fitness.HISTORY_API)
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
				.build();
		mGoogleApiClient.connect();
	}
	
	/**
	 * Deletes heart-rate samples from the Fit history around one reading's time.
	 */
	private void deleteData(long startTime){
		// The window runs from one millisecond before to one millisecond after the start time, so
		// it surrounds the reading's timestamp.
		DataDeleteRequest request = new DataDeleteRequest.Builder()
						.setTimeInterval(startTime - 1, startTime + 1, TimeUnit.MILLISECONDS)
						.addDataType(DataType.TYPE_HEART_RATE_BPM)
						.build();
		PendingResult<Status> result = Fitness.HistoryApi.deleteData(mGoogleApiClient, request);
		// The status is read but not acted on, so a failed deletion leaves the local delete
		// unaffected.
		result.setResultCallback(
				new ResultCallback<Status>() {
					public void onResult(Status status){
						status.isSuccess();
					}
				}
			);
	}
	
	// Class
	private class BackButtonListener implements View.OnClickListener {
		/**
		 * Same navigation and extras as onBackPressed.
		 */
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(HistoryActivity.this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("bIcon", true);
			bundle.putBoolean("bIgnore", true);
			bundle.putBoolean("bMode", mModeCamera);
			i.putExtras(bundle);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Opens the graph screen and finishes this one, with no extras.
	 */
	private class GraphButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(HistoryActivity.this, GraphActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Toggles the right drawer and shows the bar hover and drawer mask; dispatchTouchEvent hides
	 * them again on a touch outside the strip.
	 */
	private class SortButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSimpleSideDrawer.toggleRightDrawer(); 
			mImageViewBarHover.setVisibility(View.VISIBLE);
			mImageViewSortListMask.setVisibility(View.VISIBLE);
			mImageButtonSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_pressed));
		}
	}
	
	/**
	 * Each sort listener below replaces mSQLQuery with its filter, rebuilds the list and empty
	 * state, and marks only its own icon as pressed.
	 */
	private class SortGeneralButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// Filters by the type column, newest first.
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "type = " + TYPE_GENERAL + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_pressed));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	/**
	 * The funny and accurate filters use the mode_setting column instead of type.
	 */
	private class SortFunnyButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "mode_setting = " + MODE_FUNNY + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_pressed));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	private class SortAccurateButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "mode_setting = " + MODE_ACCURATE + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_pressed));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	private class SortBeforeWorkoutButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "type = " + TYPE_BEFORE_WORKOUT + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_pressed));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	private class SortAfterWorkoutButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "type = " + TYPE_AFTER_WORKOUT + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_pressed));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	private class SortBeforeBedButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "type = " + TYPE_BEFORE_BED + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_pressed));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	private class SortAfterBedButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " WHERE " + "type = " + TYPE_AFTER_BED + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_pressed));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_normal));
		}
	}
	
	/**
	 * Restores the unfiltered query that mSQLQuery starts with.
	 */
	private class SortTimeButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			mSQLQuery = "SELECT * FROM " + mTableNameHistory + " ORDER BY " + "time" + " DESC";
			listViewInit();
			checkContent();
			mImageButtonSortGeneral.setImageDrawable(getResources().getDrawable(R.drawable.sort_general_normal));
			mImageButtonSortFunny.setImageDrawable(getResources().getDrawable(R.drawable.sort_funny_normal));
			mImageButtonSortAccurate.setImageDrawable(getResources().getDrawable(R.drawable.sort_accurate_normal));
			mImageButtonSortBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_workout_normal));
			mImageButtonSortAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_workout_normal));
			mImageButtonSortBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_before_bed_normal));
			mImageButtonSortAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.sort_after_bed_normal));
			mImageButtonSortTime.setImageDrawable(getResources().getDrawable(R.drawable.sort_time_pressed));
		}
	}
	
	/**
	 * Each touch listener shows its hover overlay while the finger is down and hides it on
	 * release.
	 */
	private class BackTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				mImageViewHoverBack.setVisibility(View.VISIBLE);
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				mImageViewHoverBack.setVisibility(View.INVISIBLE);
			}
			// Returning false leaves the event unconsumed, so the button's click listener still
			// fires.
			return false;
		}
	}
	
	private class GraphTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				mImageViewHoverGraph.setVisibility(View.VISIBLE);
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				mImageViewHoverGraph.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	}
	
	private class SortTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				mImageViewHoverSort.setVisibility(View.VISIBLE);
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				mImageViewHoverSort.setVisibility(View.INVISIBLE);
			}
			return false;
		}	
	}
}
