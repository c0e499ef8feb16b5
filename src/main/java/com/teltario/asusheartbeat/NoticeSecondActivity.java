/*
 * Shows a notice screen whose OK button and back key both return to MainActivity, forwarding the
 * camera mode flag from the launching intent. onCreate runs settingInit before viewInit, because
 * settingInit inflates the layout that viewInit looks up views in. The title text also works as a
 * hidden switch. Ten taps persist sDebug as true in the private Preference store, first asking for
 * write-storage permission on API 23 when it is not yet granted, and a long press clears it. The
 * stored flag is read at start-up to decide whether CrashHandler is initialised.
 */
package com.teltario.asusheartbeat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/*
 * Notice activity. Clicking the title ten times turns on debug mode, a long click turns it off.
 */
public class NoticeSecondActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Title taps counted toward enabling debug mode; reset to 0 when the permission is refused or
     * debug mode is closed.
     */
    private int mDebugClickCount=0;
    private boolean mIsDebug = false;
    /**
     * Forwarded unchanged to MainActivity as bMode; stays true unless the launching intent carries
     * bMode.
     */
    private boolean mModeCamera=true;
    private Button mButtonOK;
    private ImageView mImageViewBackground;
    private TextView mTextViewTitle;
    private SharedPreferences mSharedPreferences;
    /**
     * Title view saved by the tap handler on API 23 so the permission callback has a context for
     * its toast.
     */
    private View mView;
    /**
     * Request code that ties the permission result back to the debug-mode request.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingInit();
        viewInit();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the image view's reference to the background drawable once the activity is
        // destroyed.
        mImageViewBackground.setImageDrawable(null);
    }
    @Override
    public void onBackPressed() {
        // Same hand-off as the OK button: MainActivity receives bIcon and bIgnore as true plus the
        // current camera mode, and finish removes this activity.
        Intent intent = new Intent();
        intent.setClass(NoticeSecondActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bIcon", true);
        bundle.putBoolean("bIgnore", true);
        bundle.putBoolean("bMode", mModeCamera);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array counts as a refusal, and a refusal restarts the
                // ten-tap count. A grant persists the flag exactly as the tap handler does.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(mView.getContext(),"Opening debug mode.",Toast.LENGTH_SHORT).show();
                    mSharedPreferences.edit().putBoolean("sDebug", true).commit();
                    mIsDebug = true;
                }else{
                    mDebugClickCount=0;
                }
            break;
        }
    }
    private void settingInit(){
        mSharedPreferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Debug mode survives restarts because it is kept in shared preferences; when set,
        // CrashHandler is initialised with this activity before the layout is built.
        mIsDebug = mSharedPreferences.getBoolean("sDebug",false);
        if(mIsDebug){
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this);
        }
        // Example: a 1600x2560 pixel screen at density 2.0 is 800x1280 dp, and its smaller side of
        // 800 is at least 720, so this returns 10 and the screen is locked to landscape; a result
        // of 7 or 0 keeps the default orientation.
        if(getScreenInch()>=10){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        /* Get bundle from intent */
        Bundle bundle=getIntent().getExtras();
        // Without extras the field keeps its default of true.
        if(bundle!=null)mModeCamera=bundle.getBoolean("bMode",true);
        /* Keep screen on */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /* Inflate layout */
        setContentView(R.layout.noticesecond_activity);
    }

    private void viewInit(){
        /* Get views */
        mButtonOK = (Button) findViewById(R.id.Button_ok);
        mImageViewBackground = (ImageView) findViewById(R.id.ImageView_background);
        mTextViewTitle = (TextView)findViewById(R.id.TextView_title);
        /* Setting views */
        mImageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg));
        mButtonOK.setTransformationMethod(null);
        mButtonOK.setSoundEffectsEnabled(false);
        mButtonOK.setOnClickListener(new OkButtonListener());
        mTextViewTitle.setOnClickListener(new DebugModeButtonListener());
        mTextViewTitle.setOnLongClickListener(new DebugModeCloseButtonListener());
    }

    /* Returns 10 for the smallest side of at least 720dp, 7 for at least 600dp, else 0 */
    private int getScreenInch(){
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth=dm.widthPixels;
        int screenHeight=dm.heightPixels;
        float density= dm.density;

        float finalWidthDP=screenWidth/density;
        float finalHeightDP=screenHeight/density;
        // Taking the smaller side makes the result the same in either orientation.
        float finalInch=Math.min(finalWidthDP,finalHeightDP);
        if(finalInch>=720)return 10;
        else if(finalInch>=600)return 7;
        else return 0;
    }

    private class OkButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(NoticeSecondActivity.this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bIcon", true);
            bundle.putBoolean("bIgnore", true);
            bundle.putBoolean("bMode", mModeCamera);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }
    private class DebugModeButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Once debug mode is on, further taps only show a toast and are not counted.
            if(mIsDebug){
                Toast.makeText(v.getContext(),"Alreday in debug mode.",Toast.LENGTH_SHORT).show();
            }
            else{
                mDebugClickCount++;
                // Only API 23 goes through the runtime permission check; every other version
                // enables debug mode directly on the tenth tap.
                if(mDebugClickCount==10){
                    if(Build.VERSION.SDK_INT==23){
                        // If the permission is missing, the request returns at once and the
                        // outcome arrives later in onRequestPermissionsResult; if it is already
                        // granted, debug mode is enabled here.
                        if(ActivityCompat.checkSelfPermission(NoticeSecondActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(NoticeSecondActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_EXTERNAL_STORAGE);
                        }else {
                            Toast.makeText(v.getContext(), "Opening debug mode.", Toast.LENGTH_SHORT).show();
                            // commit writes the flag synchronously, so the next activity that
                            // reads Preference sees it.
                            mSharedPreferences.edit().putBoolean("sDebug", true).commit();
                            mIsDebug = true;
                        }
                        mView=v;
                    }else{
                        Toast.makeText(v.getContext(), "Opening debug mode.", Toast.LENGTH_SHORT).show();
                        mSharedPreferences.edit().putBoolean("sDebug", true).commit();
                        mIsDebug = true;
                    }
                }
            }
        }
    }
    private class DebugModeCloseButtonListener implements View.OnLongClickListener{
        @Override
        public boolean onLongClick(View v) {
            // Closing resets the tap count, so ten fresh taps are needed to enable it again.
            if(mIsDebug){
                Toast.makeText(v.getContext(),"Closing debug mode.",Toast.LENGTH_SHORT).show();
                mDebugClickCount=0;
                mSharedPreferences.edit().putBoolean("sDebug", false).commit();
                mIsDebug=false;
            }
            // Returning true consumes the long press so the click listener does not also count it
            // as a tap.
            return true;
        }
    }
}
