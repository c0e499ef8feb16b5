/*
 * Agreement screen shown before first use. Tapping Agree stores sAgree as 1 and the checkbox state
 * as sCheck. It then requests write-storage permission and after that camera permission, storing
 * each outcome in preferences. Once the camera step is settled, granted or not, it opens
 * TutorActivity and finishes. Disagree and Back finish without writing sAgree, so IconActivity
 * routes the next launch here again.
 */
package com.teltario.asusheartbeat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class NoticeActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    private TextView mTextViewLink;
    private Button mButtonAgree;
    private Button mButtonDisagree;
    private CheckBox mCheckBoxAgree;
    private ImageView mImageViewBackground;
    private SharedPreferences mSharedPreferences;

    /**
     * Synced from the checkbox when Agree is tapped and again in onRequestPermissionsResult.
     */
    private boolean mIsCheck = true;
    private boolean mIsDebug = false;
    /**
     * Distinct request codes let onRequestPermissionsResult tell the storage answer apart from the
     * camera answer.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingInit();
        viewInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the background drawable reference once the screen is destroyed.
        mImageViewBackground.setImageDrawable(null);
    }

    @Override
    public void onBackPressed() {
        // Finishes without writing sAgree, just like Disagree.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Either camera answer is saved and leads to the tutorial; only the stored flag differs.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSharedPreferences.edit().putBoolean("sREQUEST_CAMERA", true).commit();
                tutor();
            } else{
                mSharedPreferences.edit().putBoolean("sREQUEST_CAMERA", false).commit();
                tutor();
            }
        }
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSharedPreferences.edit().putBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", true).commit();
                // A request is made only while the camera is not granted. If it is already
                // granted, checkPermissionCAMERA opens TutorActivity at once.
                checkPermissionCAMERA();
            } else {
                mSharedPreferences.edit().putBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", false).commit();
                // A storage denial also continues to the camera step, so both storage outcomes
                // lead on toward TutorActivity.
                checkPermissionCAMERA();
            }
        }
        // Runs for every permission result: re-reads the checkbox and rewrites sAgree and sCheck,
        // repeating what the Agree listener stored.
        if(mCheckBoxAgree.isChecked()) {
            mIsCheck = true;
        } else {
            mIsCheck = false;
        }
        mSharedPreferences.edit().putInt("sAgree", 1).commit();
        mSharedPreferences.edit().putBoolean("sCheck", mIsCheck).commit();
    }

    private void settingInit() {
        mSharedPreferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
        mIsDebug = mSharedPreferences.getBoolean("sDebug", false);
        if (mIsDebug) {
            CrashHandler.getInstance().init(this);
        }
        // Landscape is forced only when getScreenInch reports 10, meaning at least 720dp on the
        // narrow side.
        if (getScreenInch() >= 10) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.notice_activity);
    }

    private void viewInit() {
        mButtonAgree = (Button) findViewById(R.id.Button_agree);
        mButtonDisagree = (Button) findViewById(R.id.Button_disagree);
        mCheckBoxAgree = (CheckBox) findViewById(R.id.CheckBox_agree);
        mImageViewBackground = (ImageView) findViewById(R.id.ImageView_background);
        mTextViewLink = (TextView) findViewById(R.id.TextView_link);
        mImageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        // Removing the transformation method shows the button labels as written, without the
        // theme's default transformation such as all caps.
        mButtonAgree.setTransformationMethod(null);
        mButtonDisagree.setTransformationMethod(null);
        mButtonAgree.setSoundEffectsEnabled(false);
        mButtonDisagree.setSoundEffectsEnabled(false);
        mButtonAgree.setOnClickListener(new AgreeButtonListener());
        mButtonDisagree.setOnClickListener(new DisagreeButtonListener());
        // Starts checked, matching the default of mIsCheck.
        mCheckBoxAgree.setChecked(true);
        // Makes the links in this text tappable.
        mTextViewLink.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Opens the tutorial and finishes, so Back from TutorActivity does not return to this notice.
     */
    private void tutor() {
        Intent intent = new Intent();
        intent.setClass(this, TutorActivity.class);
        startActivity(intent);
        finish();
    }
    private class AgreeButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // requestPermissions returns at once, so agreement is stored before any permission
            // result arrives. TutorActivity opens at the end of the storage -> camera chain.
            mIsCheck = mCheckBoxAgree.isChecked();
            checkPermissionWRITE();
            mSharedPreferences.edit().putInt("sAgree", 1).commit();
            mSharedPreferences.edit().putBoolean("sCheck", mIsCheck).commit();
        }
    }

    private class DisagreeButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            NoticeActivity.this.finish();
        }
    }

    // Classifies the screen by its smallest width in dp: 10 (>= 720dp), 7 (>= 600dp) or 0
    private int getScreenInch (){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        float window_SDPx = width / density;
        float window_SDPy = height / density;
        // Example: 1080x1920 px at density 3.0 gives 360x640 dp; the smaller side, 360, is below
        // 600, so the result is 0.
        float sdpi = Math.min(window_SDPx, window_SDPy);
        if (sdpi >= 720.0F) {
            return 10;
        } else if(sdpi >= 600.0F){
            return 7;
        } else {
            return 0;
        }
    }

    /**
     * First step of the chain: requests storage access, or skips straight to the camera step when
     * access is already granted.
     */
    private void checkPermissionWRITE() {
        if (ActivityCompat.checkSelfPermission(NoticeActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NoticeActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            checkPermissionCAMERA();
        }
    }

    /**
     * Last step: requests the camera, whose result opens the tutorial, or opens it at once when
     * the camera is already granted.
     */
    private void checkPermissionCAMERA() {
        if (ActivityCompat.checkSelfPermission(NoticeActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NoticeActivity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            tutor();
        }
    }
}
