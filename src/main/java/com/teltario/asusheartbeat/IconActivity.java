/*
 * Splash screen that shows three images and, after a one-second delay, opens NoticeActivity if the
 * stored sAgree value is 0, or otherwise MainActivity with the bIcon extra, then finishes itself.
 * Setup reads the Preference store, turns on the crash handler in debug mode and forces landscape
 * when the narrow side is at least 720dp. When the stored camera flag is false, it checks the
 * permission again. On each path the delayed jump is posted once: at the end of setup, at once, or
 * from the permission result.
 */
package com.teltario.asusheartbeat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

public class IconActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    
    private ImageView mImageViewBackground;
    private ImageView mImageViewIcon;
    private ImageView mImageViewTitle;
    private SharedPreferences mSharedPreferences;

    /**
     * Posts timerRun on the UI thread; onDestroy removes it so a destroyed splash never starts the
     * next screen.
     */
    private Handler mHandler = new Handler();
    /**
     * Copy of the sAgree preference: 0 sends the user to the notice screen, and any other value
     * goes straight to MainActivity.
     */
    private int mAgree = 0;
    /**
     * Last stored camera-permission outcome, true by default, so a first launch skips the
     * permission check here.
     */
    private boolean mIsCamera = true;
    private boolean mIsDebug = false;
    private static final int REQUEST_CAMERA = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingInit();
        viewInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageViewBackground.setImageDrawable(null);
        mImageViewIcon.setImageDrawable(null);
        mImageViewTitle.setImageDrawable(null);
        mHandler.removeCallbacks(timerRun);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA) {
            // Grant and denial are both stored and both continue to the next screen; only the
            // saved flag differs, and it decides whether the next launch asks again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSharedPreferences.edit().putBoolean("sREQUEST_CAMERA", true).commit();
                mHandler.postDelayed(timerRun, 1000);
            } else{
                mSharedPreferences.edit().putBoolean("sREQUEST_CAMERA", false).commit();
                mHandler.postDelayed(timerRun, 1000);
            }
        }
    }

    /**
     * Reads mAgree when it runs, not when posted, so the value loaded later in settingInit is the
     * one used.
     */
    private final Runnable timerRun = new Runnable() {
        public void run() {
            if (mAgree == 0) {
                Intent intent = new Intent();
                intent.setClass(IconActivity.this,NoticeActivity.class);
                IconActivity.this.startActivity(intent);
                IconActivity.this.finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(IconActivity.this,MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("bIcon", true);
                intent.putExtras(bundle);
                IconActivity.this.startActivity(intent);
                IconActivity.this.finish();
            }
        }
    };

    private void settingInit() {
        mSharedPreferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
        // Defaults to true, so the permission branch below runs only after a stored denial.
        mIsCamera = mSharedPreferences.getBoolean("sREQUEST_CAMERA", true);
        mIsDebug = mSharedPreferences.getBoolean("sDebug", false);
        if (mIsDebug) {
            CrashHandler.getInstance().init(this);
        }
        if (getScreenInch() >= 10) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if(!mIsCamera){
            if (ActivityCompat.checkSelfPermission(IconActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(IconActivity.this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                // Permission was granted outside the app, so no result callback will continue the flow
                mHandler.postDelayed(timerRun, 1000);
            }
        }
        // Read after the permission request is sent but before timerRun can run, because every
        // post is delayed and permission results arrive only after onCreate returns.
        mAgree = mSharedPreferences.getInt("sAgree", 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.icon_activity);
        // The false case has already scheduled timerRun above or will schedule it from the
        // permission result, so posting here as well would start the next screen twice.
        if(mIsCamera) {
            mHandler.postDelayed(timerRun, 1000);
        }
    }

    private void viewInit() {
        mImageViewBackground = (ImageView) findViewById(R.id.ImageView_background);
        mImageViewIcon = (ImageView) findViewById(R.id.ImageView_icon);
        mImageViewTitle = (ImageView) findViewById(R.id.ImageView_title);
        mImageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_icon));
        mImageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_logo));
        mImageViewTitle.setImageDrawable(getResources().getDrawable(R.drawable.icon_title));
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
        // Example: 1600x2560 px at density 2.0 gives 800x1280 dp, the smaller side is 800, so the
        // result is 10.
        float sdpi = Math.min(window_SDPx, window_SDPy);
        if (sdpi >= 720.0F) {
            return 10;
        } else if(sdpi >= 600.0F){
            return 7;
        } else {
            return 0;
        }
    }
    
}
