/*
 * Shows the result of a finished heart-rate measurement and lets the user tag it with a situation
 * type, add a note, and then save or drop it. The BPM, elapsed seconds, photo file name, pattern
 * and camera mode arrive as intent extras. onCreate runs settingInit, viewInit and parameterInit
 * in that order, because each step relies on the layout, views or extras set up by the one before.
 * Save writes one history row and folds the reading into two daily graph rows, one for the chosen
 * type and one for all types, then opens the history screen; if fitness sync is enabled it also
 * pushes the reading to the Fitness History API in the background. Discard or Back deletes the
 * photo and returns to the main screen, and every database write goes through the one SQLite
 * handle opened in settingInit and closed in onDestroy.
 */
package com.teltario.asusheartbeat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CompleteActivity extends Activity
{
    /**
     * Also used as the prefix of the data source name in insertFitnessData.
     */
    public static final String TAG = "AsusRemoteHeartRate";

    private ImageView mImageViewBackground, mImageViewBar, mImageViewLine, mImageViewLogo, mImageViewNote;
    private TextView mTextViewRate, mTextViewTime, mTextViewType;
    private Button mButtonDiscard, mButtonSave;
    private ImageButton mImageButtonGeneral, mImageButtonBeforeWorkout, mImageButtonAfterWorkout, mImageButtonBeforeBed, mImageButtonAfterBed;
    private EditText mEditText;
    private InputMethodManager mInputMethodManager;

    private ProgressDialog mProgressDialog;

    /**
     * Folder that holds the measurement photo; the file named by mFileName inside it is deleted on
     * Discard and on Back.
     */
    private File mImagesFolder = new File("/data/data/com.teltario.asusheartbeat", "BeatEmUp");
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Measurement duration in seconds, taken from the extras and only shown in debug mode.
     */
    private double mTotalTime = 0;
    private int mBPMTotal = 0, mCount = 0;
    /**
     * mSettingType starts as TYPE_GENERAL to match the focused General icon set in viewInit;
     * mPattern is passed through unchanged to the history row's mode_setting column.
     */
    private int mSettingType = TYPE_GENERAL, mPattern = 0;
    /**
     * Captured once in parameterInit and used as both the start and the end of the fitness data
     * point.
     */
    private long mMeasureTime = 0;
    /**
     * mTableNameGraph is overwritten by every update call, so it holds whichever graph table was
     * touched last.
     */
    private String mDatabaseName = "HeartBeatSQL", mFileName = "", mTableNameHistory = "HeartBeat", mTableNameGraph = "Graphics";
    private String mTime = "";
    /**
     * The helper is built in a field initializer with the activity as its context; the database
     * itself is opened later, in settingInit.
     */
    private NewListDataSQL mNewListDataSQL = new NewListDataSQL(this, mDatabaseName);
    private SQLiteDatabase mSQLiteDatabase;
    private SharedPreferences mSharedPreferences;

    /**
     * mIsMode true maps to CAMERA_FRONT when saving and is passed back to the next screen so it
     * keeps the same camera mode.
     */
    private boolean mIsConnectFitness = false, mIsDebug = false, mIsMode = true;

    /**
     * Type codes stored in the history type column; TYPE_ALL is never stored there and only
     * selects the Graphics_All table in update.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_GENERAL = 1;
    private static final int TYPE_BEFORE_WORKOUT = 2;
    private static final int TYPE_AFTER_WORKOUT = 3;
    private static final int TYPE_BEFORE_BED = 4;
    private static final int TYPE_AFTER_BED = 5;
    /**
     * Readings below this are shown as "<40" in parameterInit; saving does not check this bound.
     */
    private static final int BPM_LOWER_BOUND = 40;
    /**
     * Text sizes in dip for the number part and the "BPM" suffix of the rate label.
     */
    private static final int HEART_RATE_SIZE = 56;
    private static final int HEART_BPM_SIZE = 18;
    /**
     * Values written to the mode_camera column; front is 0 and back is 1.
     */
    private static final int CAMERA_BACK = 1;
    private static final int CAMERA_FRONT = 0;

    //===================================================== Activity =====================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // settingInit must come first because it calls setContentView, which viewInit's
        // findViewById calls need; parameterInit needs both the views and the extras.
        super.onCreate(savedInstanceState);
        settingInit();
        viewInit();
        parameterInit();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drops the drawables set in viewInit so the views no longer hold references to them.
        mImageViewBackground.setImageDrawable(null);
        mImageViewBar.setImageDrawable(null);
        mImageViewLine.setImageDrawable(null);
        mImageViewLogo.setImageDrawable(null);
        mImageViewNote.setImageDrawable(null);
        mImageButtonGeneral.setImageDrawable(null);
        mImageButtonBeforeWorkout.setImageDrawable(null);
        mImageButtonAfterWorkout.setImageDrawable(null);
        mImageButtonBeforeBed.setImageDrawable(null);
        mImageButtonAfterBed.setImageDrawable(null);

        // The shared database handle is closed before its helper.
        mSQLiteDatabase.close();
        mNewListDataSQL.close();
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like a normal Discard: it deletes the photo and returns to the main screen
        // instead of closing the activity.
        try
        {
            File file = new File(mImagesFolder.getPath() + "/" + mFileName);
            if (file.exists())
                file.delete();
        }
        catch (Exception e)
        {
            // If the delete throws, the method returns without navigating, so the user stays on
            // this screen.
            return;
        }

        Intent intent = new Intent();
        intent.setClass(CompleteActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        // bIcon is always true here, and bMode carries the camera mode back to the main screen.
        bundle.putBoolean("bIcon", true);
        bundle.putBoolean("bMode", mIsMode);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touching outside the note clears its focus, and TouchFocus then hides the keyboard.
        mEditText.clearFocus();
        return super.onTouchEvent(event);
    }

    //======================================================= Init =======================================================
    /**
     * setting init
     */
    private void settingInit()
    {
        mSharedPreferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Debug mode turns on the crash handler, shows the duration in the note, and makes Discard
        // generate test data instead.
        mIsDebug = mSharedPreferences.getBoolean("sDebug", false);
        mIsConnectFitness = mSharedPreferences.getBoolean("sConnectFitness", false);

        if (mIsDebug)
            CrashHandler.getInstance().init(this);

        // getScreenInch returns 10 only when the smaller screen side is at least 720dp, so only
        // those screens are forced into landscape.
        if (getScreenInch() >= 10)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // With no extras, every field keeps its default; for example, a BPM of 0 makes the label
        // show "<40".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            mFileName = bundle.getString("bFileName", "");
            mPattern = bundle.getInt("bPattern", 0);
            mBPMTotal = bundle.getInt("bBPMTotal", 0);
            mTotalTime = bundle.getDouble("bTotalTime", 0);
            mIsMode = bundle.getBoolean("bMode", true);
        }

        // This handle is used for the inserts and updates in add, update and insertDebugData as
        // well as for reads.
        mSQLiteDatabase = mNewListDataSQL.getReadableDatabase();
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the screen awake while the result is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before viewInit, whose findViewById calls look up views in this layout.
        setContentView(R.layout.complete_activity);

        // connect() returns at once and the client keeps connecting in the background, so it can
        // be ready by the time Save starts the insert task.
        if (mIsConnectFitness)
            buildFitnessClient();
    }

    /**
     * view init
     */
    private void viewInit()
    {
        mButtonDiscard = (Button) findViewById(R.id.Button_discard);
        mButtonSave = (Button) findViewById(R.id.Button_save);
        mEditText = (EditText) findViewById(R.id.EditText_note);
        mImageButtonGeneral = (ImageButton) findViewById(R.id.ImageButton_type_general);
        mImageButtonBeforeWorkout = (ImageButton) findViewById(R.id.ImageButton_type_before_workout);
        mImageButtonAfterWorkout = (ImageButton) findViewById(R.id.ImageButton_type_after_workout);
        mImageButtonBeforeBed = (ImageButton) findViewById(R.id.ImageButton_type_before_bed);
        mImageButtonAfterBed = (ImageButton) findViewById(R.id.ImageButton_type_after_bed);
        mImageViewBackground = (ImageView) findViewById(R.id.ImageView_background);
        mImageViewBar = (ImageView) findViewById(R.id.ImageView_bar);
        mImageViewLine = (ImageView) findViewById(R.id.ImageView_line);
        mImageViewLogo = (ImageView) findViewById(R.id.ImageView_logo);
        mImageViewNote = (ImageView) findViewById(R.id.ImageView_note);
        mTextViewRate = (TextView) findViewById(R.id.TextView_message_rate);
        mTextViewTime = (TextView) findViewById(R.id.TextView_message_time);
        mTextViewType = (TextView) findViewById(R.id.TextView_type);

        //------------------------------------------------ Resource ------------------------------------------------
        mImageButtonGeneral.setImageDrawable(getResources().getDrawable(R.drawable.when_general_focus));
        // Only General starts in its focused image, which matches the default mSettingType.
        mImageButtonBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_before_workout_normal));
        mImageButtonAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_after_workout_normal));
        mImageButtonBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.when_before_bed_normal));
        mImageButtonAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.when_after_bed_normal));
        mImageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        mImageViewLine.setImageDrawable(getResources().getDrawable(R.drawable.line));
        mImageViewLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        mImageViewNote.setImageDrawable(getResources().getDrawable(R.drawable.info_txtbox));
        mImageViewBar.setBackgroundColor(Color.rgb(37, 135, 111));

        // A null transformation method shows the button labels as written, without any case
        // change.
        mButtonDiscard.setTransformationMethod(null);
        mButtonSave.setTransformationMethod(null);
        // Click sounds are turned off for the buttons and the five type icons.
        mButtonDiscard.setSoundEffectsEnabled(false);
        mButtonSave.setSoundEffectsEnabled(false);
        mImageButtonGeneral.setSoundEffectsEnabled(false);
        mImageButtonBeforeWorkout.setSoundEffectsEnabled(false);
        mImageButtonAfterWorkout.setSoundEffectsEnabled(false);
        mImageButtonBeforeBed.setSoundEffectsEnabled(false);
        mImageButtonAfterBed.setSoundEffectsEnabled(false);

        //------------------------------------------- Button On Click Listener -------------------------------------------
        mButtonDiscard.setOnClickListener(new DiscardButtonListener());
        mButtonSave.setOnClickListener(new SaveButtonListener());
        // Hides the keyboard whenever the note field loses focus.
        mEditText.setOnFocusChangeListener(new TouchFocus());
        mImageButtonGeneral.setOnClickListener(new GeneralButtonListener());
        mImageButtonBeforeWorkout.setOnClickListener(new BeforeWorkoutButtonListener());
        mImageButtonAfterWorkout.setOnClickListener(new AfterWorkoutButtonListener());
        mImageButtonBeforeBed.setOnClickListener(new BeforeBedButtonListener());
        mImageButtonAfterBed.setOnClickListener(new AfterBedButtonListener());
    }

    /**
     * parameter init
     */
    private void parameterInit()
    {
        // One Calendar instant feeds the displayed minute, the stored millisecond string and the
        // fitness timestamp, so all three agree.
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        mMeasureTime = calendar.getTimeInMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());

        mTextViewTime.setText(simpleDateFormat.format(date));
        // The millisecond-precision string is what gets written to the history time column.
        mTime = simpleDateFormat2.format(date);

        //-------------------------------------------------- For BPM text --------------------------------------------------
        if (mBPMTotal >= BPM_LOWER_BOUND)
        {
            // For a BPM of 72 the text is "72BPM" and length is 2, so characters 0 to 2 are drawn
            // at 56dip and characters 2 to 5 ("BPM") at 18dip.
            int length = String.valueOf(mBPMTotal).length();
            SpannableString BPMTotalText = new SpannableString(mBPMTotal + "BPM");

            BPMTotalText.setSpan(new AbsoluteSizeSpan(HEART_RATE_SIZE, true), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            BPMTotalText.setSpan(new AbsoluteSizeSpan(HEART_BPM_SIZE, true), length, length + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewRate.setText(BPMTotalText);
        }
        else
            mTextViewRate.setText("<" + String.valueOf(BPM_LOWER_BOUND));

        if (mIsDebug)
        {
            // In debug mode the duration fills the note, so it is saved with the record unless the
            // user edits it.
            mEditText.setText(String.valueOf(mTotalTime) + " Sec.");
        }
    }

    //====================================================== Click ======================================================

    /**
     * general button selecting
     */
    private class GeneralButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Each of the five type listeners sets the type code and label and then swaps all five
            // icons so that only the chosen one shows its focus image.
            mSettingType = TYPE_GENERAL;
            mTextViewType.setText(getString(R.string.string_complete_type_general));
            mImageButtonGeneral.setImageDrawable(getResources().getDrawable(R.drawable.when_general_focus));
            mImageButtonBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_before_workout_normal));
            mImageButtonAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_after_workout_normal));
            mImageButtonBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.when_before_bed_normal));
            mImageButtonAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.when_after_bed_normal));

            // Clearing focus closes the keyboard through TouchFocus.
            mEditText.clearFocus();
        }
    }

    /**
     * before workout button selecting
     */
    private class BeforeWorkoutButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            mSettingType = TYPE_BEFORE_WORKOUT;
            mTextViewType.setText(getString(R.string.string_complete_type_before_workout));
            mImageButtonGeneral.setImageDrawable(getResources().getDrawable(R.drawable.when_general_normal));
            mImageButtonBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_before_workout_focus));
            mImageButtonAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_after_workout_normal));
            mImageButtonBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.when_before_bed_normal));
            mImageButtonAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.when_after_bed_normal));

            mEditText.clearFocus();
        }
    }

    /**
     * after workout button selecting
     */
    private class AfterWorkoutButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            mSettingType = TYPE_AFTER_WORKOUT;
            mTextViewType.setText(getString(R.string.string_complete_type_after_workout));
            mImageButtonGeneral.setImageDrawable(getResources().getDrawable(R.drawable.when_general_normal));
            mImageButtonBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_before_workout_normal));
            mImageButtonAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_after_workout_focus));
            mImageButtonBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.when_before_bed_normal));
            mImageButtonAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.when_after_bed_normal));

            mEditText.clearFocus();
        }
    }

    /**
     * before bed button selecting
     */
    private class BeforeBedButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            mSettingType = TYPE_BEFORE_BED;
            mTextViewType.setText(getString(R.string.string_complete_type_before_bed));
            mImageButtonGeneral.setImageDrawable(getResources().getDrawable(R.drawable.when_general_normal));
            mImageButtonBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_before_workout_normal));
            mImageButtonAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_after_workout_normal));
            mImageButtonBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.when_before_bed_focus));
            mImageButtonAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.when_after_bed_normal));

            mEditText.clearFocus();
        }
    }

    /**
     * after bed button selecting
     */
    private class AfterBedButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            mSettingType = TYPE_AFTER_BED;
            mTextViewType.setText(getString(R.string.string_complete_type_after_bed));
            mImageButtonGeneral.setImageDrawable(getResources().getDrawable(R.drawable.when_general_normal));
            mImageButtonBeforeWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_before_workout_normal));
            mImageButtonAfterWorkout.setImageDrawable(getResources().getDrawable(R.drawable.when_after_workout_normal));
            mImageButtonBeforeBed.setImageDrawable(getResources().getDrawable(R.drawable.when_before_bed_normal));
            mImageButtonAfterBed.setImageDrawable(getResources().getDrawable(R.drawable.when_after_bed_focus));

            mEditText.clearFocus();
        }
    }

    /**
     * discard this heart beat
     */
    private class DiscardButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // In debug mode Discard keeps the photo and stays on this screen; instead it fills the
            // database with 1000 random readings.
            if (mIsDebug)
            {
                insertDebugData();
            }
            else
            {
                try
                {
                    // Same deletion and navigation as onBackPressed, including staying here if the
                    // delete throws.
                    File file = new File(mImagesFolder.getPath() + "/" + mFileName);
                    if (file.exists())
                        file.delete();
                }
                catch (Exception e)
                {
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(CompleteActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("bIcon", true);
                bundle.putBoolean("bMode", mIsMode);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * save this heart beat to SQLite
     */
    private class SaveButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The fitness insert runs in the background and is not waited on; the local save and
            // navigation go ahead whatever its result.
            if (mIsConnectFitness)
                new InsertAndVerifyDataTask().execute();
            // The note is trimmed, so a note of only spaces is stored as an empty string.
            String text = mEditText.getText().toString().trim();
            int mode_camera = mIsMode ? CAMERA_FRONT : CAMERA_BACK;

            // One history row, then two graph updates: the chosen type's table and the all-types
            // table, so each reading is counted in both. An empty assignDate means today.
            add(mode_camera, mPattern, mFileName, mBPMTotal, mTime, text, mSettingType);
            update(mSettingType, mBPMTotal, "");
            update(TYPE_ALL, mBPMTotal, "");

            Intent intent = new Intent();
            // finish() removes this screen, so Back from the history screen does not return to an
            // already saved result.
            intent.setClass(CompleteActivity.this, HistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bMode", mIsMode);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Hide keyboard when focus is lost
     */
    private class TouchFocus implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            // Only a loss of focus hides the keyboard; gaining focus leaves it to the system.
            if (!hasFocus)
                mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    //==================================================== SQLite Add ====================================================

    /**
     * add data to SQLite
     *
     * @param mode_camera  camera front or back
     * @param mode_setting setting pattern
     * @param image        photo file name
     * @param rate         heart beat rate
     * @param time         create time
     * @param note         note
     * @param type         setting type
     */
    private void add(int mode_camera, int mode_setting, String image, int rate, String time, String note, int type)
    {
        // The keys are the history table's column names, and the photo is stored by file name
        // only, not by path.
        ContentValues contentValues = new ContentValues();

        contentValues.put("mode_camera", mode_camera);
        contentValues.put("mode_setting", mode_setting);
        contentValues.put("image", image);
        contentValues.put("rate", rate);
        contentValues.put("time", time);
        contentValues.put("note", note);
        contentValues.put("type", type);

        mSQLiteDatabase.insert(mTableNameHistory, "", contentValues);
        contentValues.clear();
    }

    /**
     * update data to SQLite
     *
     * @param type setting type
     * @param bpm  heart beat rate
     * @param assignDate assigned date (yyyyMMdd), used in debug mode; empty for today
     */
    private void update(int type, int bpm, String assignDate)
    {
        // Keeps one row per day in a graph table holding max, min, total, count and a
        // comma-separated list of readings. For example, a row with max 90, min 60, total 150,
        // count 2 and sequence "60, 90" plus a bpm of 75 becomes max 90, min 60, total 225, count
        // 3 and sequence "60, 90, 75".
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // A type outside 0 to 5 leaves mTableNameGraph at its previous value, so the last table
        // used is touched again.
        if (type == TYPE_ALL)
            mTableNameGraph = "Graphics_All";
        else if (type == TYPE_GENERAL)
            mTableNameGraph = "Graphics_General";
        else if (type == TYPE_BEFORE_WORKOUT)
            mTableNameGraph = "Graphics_BeforeWorkOut";
        else if (type == TYPE_AFTER_WORKOUT)
            mTableNameGraph = "Graphics_AfterWorkOut";
        else if (type == TYPE_BEFORE_BED)
            mTableNameGraph = "Graphics_BeforeBed";
        else if (type == TYPE_AFTER_BED)
            mTableNameGraph = "Graphics_AfterBed";

        String mQueryString = "";

        if (assignDate == "")
            assignDate = simpleDateFormat.format(date);

        // Only debug mode queries the assigned date; otherwise the query always uses today's date,
        // whatever assignDate holds.
        if (mIsDebug)
        {
            // The yyyyMMdd date is concatenated without quotes, so it is compared as a number
            // against the date column.
            mQueryString = "SELECT * FROM " + mTableNameGraph + " WHERE date =" + assignDate;
        }
        else
        {
            mQueryString = "SELECT * FROM " + mTableNameGraph + " WHERE date =" + simpleDateFormat.format(date);
        }

        Cursor cursor = mSQLiteDatabase.rawQuery(mQueryString, null);

        //----------------------------------------------------- If -----------------------------------------------------
        if (cursor.getCount() != 0)
        {
            // Only the first matching row is used, and columns are read by position (id, date,
            // max, min, total, count, sequence), so the graph tables must keep this column order.
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            int storedDate = cursor.getInt(1);
            int max = cursor.getInt(2);
            int min = cursor.getInt(3);
            int total = cursor.getInt(4);
            int count = cursor.getInt(5);
            String sequence = cursor.getString(6);

            if (bpm > max)
                max = bpm;

            if (bpm < min)
                min = bpm;

            total += bpm;
            count += 1;
            sequence += ", " + String.valueOf(bpm);

            ContentValues contentValues = new ContentValues();
            if (mIsDebug)
                contentValues.put("date", assignDate);
            else
                contentValues.put("date", storedDate);
            contentValues.put("max", max);
            contentValues.put("min", min);
            contentValues.put("total", total);
            // The reading count is stored in the column named time.
            contentValues.put("time", count);
            contentValues.put("sequence", sequence);
            // The row is matched by its _ID, which was read from column 0 above.
            mSQLiteDatabase.update(mTableNameGraph, contentValues, "_ID=" + String.valueOf(id), null);

            contentValues.clear();
        }
        //----------------------------------------------------- else -----------------------------------------------------
        else
        {
            ContentValues contentValues = new ContentValues();

            if (mIsDebug)
                contentValues.put("date", assignDate);
            else
                contentValues.put("date", simpleDateFormat.format(date));
            contentValues.put("max", bpm);
            contentValues.put("min", bpm);
            contentValues.put("total", bpm);
            contentValues.put("time", 1);
            // A new day's sequence starts with this single reading; later readings are appended
            // with ", ".
            contentValues.put("sequence", bpm);
            mSQLiteDatabase.insert(mTableNameGraph, "", contentValues);
            contentValues.clear();
        }

        // The cursor is closed on both branches.
        cursor.close();
    }

    /**
     * Turns the smaller screen side in dp into a rough size class: 10 for at least 720dp, 7 for at
     * least 600dp, otherwise 0. For example, 1200x1920 px at density 2 is 600x960 dp, which gives
     * 7.
     */
    private int getScreenInch()
    {
        int screen_inches = 0;
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float density = metrics.density;
        float smallerDimension = Math.min(widthPixels / density, heightPixels / density);

        if (smallerDimension >= 720)
            screen_inches = 10;
        else if (smallerDimension >= 600)
            screen_inches = 7;

        return screen_inches;
    }

    /**
     * Debug-only generator that writes 1000 random readings through the same add and update path
     * as Save, on a separate thread inside one transaction; the dialog's max of 1000 matches the
     * loop count.
     */
    private void insertDebugData()
    {
        mProgressDialog = new ProgressDialog(CompleteActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("Message");
        mProgressDialog.setMessage("Waiting...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(1000);
        mProgressDialog.show();

        new Thread()
        {
            @Override
            public void run()
            {
                Random mRandom = new Random();
                Random mRandomType = new Random();
                Random mRandomMonth = new Random();
                Random mRandomDay = new Random();
                Random mRandomHour = new Random();
                Random mRandomMin = new Random();
                Random mRandomMode = new Random();
                mSQLiteDatabase.beginTransaction();

                for (int i = 0; i < 1000; i++)
                {
                    // Ranges: BPM 40 to 180, type 1 to 5 (never TYPE_ALL), month 1 to 12, hour 0
                    // to 23, minute 0 to 59, and mode 0 or 1.
                    int mBPM = mRandom.nextInt(141) + 40;
                    int mType = mRandomType.nextInt(5) + 1;
                    int mMonth = mRandomMonth.nextInt(12) + 1;
                    int mHour = mRandomHour.nextInt(24);
                    int mMin = mRandomMin.nextInt(60);
                    int mMode = mRandomMode.nextInt(2);
                    int mDay = 0;

                    // The day limit depends on the month; February always allows days 1 to 29.
                    if (mMonth == 1 || mMonth == 3 || mMonth == 5 || mMonth == 7 || mMonth == 8 || mMonth == 10 || mMonth == 12)
                        mDay = mRandomDay.nextInt(31) + 1;
                    else if (mMonth == 4 || mMonth == 6 || mMonth == 9 || mMonth == 11)
                        mDay = mRandomDay.nextInt(30) + 1;
                    else
                        mDay = mRandomDay.nextInt(29) + 1;

                    String Month = String.valueOf(mMonth);
                    String Day = String.valueOf(mDay);
                    String Hour = String.valueOf(mHour);
                    String Min = String.valueOf(mMin);

                    // Pads single digits, for example 3 becomes "03", so assignDate has the
                    // yyyyMMdd form and time matches the stored date-time layout.
                    if (Month.length() == 1)
                        Month = "0" + Month;
                    if (Day.length() == 1)
                        Day = "0" + Day;
                    if (Hour.length() == 1)
                        Hour = "0" + Hour;
                    if (Min.length() == 1)
                        Min = "0" + Min;

                    // Every generated date uses the same fixed year prefix, so all test rows fall
                    // within one year.
                    String assignDate = "2016" + Month + Day;
                    String time = "2016/" + Month + "/" + Day + " " + Hour + ":" + Min;

                    // Test rows have no photo and no note, are marked as front camera, and get a
                    // random mode_setting.
                    add(CAMERA_FRONT, mMode, "", mBPM, time, "", mType);
                    update(mType, mBPM, assignDate);
                    update(TYPE_ALL, mBPM, assignDate);
                    // mCount drives the progress bar and is reset after the loop, so the next run
                    // starts again from zero.
                    mProgressDialog.setProgress(mCount++);
                }

                // All 1000 history rows and graph updates are committed together at the end.
                mSQLiteDatabase.setTransactionSuccessful();
                mSQLiteDatabase.endTransaction();
                mProgressDialog.cancel();
                mCount = 0;
            }
        }.start();
    }

    //==================================================== Fitness ====================================================
    private void buildFitnessClient()
    {
        // The client only requests the History API with the body-data write scope, which is the
        // access insertData needs.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .build();
        mGoogleApiClient.connect();
    }

    private DataSet insertFitnessData()
    {
        // The source is identified by this app's package and the TAG-based name and carries raw
        // heart-rate BPM data.
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setName(TAG + " - BPM")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSet dataSet = DataSet.create(dataSource);
        // The data point's start and end are both the measurement instant, and the BPM is stored
        // as a float.
        DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(mMeasureTime, mMeasureTime, TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_BPM).setFloat(mBPMTotal);
        dataSet.add(dataPoint);

        return dataSet;
    }

    /**
     * Runs off the UI thread because await blocks for up to one minute while the insert completes;
     * it returns nothing to the UI.
     */
    private class InsertAndVerifyDataTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            DataSet dataSet = insertFitnessData();
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(mGoogleApiClient, dataSet).await(1, TimeUnit.MINUTES);

            if (!insertStatus.isSuccess())
                return null;
            return null;
        }
    }
}
