/*
 * Runs a camera heart-rate measuring screen: it opens the front or back camera on a background
 * task, passes preview frames to the native AsusBPM routines for face detection and rate
 * estimation, and drives the screen from the codes they return. A press of the measure button sets
 * mIsMeasure and mIsRun, and accurate mode may first step the ISO until the measured frame rate is
 * in range. onPreviewFrame then calls AsusBPMJava, which starts ParseHeartBeatResultTask; that
 * task's onPostExecute shows an interim rate, resets on failure, or takes a photo and opens
 * CompleteActivity. Camera ownership is shared through mCamera, mIsRelease and the ReentrantLock
 * mLock, which surfaceDestroyed, onResume and the open tasks take. Per-run flags, all reset
 * together by parameterInit, carry state between the UI thread, the preview callback and the
 * tasks, while menus, a mode dialog and an optional Google Fit link complete the screen.
 */
package com.teltario.asusheartbeat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as its own surface, preview, popup-menu and Google API client callback, so camera frames,
 * menu picks and fitness connection events all arrive in this object and act on the shared fields
 * below.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, PopupMenu.OnMenuItemClickListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

    private ImageButton mImageButtonChange, mImageButtonMeasure, mImageButtonMenu, mImageButtonMode;
    private ImageView mImageViewBackground, mImageViewBar, mImageViewChangeHover, mImageViewFrame, mImageViewHeart, mImageViewLogo, mImageViewMenuHover, mImageViewModeHover, mImageViewModeIcon, mImageViewPhotoMask;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private TextView mTextViewMessage, mTextViewMessageFace, mTextViewRate, mTextViewSettings, mTextViewStatus;
    private AnimationDrawable mFrameAnimation, mHeartAnimation;
    private Button mButtonOK, mButtonCancel;
    
    // AdView
    private AdView mAdView;
    
    // Parameters
    private static final double FPS_LIMIT = 23, FPS_TOP = 45; // FPS_LIMIT = 23, FPS_TOP = 45
    /**
     * show() prints a rate only when it lies from 40 to 200 inclusive and prints "<40" below that;
     * the two sizes are dip text sizes, 56 for the digits and 18 for the "BPM" suffix.
     */
    private static final int BPM_LOWER_BOUND = 40, BPM_UPPER_BOUND = 200, HEART_BPM_SIZE = 18, HEART_RATE_SIZE = 56;
    /**
     * Both camera tasks request the same 640x480 size for preview and picture, and the preview
     * size is also handed to AsusBPM.SetParameters, so a change here has to stay in step with that
     * native call.
     */
    private static final int PHOTO_HEIGHT = 480, PHOTO_WIDTH = 640, PREVIEW_HEIGHT = 480, PREVIEW_WIDTH = 640;
    /**
     * mAvgFPS is the rate counted over the last window of at least one second during ISO tuning
     * and is zeroed by parameterInit; mLastAvgFPS keeps the previous out-of-range rate so a jump
     * across the range can be seen; mTotalTime is the measuring time in seconds written by
     * computing().
     */
    private double mAvgFPS = 0, mLastAvgFPS = 0, mTotalTime = 0;
    /**
     * mResult comes from AsusBPM.BPMCalculate, where index 0 is a rate or a status code and index
     * 2 the progress; mFaceInfo comes from AsusBPM.FaceDetection, where index 0 is compared with
     * ASUSBPM_TARGET_MISSING and indexes 1 to 4 give left, top, right and bottom of the face box.
     * Its initial zeros do not equal ASUSBPM_TARGET_MISSING, so until the first detection a face
     * counts as present.
     */
    private double[] mResult = new double[3], mFaceInfo = new double[5];
    /**
     * Holds the saved instance state from onCreate so checkGoogleFit can read back the
     * AUTH_PENDING flag later.
     */
    private Bundle mBundle;
    private Camera mCamera;
    private Dialog mDialog;
    /**
     * onPictureTaken writes photos into mImagesFolder, and onPause (for an unfinished run) and
     * reStart delete the file named by mFileName there. The three cascade files are set up in
     * settingInit.
     */
    private File mCascadeFile_Face, mCascadeFile_LeftEye, mCascadeFile_RightEye, mImagesFolder = new File("/data/data/com.teltario.asusheartbeat", "BeatEmUp");
    private GoogleApiClient mGoogleApiClient = null;
    private Handler mHandler;
    /**
     * A ReentrantLock created in settingInit; the camera-open tasks, surfaceDestroyed and onResume
     * each hold it while they touch mCamera or reset state.
     */
    private Lock mLock;
    /**
     * Handles to the latest camera-open tasks, kept so onPause can cancel one that is still
     * running.
     */
    private OpenBackCamera mOpenBackCamera;
    private OpenFrontCamera mOpenFrontCamera;
    /**
     * Latest result task, kept so onPause can cancel it while it runs.
     */
    private ParseHeartBeatResultTask mParseHeartBeatResultTask;
    private RadioButton mRadioButtonAccurate, mRadioButtonFunny;
    private SharedPreferences mSharedPreferences;
    /**
     * Both are written to the camera's "iso" parameter: the accurate value when mIsFast is false
     * and the funny value when it is true, on each camera open and in reFlashISO.
     */
    private static final String ISO_VALUE_ACCURATE = "auto", ISO_VALUE_FUNNY = "400";
    private String mAction = "", mFileName = "", mISOValue = "", mLabel = "";
    /**
     * mFitnessItems and mFitnessChecked back the one-row checklist in fitness(); mNoAdView lists
     * the Build.MODEL values, compared ignoring case, for which the ad view is hidden.
     */
    private String[] mFitnessItems = new String[1], mNoAdView = {"K01Q", "FE375"};
    /**
     * Analytics tracker from AnalyticsApp; events are sent through it only when the stored sCheck
     * flag is true.
     */
    private Tracker mTracker;
    private boolean[] mFitnessChecked = new boolean[1];
    /**
     * mIsRelease is true while no camera is open. mIsPhotoPending stays true until the picture has been
     * saved.
     */
    private boolean mIsCamera = true, mIsCheck = true,  mIsComplete = false, mIsConnectFitness = false, mIsDebug = false, mIsFast = true, mIsPhotoPending = true,
                    mIsIcon = false, mIsIgnore = false, mIsIgnoreFitness = false, mIsIncrease = false, mIsISOCheck = false, mIsISOModify = false, mIsKernelComplete = false,
                    mIsLandscape = false, mIsMeasure = false, mIsMode = true, mIsParsingHBResult = false, mIsRelease = true, mIsRun = false, mIsShow = false, mIsShowAlertDialog = false;
    /**
     * mISOLevel indexes the four-entry ISO table in increaseISO and restarts at 2 on each
     * parameterInit; mFaceMissCount counts face-missing results against mFaceMissLimit; mPattern
     * is 0 for funny and 1 for accurate and picks the analytics label; mRotateAngle is passed to
     * AsusBPM.SetParameters.
     */
    private int mBPMTotal = 0, mBPMValue = 0, mFrameCount = 0, mDefaultPattern = 0, mISOLevel = 2, mKernelProgress = 0, mFaceMissCount = 0, mFaceMissLimit = 2, mPattern = 0, mRotateAngle = 0;
    /**
     * SystemClock.uptimeMillis values: mLastTime and mNowTime bound the frame-rate window in
     * onPreviewFrame, and the measure times bracket a run for computing().
     */
    private long mLastTime = 0, mMeasureEndTime = 0, mMeasureStartTime = 0, mMeasureTotalTime = 0, mNowTime = 0;
    
    // Parameters - Result
    private static final long ASUSBPM_CANCEL = 3000, ASUSBPM_COMPLETE = -1, ASUSBPM_DATA_NOISE = 2500, ASUSBPM_FACE_NOT_DETECTED = 1000, ASUSBPM_FPS_NOT_STABLE = 500, ASUSBPM_LESS_THAN_40 = 0, ASUSBPM_MEASURE = 1, ASUSBPM_TARGET_MISSING = 2000;
    
    // Parameters - Google Fit
    private static final String AUTH_PENDING = "auth_state_pending";
    /**
     * Integer copies of the face box from mFaceInfo, rebuilt on each detection frame into the Rect
     * used for metering and focus areas.
     */
    private int faceLeft, faceRight, faceTop, faceBottom;
    /**
     * Request code shared by startResolutionForResult and onActivityResult; results with any other
     * code are ignored there.
     */
    private static final int REQUEST_OAUTH = 1;
    /**
     * Set while a Google sign-in resolution is on screen so a second failure callback does not
     * launch another; onActivityResult clears it.
     */
    private boolean mAuthInProgress = false;

    /**
     * Loads the native library named AsusBPM once, when the class is initialised, so it is in
     * place before any AsusBPM call made by an instance.
     */
    static
    {
        System.loadLibrary("AsusBPM");
    }

    /**
     * settingInit must run first: it calls setContentView, which the findViewById calls in
     * viewInit need, and it creates mLock and mHandler, which later callbacks use. The surface
     * callback added at the end of viewInit is what later opens a camera.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mBundle = savedInstanceState;

        settingInit();
        viewInit();
    }

    /**
     * Stops any running parse or camera-open task, stops measuring and frees native data, then
     * deletes the photo of an unfinished run. The camera is not released here; surfaceDestroyed
     * and the open tasks' onCancelled do that.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(mParseHeartBeatResultTask != null && mParseHeartBeatResultTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            // cancel(true) routes the task to onCancelled, which for ParseHeartBeatResultTask
            // clears mIsRun and frees native data, and for the open tasks releases the camera.
            mParseHeartBeatResultTask.cancel(true);
        }
        if(mOpenFrontCamera != null && mOpenFrontCamera.getStatus() == AsyncTask.Status.RUNNING)
        {
            mOpenFrontCamera.cancel(true);
        }
        if(mOpenBackCamera != null && mOpenBackCamera.getStatus() == AsyncTask.Status.RUNNING)
        {
            mOpenBackCamera.cancel(true);
        }

        // With mIsMeasure false AsusBPMJava returns to face detection, and with mIsRun false it
        // stops calling AsusBPM.BPM, so frames that still arrive do no measuring.
        mIsMeasure = false;
        mIsRun = false;

        AsusBPM.DataRelease();
        File tmpFile = new File(mImagesFolder.getPath() + "/" + mFileName);

        // mIsComplete turns true only in complete() just before CompleteActivity starts, so any
        // other pause removes the half-finished picture.
        if(!mIsComplete)
        {
            try
            {
                if(tmpFile.exists())
                {
                    tmpFile.delete();
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }
    
    /**
     * reStart runs under mLock so it cannot interleave with a camera-open task or
     * surfaceDestroyed. It resets the measuring flags, schedules the measure button and re-enables
     * the controls.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mLock.lock();
        reStart();
        mLock.unlock();
    }

    /**
     * Drops the drawables held by every image view and button once the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mImageViewBackground.setImageDrawable(null);
        mImageViewBar.setImageDrawable(null);
        mImageViewChangeHover.setImageDrawable(null);
        mImageViewFrame.setImageDrawable(null);
        mImageViewHeart.setImageDrawable(null);
        mImageViewLogo.setImageDrawable(null);
        mImageViewMenuHover.setImageDrawable(null);
        mImageViewModeHover.setImageDrawable(null);
        mImageViewModeIcon.setImageDrawable(null);
        mImageViewPhotoMask.setImageDrawable(null);
        mImageButtonChange.setImageDrawable(null);
        mImageButtonMeasure.setImageDrawable(null);
        mImageButtonMenu.setImageDrawable(null);
        mImageButtonMode.setImageDrawable(null);
    }

    /**
     * When the activity comes back from the stopped state the frame returns to red and the face
     * tip shows again until detection finds a face.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));
        mTextViewMessageFace.setText(getString(R.string.string_main_message_tip));
    }
    
    /**
     * Back ends the whole process through exit() rather than finishing the activity.
     */
    @Override
    public void onBackPressed()
    {
        exit();
        return;
    }

    /**
     * A touch while mIsShow is set clears it and re-enables the four buttons; the event is then
     * passed on unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(mIsShow)
        {
            mIsShow = false;
            unLock();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The setting item opens the Google Fit checklist in fitness(); the measure-mode dialog is
     * reached through the mode button instead. History, notice and tutorial each start another
     * activity and finish this one.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_history:
            {
                history();
                return true;
            }
            case R.id.menu_setting:
            {
                fitness();
                return true;
            }
            case R.id.menu_notice:
            {
                notice();
                return true;
            }
            case R.id.menu_tutorial:
            {
                tutorial();
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Per frame: while idle it recolours the face frame from the last detection; in accurate mode
     * during ISO tuning it measures the frame rate and steps the ISO; then it hands the frame to
     * AsusBPMJava for detection or measurement.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // mFaceInfo holds the previous frame's detection, so the frame colour lags one frame
        // behind.
        if(!mIsRun)
        {
            if(mFaceInfo[0] != ASUSBPM_TARGET_MISSING)
            {
                mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_green));
                mTextViewMessageFace.setText("");
            }
            else
            {
                mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));
                mTextViewMessageFace.setText(getString(R.string.string_main_message_tip));
            }
        }

        // Tuning is active only in accurate mode after the measure button found the rate outside
        // (23, 45]. Frames are counted in windows of at least one second.
        if(!mIsFast && mIsISOModify)
        {
            // The first frame of a window only stamps the start time and returns, so it is not
            // passed to AsusBPMJava.
            if (mLastTime == 0)
            {
                mLastTime = SystemClock.uptimeMillis();
                mFrameCount++;
                return;
            }
            else
            {
                mNowTime = SystemClock.uptimeMillis();
                mFrameCount++;
                if ((mNowTime - mLastTime) >= 1000)
                {
                    // Frames per second over the window, e.g. 30 frames in 1250 ms gives 30 × 0.8
                    // = 24, which lies inside the range and starts measuring.
                    mAvgFPS = mFrameCount * (1000.0 / (mNowTime - mLastTime));
                    mLastTime = 0;
                    // Out of range means at or below 23 or above 45; a rate of exactly 23 counts
                    // as too low.
                    if ((mAvgFPS <= FPS_LIMIT) || (mAvgFPS > FPS_TOP))
                    {
                        // If the last ISO step moved the rate from below 23 to above 45, no
                        // in-range setting lies between, so tuning stops and measuring starts at
                        // the current ISO.
                        if((mAvgFPS > FPS_TOP) && (mLastAvgFPS > 0) && (mLastAvgFPS < FPS_LIMIT))
                        {
                            mIsISOModify = false;
                            run();
                        }
                        else if (!mIsIncrease)
                        {
                            // Otherwise the ISO goes up one step and this rate is kept so the next
                            // window can spot such a jump.
                            increaseISO();
                            mLastAvgFPS = mAvgFPS;
                        }
                        else
                        {
                            // When mIsIncrease is set, tuning stops and checkFPS clears the texts
                            // and starts measuring.
                            mIsISOModify = false;
                            checkFPS();
                        }
                    }
                    else
                    {
                        // In range: tuning ends and run() locks exposure and white balance and
                        // sets mIsRun.
                        mIsISOModify = false;
                        run();
                    }
                    // mLastTime was zeroed above, so the next frame opens a fresh window and its
                    // count starts again from 1.
                    mFrameCount = 0;
                }
            }
        }
        // Every frame that did not return early above reaches the detection and measurement logic.
        AsusBPMJava(data);
    }

    /**
     * Opening the camera waits for the surface because the open tasks bind the preview to
     * mSurfaceHolder. A device with one camera hides the switch button and opens whichever way
     * that camera faces; with two, mIsMode picks front (true) or back; any other count shows an
     * error that ends the process.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        if (Camera.getNumberOfCameras() == 1)
        {
            mImageButtonChange.setVisibility(View.INVISIBLE);
            int tmpTotalCamera = Camera.getNumberOfCameras();
            for (int tmpCameraID = 0; tmpCameraID < tmpTotalCamera; tmpCameraID++)
            {
                Camera.getCameraInfo(tmpCameraID, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    front();
                }
                else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    back();
                }
            }
        }
        else if (Camera.getNumberOfCameras() == 2)
        {
            if (mIsMode)
            {
                front();
            }
            else
            {
                back();
            }
        }
        else
        {
            cameraCountError();
        }
    }

    /**
     * Nothing to redo: the preview size is fixed at 640x480 and the orientation is set when the
     * camera opens.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        return;
    }

    /**
     * Releases the camera under mLock when the surface goes away. mIsRelease is set before the
     * release calls so a later open does not try to release it again even if one of these calls
     * throws; the lock is given up on both paths.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mLock.lock();
        if(!mIsRelease)
        {
            try
            {
                mIsRelease = true;
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
            catch(Exception e)
            {
                mLock.unlock();
                return;
            }
        }
        mLock.unlock();
    }

    @Override
    public void onConnected(Bundle bundle)
    {

    }

    /**
     * Without a resolution, the Play services error dialog is shown. With one, the sign-in flow
     * starts once and reports back to onActivityResult under REQUEST_OAUTH.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        if (!result.hasResolution())
        {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }

        if (!mAuthInProgress)
        {
            try
            {
                mAuthInProgress = true;
                result.startResolutionForResult(this, REQUEST_OAUTH);
            }
            catch (IntentSender.SendIntentException e)
            {
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    /**
     * A successful sign-in connects the client unless it is already connecting or connected, and
     * stores sConnectFitness as true; any other result stores false. The client used is the one
     * built in buildFitnessClient, whose failure callback started the sign-in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_OAUTH)
        {
            mAuthInProgress = false;
            if (resultCode == RESULT_OK)
            {
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
                {
                    mGoogleApiClient.connect();
                    mIsConnectFitness = true;
                    mSharedPreferences.edit().putBoolean("sConnectFitness", true).commit();
                }
            }
            else
            {
                mIsConnectFitness = false;
                mSharedPreferences.edit().putBoolean("sConnectFitness", false).commit();
            }
        }
    }

    /**
     * Runs the native result calls off the UI thread and maps their codes to a UI action. The
     * single parameter picks the call: the text of ASUSBPM_MEASURE ("1") asks BPMCalculate for an
     * interim rate, the text of ASUSBPM_COMPLETE ("-1") asks BPMTotal for the final one.
     * doInBackground returns a status code and onPostExecute dispatches it on the UI thread.
     */
    private class ParseHeartBeatResultTask extends AsyncTask<String, Integer, Long>
    {
        @Override
        protected Long doInBackground(String... params)
        {
            // tmpResult starts as ASUSBPM_LESS_THAN_40, so a final total of 0 returns that code
            // without being set again; tmpStatus starts as ASUSBPM_CANCEL, so an unmatched code
            // ends in kernelReset.
            long tmpResult = ASUSBPM_LESS_THAN_40;
            long tmpStatus = ASUSBPM_CANCEL;
            // Interim path. Cancellation is checked before and after the native call, so a task
            // cancelled meanwhile returns without reading the new result.
            if(String.valueOf(ASUSBPM_MEASURE).equals(params[0]))
            {
                if(isCancelled())
                {
                    return ASUSBPM_CANCEL;
                }
                mResult = AsusBPM.BPMCalculate();
                if(isCancelled())
                {
                    return ASUSBPM_CANCEL;
                }
                else if((mResult[0] > 0) && (mResult[0] != ASUSBPM_FACE_NOT_DETECTED) && (mResult[0] != ASUSBPM_TARGET_MISSING) && (mResult[0] != ASUSBPM_DATA_NOISE))
                {
                    // Any positive value other than the three status codes is a rate: a reading of
                    // 72 sets mBPMValue to 72, and mResult[2] becomes the progress that show()
                    // prints.
                    mBPMValue = (int) mResult[0];
                    mKernelProgress = (int) mResult[2];
                    tmpStatus = ASUSBPM_MEASURE;
                }
                else if(mResult[0] == ASUSBPM_LESS_THAN_40)
                {
                    // An interim 0 leaves the kernel marked incomplete, so special() only
                    // refreshes the display.
                    mIsKernelComplete = false;
                    tmpStatus = ASUSBPM_LESS_THAN_40;
                }
                else if(mResult[0] == ASUSBPM_FACE_NOT_DETECTED)
                {
                    tmpStatus = ASUSBPM_FACE_NOT_DETECTED;
                }
                else if(mResult[0] == ASUSBPM_TARGET_MISSING)
                {
                     tmpStatus = ASUSBPM_TARGET_MISSING;
                }
                else if(mResult[0] == ASUSBPM_DATA_NOISE)
                {
                    tmpStatus = ASUSBPM_DATA_NOISE;
                }
            }
            // Final path. For this parameter the interim block was skipped, so tmpStatus is still
            // ASUSBPM_CANCEL, and that is what a cancelled task returns.
            if(String.valueOf(ASUSBPM_COMPLETE).equals(params[0]))
            {
                if(isCancelled())
                {
                    return tmpStatus;
                }
                else
                {
                    // Example outcomes: a total of 68 gives ASUSBPM_COMPLETE and complete(); 0
                    // gives special() and then complete(); 2000 gives taskRestart(); 2500 gives
                    // noise(); a negative total other than the listed codes ends in kernelReset().
                    mBPMTotal = (int) AsusBPM.BPMTotal();
                    if(isCancelled())
                    {
                        return tmpStatus;
                    }
                    else if((mBPMTotal > 0) && (mBPMTotal != ASUSBPM_FACE_NOT_DETECTED) && (mBPMTotal != ASUSBPM_TARGET_MISSING) && (mBPMTotal != ASUSBPM_DATA_NOISE))
                    {
                        tmpResult = ASUSBPM_COMPLETE;
                    }
                    else if(mBPMTotal == ASUSBPM_LESS_THAN_40)
                    {
                        // A final total of 0 marks the kernel as complete. onPostExecute then
                        // routes through special() to complete().
                        mIsKernelComplete = true;
                    }
                    else if(mBPMTotal == ASUSBPM_FACE_NOT_DETECTED)
                    {
                        // Clearing mIsParsingHBResult lets AsusBPMJava handle frames again after a
                        // final face-missing result.
                        mIsParsingHBResult = false;
                        tmpResult =  ASUSBPM_FACE_NOT_DETECTED;
                    }
                    else if(mBPMTotal == ASUSBPM_TARGET_MISSING)
                    {
                        tmpResult =  ASUSBPM_TARGET_MISSING;
                    }
                    else if(mBPMTotal == ASUSBPM_DATA_NOISE)
                    {
                        tmpResult = ASUSBPM_DATA_NOISE;
                    }
                    else
                    {
                        tmpResult = tmpStatus;
                    }
                }
            }
            else
            {
                tmpResult = tmpStatus;
            }
            return tmpResult;
        }

        /**
         * Runs on the UI thread. Each code calls one helper; a code with no branch here leaves the
         * screen as it is.
         */
        @Override
        protected void onPostExecute(Long result)
        {
            if(isCancelled())
            {
                result = ASUSBPM_CANCEL;
            }
            if(result == ASUSBPM_MEASURE)
            {
                show();
            }
            else if(result == ASUSBPM_LESS_THAN_40)
            {
                special();
            }
            else if(result == ASUSBPM_COMPLETE)
            {
                complete();
            }
            else if(result == ASUSBPM_TARGET_MISSING)
            {
                taskRestart();
            }
            else if(result == ASUSBPM_DATA_NOISE)
            {
                noise();
            }
            else if(result == ASUSBPM_CANCEL)
            {
                kernelReset();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            return;
        }

        /**
         * Called after cancel(true), for example from onPause; it stops measuring and frees native
         * data but leaves the views as they are.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            kernelReset();
        }

        /**
         * Returns to the idle preview after a final target-missing result. mIsRun is cleared first
         * so AsusBPMJava stops calling AsusBPM.BPM; reStart resets flags and re-enables buttons;
         * reFlashISO unlocks exposure and restores the mode's ISO; the photo mask shown by
         * photoTask is hidden.
         */
        private void taskRestart()
        {
            mIsRun = false;
            AsusBPM.DataRelease();
            reStart();
            reFlashISO();
            mImageViewPhotoMask.setVisibility(View.INVISIBLE);
            mTextViewMessage.setText(getString(R.string.string_main_message_1));
            mTextViewStatus.setText(getString(R.string.string_main_status_message));
            if(mIsCheck)
            {
                // Sent only when the stored sCheck flag allows analytics; the action reads like
                // Front_Funny_Fail_2000.
                setGoogleAnalytics(String.valueOf(ASUSBPM_TARGET_MISSING));
            }
        }

        /**
         * Stops further AsusBPM.BPM calls and frees native data without changing the views.
         */
        private void kernelReset()
        {
            mIsRun = false;
            AsusBPM.DataRelease();
        }

        /**
         * An interim 0 reading only refreshes the display. A final 0 still completes with the photo
         * already taken.
         */
        private void special()
        {
            if(mIsKernelComplete)
            {
                complete();
            }
            else
            {
                show();
            }
        }

        /**
         * Same reset as taskRestart, with the data-noise message and analytics code.
         */
        public void noise()
        {
            mIsRun = false;
            AsusBPM.DataRelease();
            reStart();
            reFlashISO();
            mImageViewPhotoMask.setVisibility(View.INVISIBLE);
            mTextViewMessage.setText(getString(R.string.string_main_message_3));
            mTextViewStatus.setText(getString(R.string.string_main_status_message));
            if(mIsCheck)
            {
                setGoogleAnalytics(String.valueOf(ASUSBPM_DATA_NOISE));
            }
        }
    };

    /**
     * Combines the display rotation in degrees with the sensor's mounting angle. For a front
     * camera the sum is mirrored, e.g. sensor 270 and display 0 give (270+0)%360 = 270, then
     * (360-270)%360 = 90. For a back camera it is subtracted, e.g. sensor 90 and display 90 give
     * (90-90+360)%360 = 0. The camera argument is not read.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId, Camera camera)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
            {
                degrees = 0;
                break;
            }
            case Surface.ROTATION_90:
            {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180:
            {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270:
            {
                degrees = 270;
                break;
            }
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Disables the buttons (button state only, not mLock), cancels a pending measure-button
     * reveal, shows the initialising status and opens the back camera on a background task; the
     * task's onPostExecute re-enables the buttons.
     */
    private void back()
    {
        lock();
        mHandler.removeCallbacks(mRunnableMeasureButton);
        mTextViewMessage.setText("");
        mTextViewStatus.setText(getString(R.string.string_main_status_camera_initialize));
        mOpenBackCamera = new OpenBackCamera();
        mOpenBackCamera.execute("");
    }

    /**
     * Front-camera counterpart of back(), with the same button and status handling.
     */
    private void front()
    {
        lock();
        mHandler.removeCallbacks(mRunnableMeasureButton);
        mTextViewMessage.setText("");
        mTextViewStatus.setText(getString(R.string.string_main_status_camera_initialize));
        mOpenFrontCamera = new OpenFrontCamera();
        mOpenFrontCamera.execute("");
    }

    /**
     * Opens the back camera off the UI thread and configures it. mLock is taken here and released
     * after startPreview or before an early return, so opening and releasing do not interleave
     * with surfaceDestroyed or onResume.
     */
    private class OpenBackCamera extends AsyncTask<String, Integer, Long>
    {
        /**
         * Display orientation computed in doInBackground for this camera.
         */
        int rotation = 0;

        @Override
        protected void onPreExecute()
        {
            // mIsMode is switched on the UI thread before the background work, so SetParameters
            // and later change() calls see the back camera as current.
            mIsMode = false;
        }

        @Override
        protected Long doInBackground(String... params)
        {
            // Held until every return below, including each early failure return.
            mLock.lock();

            // An open camera is released first, since the device camera cannot be opened a second
            // time while held.
            if(!mIsRelease)
            {
                try
                {
                    mIsRelease = true;
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                catch(Exception e)
                {
                    mLock.unlock();
                    return null;
                }
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int tmpTotalCamera = Camera.getNumberOfCameras();
            int tmpBackCameraID = -1;

            // tmpBackCameraID keeps the id of the last back-facing camera opened; an earlier one is
            // released before the next is opened. If none exists, mCamera stays null and the
            // getParameters call below throws, which ends the task through the catch.
            for (int tmpCameraID = 0; tmpCameraID < tmpTotalCamera; tmpCameraID++)
            {
                Camera.getCameraInfo(tmpCameraID, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    try
                    {
                        if(mCamera != null)
                        {
                            mCamera.release();
                        }
                        mCamera = Camera.open(tmpCameraID);
                        tmpBackCameraID = tmpCameraID;
                    }
                    catch (RuntimeException e)
                    {
                        mLock.unlock();
                        return null;
                    }
                }
            }

            try
            {
                // Any failure here, including a null mCamera when no back camera exists, releases
                // the lock and ends the task.
                Camera.Parameters parameters = mCamera.getParameters();

                parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                parameters.setPictureSize(PHOTO_WIDTH, PHOTO_HEIGHT);

                parameters.setZoom(0);

                // Fixed focus is only requested if the camera lists it among its supported modes.
                if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
                // Starts from the mode's ISO value; in accurate mode increaseISO may raise it
                // later during tuning.
                if(!mIsFast)
                {
                    parameters.set("iso", ISO_VALUE_ACCURATE);
                }
                else
                {
                    parameters.set("iso", ISO_VALUE_FUNNY);
                }
                mCamera.setParameters(parameters);
            }
            catch(Exception e)
            {
                mLock.unlock();
                return null;
            }

            // The back camera's id found in the loop above sets the preview rotation.
            rotation = getCameraDisplayOrientation(MainActivity.this, tmpBackCameraID, mCamera);
            mCamera.setDisplayOrientation(rotation);

            // In portrait the native side gets the rotation plus 180, e.g. 90 becomes 270; in
            // landscape mRotateAngle keeps its previous value, 0 unless a front camera set it.
            if(!mIsLandscape)
            {
                mRotateAngle = rotation + 180;
            }

            try
            {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
            catch(Exception e)
            {
                mLock.unlock();
                return null;
            }

            // The preview callback and the native parameters are set before startPreview, so the
            // first frame finds both in place.
            mCamera.setPreviewCallback(MainActivity.this);
            // mAvgFPS and mIsFast are read as they stand now; parameterInit, which zeroes mAvgFPS,
            // runs later in onPostExecute.
            AsusBPM.SetParameters(PREVIEW_WIDTH, PREVIEW_HEIGHT, null, mIsDebug, false, mAvgFPS, mRotateAngle, 5000, mIsMode, mIsFast);
            mCamera.startPreview();
            mLock.unlock();

            return null;
        }

        /**
         * Every path of doInBackground returns null, so this runs alike whether or not the camera
         * opened.
         */
        @Override
        protected void onPostExecute(Long result)
        {
            // The camera counts as open only from here, so surfaceDestroyed and the next open skip
            // it until then. A cancelled task releases it in onCancelled instead.
            mIsRelease = false;

            // Resets all measuring state so a run begun on the previous camera does not carry
            // over.
            parameterInit();

            mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));
            mTextViewMessage.setText("");
            mTextViewMessageFace.setText(getString(R.string.string_main_message_tip));
            mTextViewStatus.setText("");
            // After one second mRunnableInit shows the face frame and, when mIsCamera is true, the
            // measure button.
            mHandler.postDelayed(mRunnableInit, 1000);

            // Unlock Button
            unLock();

            // mIsCamera comes from the stored sREQUEST_CAMERA flag; when it is false the controls
            // are hidden and the permission message shown.
            if(!mIsCamera)
            {
                permissionEvent();
            }

            // The Google Fit prompt is checked at most once per activity instance, after the first
            // camera opens.
            if(!mIsShowAlertDialog)
            {
                mIsShowAlertDialog = true;
                checkGoogleFit();
            }

            return;
        }

        /**
         * Releases a camera opened before the cancel, marking it released first as
         * surfaceDestroyed does.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if(mCamera != null)
            {
                try
                {
                    mIsRelease = true;
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                catch(Exception e)
                {
                    return;
                }
            }
        }
    };

    /**
     * Mirror of OpenBackCamera for the front camera. It differs in three ways: mIsMode becomes
     * true, focus is set to infinity when supported, and mRotateAngle takes the rotation as is in
     * both orientations. The same lock rules and release steps apply.
     */
    private class OpenFrontCamera extends AsyncTask<String, Integer, Long>
    {
        int rotation = 0;

        @Override
        protected void onPreExecute()
        {
            mIsMode = true;
        }

        @Override
        protected Long doInBackground(String... params)
        {
            mLock.lock();

            if(!mIsRelease)
            {
                try
                {
                    mIsRelease = true;
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                catch(Exception e)
                {
                    mLock.unlock();
                    return null;
                }
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int tmpTotalCamera = Camera.getNumberOfCameras();
            int tmpFrontCameraID = -1;

            // As in the back task, the last front-facing camera found is the one kept open.
            for (int tmpCameraID = 0; tmpCameraID < tmpTotalCamera; tmpCameraID++)
            {
                Camera.getCameraInfo(tmpCameraID, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    try
                    {
                        if(mCamera != null)
                        {
                            mCamera.release();
                        }
                        mCamera = Camera.open(tmpCameraID);
                        tmpFrontCameraID = tmpCameraID;
                    }
                    catch (RuntimeException e)
                    {
                        mLock.unlock();
                        return null;
                    }
                }
            }

            try
            {
                Camera.Parameters parameters = mCamera.getParameters();

                parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                parameters.setPictureSize(PHOTO_WIDTH, PHOTO_HEIGHT);

                parameters.setZoom(0);

                if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                }
                if(!mIsFast)
                {
                    parameters.set("iso", ISO_VALUE_ACCURATE);
                }
                else
                {
                    parameters.set("iso", ISO_VALUE_FUNNY);
                }
                mCamera.setParameters(parameters);
            }
            catch(Exception e)
            {
                mLock.unlock();
                return null;
            }

            rotation = getCameraDisplayOrientation(MainActivity.this, tmpFrontCameraID, mCamera);
            mCamera.setDisplayOrientation(rotation);
            // Unlike the back camera, no 180 is added and landscape does not change it, e.g.
            // rotation 90 gives 90.
            mRotateAngle = rotation;

            try
            {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
            catch(Exception e)
            {
                mLock.unlock();
                return null;
            }

            mCamera.setPreviewCallback(MainActivity.this);
            AsusBPM.SetParameters(PREVIEW_WIDTH, PREVIEW_HEIGHT, null, mIsDebug, false, mAvgFPS, mRotateAngle, 5000, mIsMode, mIsFast);
            mCamera.startPreview();
            mLock.unlock();

            return null;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            // Same post-open steps as the back task: marks the camera open, resets state, reveals
            // the frame after one second and unlocks the buttons.
            mIsRelease = false;

            parameterInit();

            mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));
            mTextViewMessage.setText("");
            mTextViewMessageFace.setText(getString(R.string.string_main_message_tip));
            mTextViewStatus.setText("");
            mHandler.postDelayed(mRunnableInit, 1000);

            // Unlock Button
            unLock();

            if(!mIsCamera)
            {
                permissionEvent();
            }

            if(!mIsShowAlertDialog)
            {
                mIsShowAlertDialog = true;
                checkGoogleFit();
            }

            return;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            if(mCamera != null)
            {
                try
                {
                    mIsRelease = true;
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                catch(Exception e)
                {
                    return;
                }
            }
        }
    };
    
    /**
     * Returns every per-run flag and counter to its idle value; mISOLevel goes back to 2, so the
     * next tuning starts at ISO 200. Called by the camera tasks after opening and by reStart.
     */
    private void parameterInit()
    {
        mAvgFPS = 0;
        mLastAvgFPS = 0;
        mBPMValue = 0;
        mISOLevel = 2;
        mKernelProgress = 0;
        mFaceMissCount = 0;
        mISOValue = "";
        mIsComplete = false;
        mIsPhotoPending = true;
        mIsISOCheck = false;
        mIsISOModify = false;
        mIsIncrease = false;
        mIsKernelComplete = false;
        mIsMeasure = false;
        mIsParsingHBResult = false;
        mIsRun = false;
    }
    
    /**
     * Runs before any view exists. Reads stored settings, sets up debug crash logging, analytics
     * and orientation, reads launch extras, copies the face and eye cascade files to private
     * storage for the native side, and ends with window flags and setContentView.
     */
    private void settingInit()
    {
        mSharedPreferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Stored keys: sREQUEST_CAMERA (when false the screen shows the permission message),
        // sCheck (analytics on), sConnectFitness, sDefault (0 funny, 1 accurate), sDebug and
        // sIgnoreFitness.
        mIsCamera = mSharedPreferences.getBoolean("sREQUEST_CAMERA", true);
        mIsCheck = mSharedPreferences.getBoolean("sCheck", true);
        mIsConnectFitness = mSharedPreferences.getBoolean("sConnectFitness", false);
        mDefaultPattern = mSharedPreferences.getInt("sDefault", 0);
        mIsDebug = mSharedPreferences.getBoolean("sDebug", false);
        mIsIgnoreFitness = mSharedPreferences.getBoolean("sIgnoreFitness", false);
        
        // With sDebug set, CrashHandler is installed and a log folder is created on external
        // storage.
        if(mIsDebug)
        {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this);
            new File("/sdcard/HBP_Log").mkdirs();
        }

        mTracker = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);

        // getScreenInch returns 10 when the shorter side is at least 720 dp; such screens are
        // fixed in landscape, which changes mRotateAngle and the photo rotation.
        if(getScreenInch() >= 10)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mIsLandscape = true;
        }

        // Launch extras: bIcon, bIgnore and bMode (front camera when true, the default).
        Bundle bundleGet = getIntent().getExtras();
        if(bundleGet != null)
        {
            mIsIcon = bundleGet.getBoolean("bIcon", false);
            mIsIgnore = bundleGet.getBoolean("bIgnore", false);
            mIsMode = bundleGet.getBoolean("bMode", true);
        }
        
        // Without bIcon set true, IconActivity starts instead and this one finishes; finish() does
        // not return early, so the rest of setup still runs.
        if(!mIsIcon)
        {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, IconActivity.class);
            startActivity(intent);
            finish();
        }

        // Each raw cascade is streamed in 4096-byte chunks into a file under the private cascade
        // directory, and the three absolute paths go to AsusBPM.CascadePath. An IOException is
        // only printed, so in that case the native side does not get the paths.
        try
        {
            InputStream is_Face = getResources().openRawResource(R.raw.haarcascade_frontalface_alt);
            InputStream is_LeftEye = getResources().openRawResource(R.raw.haarcascade_lefteye_2splits);
            InputStream is_RightEye = getResources().openRawResource(R.raw.haarcascade_righteye_2splits);

            File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
            mCascadeFile_Face = new File(cascadeDir, "haarcascade_frontalface_alt.xml");
            mCascadeFile_LeftEye = new File(cascadeDir, "haarcascade_lefteye_2splits.xml");
            mCascadeFile_RightEye = new File(cascadeDir, "haarcascade_righteye_2splits.xml");
            FileOutputStream os_Face = new FileOutputStream(mCascadeFile_Face);
            FileOutputStream os_LeftEye = new FileOutputStream(mCascadeFile_LeftEye);
            FileOutputStream os_RightEye = new FileOutputStream(mCascadeFile_RightEye);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is_Face.read(buffer)) != -1)
            {
                os_Face.write(buffer, 0, bytesRead);
            }
            while ((bytesRead = is_LeftEye.read(buffer)) != -1)
            {
                os_LeftEye.write(buffer, 0, bytesRead);
            }
            while ((bytesRead = is_RightEye.read(buffer)) != -1)
            {
                os_RightEye.write(buffer, 0, bytesRead);
            }
            is_Face.close();
            os_Face.close();
            is_LeftEye.close();
            os_LeftEye.close();
            is_RightEye.close();
            os_RightEye.close();
            AsusBPM.CascadePath(mCascadeFile_Face.getAbsolutePath(), mCascadeFile_LeftEye.getAbsolutePath(), mCascadeFile_RightEye.getAbsolutePath());
            cascadeDir.delete();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // mLock and mHandler are created here, before viewInit adds the surface callback that
        // starts the first camera task; the screen is kept on while this window shows.
        getWindow().setFormat(PixelFormat.UNKNOWN);
        mLock = new ReentrantLock();
        mHandler = new Handler();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
    }
    
    /**
     * Binds all views, sets images and press listeners, hides the measure button, frame, heart and
     * photo mask until a camera is ready, applies the stored mode and loads the banner ad. Adding
     * the surface callback here is what triggers surfaceCreated and the first camera open.
     */
    private void viewInit()
    {
        mImageButtonChange = (ImageButton) findViewById(R.id.ImageButton_change);
        mImageButtonMeasure = (ImageButton) findViewById(R.id.ImageButton_measure);
        mImageButtonMenu = (ImageButton) findViewById(R.id.ImageButton_menu);
        mImageButtonMode = (ImageButton) findViewById(R.id.ImageButton_mode);
        mImageViewBackground = (ImageView) findViewById(R.id.ImageView_background);
        mImageViewBar = (ImageView) findViewById(R.id.ImageView_bar);
        mImageViewFrame = (ImageView) findViewById(R.id.ImageView_frame);
        mImageViewHeart = (ImageView) findViewById(R.id.ImageView_heart);
        mImageViewLogo = (ImageView) findViewById(R.id.ImageView_logo);
        mImageViewModeIcon = (ImageView) findViewById(R.id.ImageView_mode_icon);
        mImageViewPhotoMask = (ImageView) findViewById(R.id.ImageView_photomask);
        mImageViewChangeHover = (ImageView) findViewById(R.id.ImageView_change_hover);
        mImageViewMenuHover = (ImageView) findViewById(R.id.ImageView_menu_hover);
        mImageViewModeHover = (ImageView) findViewById(R.id.ImageView_mode_hover);
        mSurfaceView = (SurfaceView) findViewById(R.id.PreViewSurface);
        mTextViewMessage = (TextView) findViewById(R.id.TextView_message);
        mTextViewMessageFace = (TextView) findViewById(R.id.TextView_message_face);
        mTextViewRate = (TextView) findViewById(R.id.TextView_rate);
        mTextViewSettings = (TextView) findViewById(R.id.TextView_settings);
        mTextViewStatus = (TextView) findViewById(R.id.TextView_status);

        mImageButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.camera_change_normal));
        mImageButtonMeasure.setImageDrawable(getResources().getDrawable(R.drawable.measure_normal));
        mImageButtonMenu.setImageDrawable(getResources().getDrawable(R.drawable.history_normal));
        mImageButtonMode.setImageDrawable(getResources().getDrawable(R.drawable.mode_normal));
        mImageViewBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_face));
        mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));
        mImageViewLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        mImageViewBar.setBackgroundColor(Color.rgb(37, 135, 111));
        mImageViewChangeHover.setBackgroundColor(Color.rgb(0, 0, 0));
        mImageViewMenuHover.setBackgroundColor(Color.rgb(0, 0, 0));
        mImageViewModeHover.setBackgroundColor(Color.rgb(0, 0, 0));
        mImageViewChangeHover.setAlpha((float) 0.4);
        mImageViewMenuHover.setAlpha((float) 0.4);
        mImageViewModeHover.setAlpha((float) 0.4);

        // Both animations are the layout backgrounds of their views, cast to AnimationDrawable;
        // the mask animation plays while a photo is taken and the heart animation while measuring.
        mFrameAnimation = (AnimationDrawable) mImageViewPhotoMask.getBackground();
        mHeartAnimation = (AnimationDrawable) mImageViewHeart.getBackground();

        // Click sounds are off; the touch listeners give press feedback by swapping images.
        mImageButtonChange.setSoundEffectsEnabled(false);
        mImageButtonMeasure.setSoundEffectsEnabled(false);
        mImageButtonMenu.setSoundEffectsEnabled(false);
        mImageButtonMode.setSoundEffectsEnabled(false);
        mImageButtonChange.setOnClickListener(new ChangeButtonListener());
        mImageButtonMeasure.setOnClickListener(new MeasureButtonListener());
        mImageButtonMenu.setOnClickListener(new MenuButtonListener());
        mImageButtonMode.setOnClickListener(new ModeButtonListener());
        mImageButtonChange.setOnTouchListener(new ChangeTouchListener());
        mImageButtonMeasure.setOnTouchListener(new MeasureTouchListener());
        mImageButtonMenu.setOnTouchListener(new MenuTouchListener());
        mImageButtonMode.setOnTouchListener(new ModeTouchListener());
        mImageButtonMeasure.setVisibility(View.INVISIBLE);
        mImageViewFrame.setVisibility(View.INVISIBLE);
        mImageViewHeart.setVisibility(View.INVISIBLE);
        mImageViewLogo.setVisibility(View.VISIBLE);
        mImageViewModeIcon.setVisibility(View.VISIBLE);
        mImageViewPhotoMask.setVisibility(View.INVISIBLE);
        mImageViewChangeHover.setVisibility(View.INVISIBLE);
        mImageViewMenuHover.setVisibility(View.INVISIBLE);
        mImageViewModeHover.setVisibility(View.INVISIBLE);
        mTextViewMessage.setVisibility(View.VISIBLE);
        mTextViewRate.setVisibility(View.INVISIBLE);
        mTextViewSettings.setVisibility(View.VISIBLE);
        mTextViewStatus.setVisibility(View.VISIBLE);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        // sDefault 0 selects funny mode (mIsFast true, pattern 0); any other value selects
        // accurate mode.
        if(mDefaultPattern == 0)
        {
            mTextViewSettings.setText(getString(R.string.string_main_settings_funny));
            mImageViewModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.funny_list));
            mPattern = 0;
            mIsFast = true;
        }
        else
        {
            mTextViewSettings.setText(getString(R.string.string_main_settings_accurate));
            mImageViewModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.accurate_list));
            mPattern = 1;
            mIsFast = false;
        }

        // The ad request is made on every device; checkNoAdViewDevice returns false for listed
        // models and the view is then removed from the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = (AdView)findViewById(R.id.AdView);
        mAdView.loadAd(adRequest);

        if(!checkNoAdViewDevice())
        {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * While mIsPhotoPending is set, the photo has not been saved yet, so this polls itself every 100 ms
     * until onPictureTaken clears it. It then reports success with mTotalTime truncated to whole
     * seconds and hands the results to CompleteActivity.
     */
    private void complete()
    {
        mImageViewPhotoMask.setVisibility(View.INVISIBLE);
        if(mIsPhotoPending)
        {
            mHandler.postDelayed(mRunnableComplete, 100);
        }
        else
        {
            // Marks the run as finished so onPause keeps the photo.
            mIsComplete = true;
            if(mIsCheck)
            {
                if(mIsMode)
                {
                    mAction = "Front_";
                }
                else
                {
                    mAction = "Back_";
                }

                if(mPattern == 0)
                {
                    mLabel = "Funny_";
                }
                else
                {
                    mLabel = "Accurate_";
                }

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Measure")
                                                            .setAction(mAction + mLabel + "Success")
                                                            .setLabel("")
                                                            .setValue((long) mTotalTime)
                                                            .build());
            }
            // Passes the photo name, pattern, final total, time in seconds and camera side to
            // CompleteActivity, then finishes this screen.
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, CompleteActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("bFileName", mFileName);
            bundle.putInt("bPattern", mPattern);
            bundle.putInt("bBPMTotal", mBPMTotal);
            bundle.putDouble("bTotalTime", mTotalTime);
            bundle.putBoolean("bMode", mIsMode);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Blocks the calling thread for one second. In accurate mode it then locks exposure and white
     * balance, and if that fails it returns to the idle preview before mIsRun is set.
     */
    private void run()
    {
        SystemClock.sleep(1000);

        if(!mIsFast)
        {
            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                if(parameters.isAutoExposureLockSupported())
                {
                    parameters.setAutoExposureLock(true);
                }
                if(parameters.isAutoWhiteBalanceLockSupported())
                {
                    parameters.setAutoWhiteBalanceLock(true);
                }
                mCamera.setParameters(parameters);
            }
            catch(Exception e)
            {
                reStart();
                return;
            }
        }

        // From here AsusBPMJava passes each frame to AsusBPM.BPM. run() is reached from the tuning
        // steps in onPreviewFrame, increaseISO, checkFPS and the fast-mode measure button.
        mIsRun = true;

        mTextViewMessage.setVisibility(View.VISIBLE);
        mTextViewRate.setVisibility(View.VISIBLE);
        mTextViewStatus.setVisibility(View.VISIBLE);
        mTextViewMessage.setText("");
        mTextViewStatus.setText(getString(R.string.string_main_status_measuring));
        mImageViewHeart.setVisibility(View.VISIBLE);
        mHeartAnimation.start();
    }

    private void show()
    {
        // The update is posted to mHandler, so it runs on the UI thread after the current
        // callback. Example: 72 gives "72BPM" with the two digits at 56 dip and "BPM" at 18 dip;
        // 35 gives "<40"; 210 leaves the old text. Progress shows only strictly between 0 and 100.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(mBPMValue <= BPM_UPPER_BOUND && mBPMValue >= BPM_LOWER_BOUND)
                {
                    int tmpSize = String.valueOf(mBPMValue).length();
                    SpannableString str = new SpannableString(mBPMValue + "BPM");
                    str.setSpan(new AbsoluteSizeSpan(HEART_RATE_SIZE, true), 0, tmpSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AbsoluteSizeSpan(HEART_BPM_SIZE, true), tmpSize, tmpSize + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTextViewRate.setText(str);
                }
                if(mBPMValue < BPM_LOWER_BOUND)
                {
                    mTextViewRate.setText("<" + String.valueOf(BPM_LOWER_BOUND));
                }
                if(mKernelProgress > 0 && mKernelProgress < 100)
                {
                    updateSchedule(String.valueOf(mKernelProgress));
                }
            }
        });
    }

    /**
     * Ends the measuring display and records the duration, e.g. start 10000 ms and end 25700 ms
     * give 15700 ms and mTotalTime 15.7.
     */
    private void computing()
    {
        mImageViewHeart.setVisibility(View.INVISIBLE);
        mTextViewRate.setVisibility(View.INVISIBLE);
        mHeartAnimation.stop();
        mTextViewStatus.setText(getString(R.string.string_main_status_computing));
        mMeasureEndTime = SystemClock.uptimeMillis();
        mMeasureTotalTime = mMeasureEndTime - mMeasureStartTime;
        mTotalTime = mMeasureTotalTime/1000.0;
    }

    /**
     * Returns to the idle preview: hides the rate and heart, shows the measure button after 1.5 s,
     * resets state through parameterInit, deletes the last photo and re-enables the buttons.
     */
    private void reStart()
    { 
        mTextViewMessage.setVisibility(View.VISIBLE);
        mTextViewRate.setVisibility(View.INVISIBLE);
        mTextViewStatus.setVisibility(View.VISIBLE);

        mImageViewHeart.setVisibility(View.INVISIBLE);
        mHeartAnimation.stop();

        mHandler.postDelayed(mRunnableMeasureButton, 1500);

        mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));

        mTextViewMessage.setText("");
        mTextViewStatus.setText("");

        parameterInit();

        File tmpFile = new File(mImagesFolder.getPath() + "/" + mFileName);
        try
        {
            if(tmpFile.exists())
            {
                tmpFile.delete();
            }
        }
        catch (Exception e)
        {
            return;
        }

        // Unlock Button
        unLock();
    }

    /**
     * Shown when measure was pressed with no face found. mIsMeasure goes false so face detection
     * resumes, and the measure button returns after 1.5 s.
     */
    private void error()
    {
        mIsMeasure = false;

        mTextViewMessage.setVisibility(View.VISIBLE);
        mTextViewRate.setVisibility(View.INVISIBLE);
        mTextViewStatus.setVisibility(View.VISIBLE);
        mImageViewHeart.setVisibility(View.INVISIBLE);
        mHandler.postDelayed(mRunnableMeasureButton, 1500);
        mImageViewFrame.setImageDrawable(getResources().getDrawable(R.drawable.frame_red));
        mTextViewMessage.setText(getString(R.string.string_main_message_5));
        mTextViewStatus.setText(getString(R.string.string_main_status_error_detecting));

        // Unlock Button
        unLock();
    }

    /**
     * Kills this app's process outright, so lifecycle callbacks such as onPause do not run.
     */
    private void exit()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Reached when tuning stops in onPreviewFrame with mIsIncrease set; clears the texts and
     * starts measuring.
     */
    private void checkFPS()
    {
        mTextViewMessage.setText("");
        mTextViewStatus.setText("");
        run();
    }

    /**
     * Steps through ISO 50, 100, 200, 400 by mISOLevel. From the start level 2 the first call sets
     * "200" and moves to 3; the next sets "400", and as 3 is the last index tuning ends and run()
     * starts measuring. Any failure also ends tuning and starts measuring; with no camera nothing
     * happens.
     */
    private void increaseISO()
    {
        try
        {
            if(mCamera != null)
            {
                Camera.Parameters parameters = mCamera.getParameters();
                String[] tmpISOArray = {"50", "100", "200", "400"};
                int tmpTotalISO = tmpISOArray.length;
                mISOValue = tmpISOArray[mISOLevel];
                parameters.set("iso", mISOValue);
                mCamera.setParameters(parameters);
                if (mISOLevel < (tmpTotalISO - 1))
                {
                    mISOLevel++;
                }
                else
                {
                    mIsISOModify = false;
                    run();
                }
            }
        }
        catch(Exception e)
        {
            mIsISOModify = false;
            run();
            return;
        }
    }

    /**
     * Undoes the locks set by run() or the fast measure path, then reads fresh parameters and
     * restores the mode's ISO. Failures are ignored.
     */
    private void reFlashISO()
    {
        try
        {
            Camera.Parameters parameters = mCamera.getParameters();
            if(parameters.isAutoExposureLockSupported())
            {
                parameters.setAutoExposureLock(false);
            }
            if(parameters.isAutoWhiteBalanceLockSupported())
            {
                parameters.setAutoWhiteBalanceLock(false);
            }
            mCamera.setParameters(parameters);
            Camera.Parameters isoParameters = mCamera.getParameters();

            if(!mIsFast)
            {
                isoParameters.set("iso", ISO_VALUE_ACCURATE);
            }
            else
            {
                isoParameters.set("iso", ISO_VALUE_FUNNY);
            }

            mCamera.setParameters(isoParameters);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Status text such as the measuring string followed by "45%".
     */
    private void updateSchedule(String number)
    {
        mTextViewStatus.setText(getString(R.string.string_main_status_measuring) + number + "%");
    }

    /**
     * Shows the mask and posts the capture to the view's queue, so the animation starts once the
     * mask is in place. takePicture asks only for the JPEG callback and stops the preview, which
     * onPictureTaken restarts.
     */
    private void photoTask()
    {
        mTextViewStatus.setText(getString(R.string.string_main_status_take_picture));
        mImageViewPhotoMask.setVisibility(View.VISIBLE);
        mImageViewPhotoMask.post(new Runnable()
        {
            @Override
            public void run()
            {
                mFrameAnimation.setVisible(false, true);
                mFrameAnimation.start();
                mCamera.takePicture(null, null, mPictureCallback);
            }
        });
    }

    /**
     * Shown when the device reports neither one nor two cameras; it cannot be dismissed except by
     * OK, which ends the process.
     */
    private void cameraCountError()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Sorry, Can't detecting device camera.");
        alertDialogBuilder.setTitle("Message");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                exit();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Opens the other camera: back when the front is current (mIsMode true), front otherwise.
     */
    private void change()
    {
        if(!mIsMode)
        {
            front();
        }
        else
        {
            back();
        }
    }

    /**
     * Only changes the enabled state of the four buttons; mLock is a separate lock for the camera.
     */
    private void lock()
    {
        mImageButtonChange.setEnabled(false);
        mImageButtonMenu.setEnabled(false);
        mImageButtonMeasure.setEnabled(false);
        mImageButtonMode.setEnabled(false);
    }

    /**
     * Re-enables all four buttons, including Measure even while it is hidden.
     */
    private void unLock()
    {
        mImageButtonChange.setEnabled(true);
        mImageButtonMenu.setEnabled(true);
        mImageButtonMeasure.setEnabled(true);
        mImageButtonMode.setEnabled(true);
    }

    /**
     * history, tutorial and notice each pass bIgnore and bMode along and then finish this screen.
     */
    private void history()
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, HistoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bIgnore", mIsIgnore);
        bundle.putBoolean("bMode", mIsMode);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void tutorial()
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, TutorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bIgnore", mIsIgnore);
        bundle.putBoolean("bMode", mIsMode);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    private void notice()
    {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, NoticeSecondActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bIgnore", mIsIgnore);
        bundle.putBoolean("bMode", mIsMode);
        bundle.putBoolean("bShow", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Mode dialog: pre-checks the stored mode and sets mIsFast from it; OK stores the chosen mode
     * and updates label and icon; Cancel only closes. The new mode takes effect on the next
     * measure press, camera open or reFlashISO, since those read mIsFast.
     */
    private void setting()
    {
        mDefaultPattern = mSharedPreferences.getInt("sDefault", 0);

        mDialog = new Dialog(this, R.style.SettingDialog);
        mDialog.setContentView(R.layout.dialog_setting);
        mDialog.setTitle(getString(R.string.string_setting_dialog_title));

        mDialog.setCancelable(true);

        mRadioButtonFunny = (RadioButton) mDialog.findViewById(R.id.RadioButton_funny);
        mRadioButtonAccurate = (RadioButton) mDialog.findViewById(R.id.RadioButton_accurate);
        mButtonOK = (Button) mDialog.findViewById(R.id.Button_OK);
        mButtonCancel = (Button) mDialog.findViewById(R.id.Button_cancel);

        if(mDefaultPattern == 0)
        {
            mRadioButtonFunny.setChecked(true);
            mIsFast = true;
        }
        else
        {
            mRadioButtonAccurate.setChecked(true);
            mIsFast = false;
        }

        mButtonOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(mRadioButtonFunny.isChecked())
                {
                    mIsFast = true;
                    mTextViewSettings.setText(getString(R.string.string_main_settings_funny));
                    mImageViewModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.funny_list));
                    mSharedPreferences.edit().putInt("sDefault", 0).commit();
                    mPattern = 0;
                }
                else
                {
                    mIsFast = false;
                    mTextViewSettings.setText(getString(R.string.string_main_settings_accurate));
                    mImageViewModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.accurate_list));
                    mSharedPreferences.edit().putInt("sDefault", 1).commit();
                    mPattern = 1;
                }
                mDialog.dismiss();
            }
        });

        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * A single-item checklist. mFitnessChecked[0] mirrors the check box until OK is pressed.
     */
    private void fitness()
    {
        mFitnessItems[0] = getString(R.string.string_main_alert_setting_fitness);
        mFitnessChecked[0] = mIsConnectFitness;
        new AlertDialog.Builder(this).setTitle(getString(R.string.string_main_alert_setting)).setCancelable(false).setMultiChoiceItems(mFitnessItems, mFitnessChecked, onChoice).setPositiveButton(getString(R.string.string_button_OK), showSelectedResult).create().show();
    }

    /**
     * With a single row, which is 0 and the tick is copied into mFitnessChecked until OK is
     * pressed.
     */
    private DialogInterface.OnMultiChoiceClickListener onChoice = new DialogInterface.OnMultiChoiceClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
            mFitnessChecked[which] = isChecked;
        }
    };

    /**
     * OK with the box ticked builds and connects the fitness client and stores both
     * sConnectFitness and sIgnoreFitness as true; unticked, it only stores sConnectFitness as
     * false and leaves any existing client untouched.
     */
    private DialogInterface.OnClickListener showSelectedResult = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mFitnessChecked[0])
            {
                buildFitnessClient();
                mIsConnectFitness = true;
                mIsIgnoreFitness = true;
                mSharedPreferences.edit().putBoolean("sConnectFitness", true).commit();
                mSharedPreferences.edit().putBoolean("sIgnoreFitness", true).commit();
            }
            else
            {
                mIsConnectFitness = false;
                mSharedPreferences.edit().putBoolean("sConnectFitness", false).commit();
            }
        }
    };

    /**
     * Hides the mode, switch and menu controls and the face tip and shows the permission message
     * instead.
     */
    private void permissionEvent()
    {
        mImageViewModeIcon.setVisibility(View.INVISIBLE);
        mImageButtonChange.setVisibility(View.INVISIBLE);
        mImageButtonMenu.setVisibility(View.INVISIBLE);
        mImageButtonMode.setVisibility(View.INVISIBLE);
        mTextViewMessageFace.setVisibility(View.INVISIBLE);
        mTextViewSettings.setVisibility(View.INVISIBLE);

        mTextViewMessage.setText(R.string.string_main_message_permission);
        mTextViewStatus.setText(getString(R.string.string_main_status_message));
    }

    /**
     * Returns a size class rather than inches: 10 when the shorter side is at least 720 dp, 7 from
     * 600 dp, else 0. For example 1600x2560 pixels at density 2 gives a shorter side of 800 dp, so
     * 10; 1080x1920 at density 3 gives 360 dp, so 0.
     */
    private int getScreenInch()
    {
        DisplayMetrics disp = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(disp);
        int width = disp.widthPixels;
        int height = disp.heightPixels;
        float density = disp.density;
        float iWidth = width / density;
        float iHeight = height / density;
        float deviceDimension;
        int screenSize = 0;

        if (iWidth < iHeight)
        {
            deviceDimension = iWidth;
        }
        else
        {
            deviceDimension = iHeight;
        }

        if (deviceDimension >= 720)
        {
            screenSize = 10;
        }
        else if (deviceDimension >= 600)
        {
            screenSize = 7;
        }
        return screenSize;
    }

    /**
     * Builds the failure event action from camera side, mode and code, e.g. back camera in
     * accurate mode with code 2500 gives Back_Accurate_Fail_2500.
     */
    private void setGoogleAnalytics(String failCode)
    {
        if(mIsMode)
        {
            mAction = "Front_";
        }
        else
        {
            mAction = "Back_";
        }

        if(mPattern == 0)
        {
            mLabel = "Funny_";
        }
        else
        {
            mLabel = "Accurate_";
        }

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Measure")
                                                    .setAction(mAction + mLabel + "Fail_" + failCode)
                                                    .setLabel("")
                                                    .build());
    }

    /**
     * Prompts for Google Fit only when it is not connected, the prompt was not answered before and
     * ConnectInfo.checkNetworkStatus returns true; saved state then restores mAuthInProgress.
     */
    private void checkGoogleFit()
    {
        if(!mIsConnectFitness && !mIsIgnoreFitness && ConnectInfo.checkNetworkStatus(this))
        {
            fitnessDialog(getString(R.string.string_message), getString(R.string.string_main_alert_request_fitness)).show();
            if (mBundle != null)
            {
                mAuthInProgress = mBundle.getBoolean(AUTH_PENDING);
            }
        }
    }

    /**
     * Builds a client for the Fitness history API with the body-write scope, reporting to this
     * activity, and connects at once; a missing sign-in arrives in onConnectionFailed.
     */
    private void buildFitnessClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Either answer stores sIgnoreFitness so checkGoogleFit does not ask again; only Yes builds
     * the client. sConnectFitness is stored only by the sign-in result or the fitness() dialog.
     */
    private AlertDialog fitnessDialog(String title, String message)
    {
        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this);
        dialogBox.setTitle(title);
        dialogBox.setMessage(message);
        dialogBox.setCancelable(false);
        dialogBox.setPositiveButton(getString(R.string.string_button_Yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mIsIgnoreFitness = true;
                mSharedPreferences.edit().putBoolean("sIgnoreFitness", true).commit();
                buildFitnessClient();
            }
        });
        dialogBox.setNegativeButton(getString(R.string.string_button_No), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mIsIgnoreFitness = true;
                mSharedPreferences.edit().putBoolean("sIgnoreFitness", true).commit();
            }
        });
        return dialogBox.create();
    }

    /**
     * Returns true to keep the ad; false once Build.MODEL equals any listed model, ignoring case.
     */
    private boolean checkNoAdViewDevice()
    {
        boolean showAd = true;

        for(int i = 0; i < mNoAdView.length; i++)
        {
            if(Build.MODEL.equalsIgnoreCase(mNoAdView[i]))
            {
                showAd = false;

            }
        }

        return showAd;
    }

    /**
     * Saves the captured JPEG, restarts the preview that takePicture stopped, and clears
     * mIsPhotoPending so the polling complete() can move on.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) 
        {
            mImagesFolder.mkdirs();
            // Picks the first free name, e.g. with image_0.jpg and image_1.jpg present the photo
            // becomes image_2.jpg; mFileName is what onPause, reStart and CompleteActivity use.
            int tmpFileNumber = 0;
            mFileName = "image_" + String.valueOf(tmpFileNumber) + ".jpg";

            File savedPhoto = new File(mImagesFolder, mFileName);
            while(savedPhoto.exists())
            {
                tmpFileNumber++;
                mFileName = "image_" + String.valueOf(tmpFileNumber) + ".jpg";
                savedPhoto = new File(mImagesFolder, mFileName);
            }

            Bitmap photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            // In portrait the sensor image is turned upright, 270 degrees and mirrored for the
            // front camera, 90 for the back; in landscape it is not rotated and only the front
            // image is mirrored.
            if(!mIsLandscape)
            {
                if(mIsMode)
                {
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                }
                else
                {
                    matrix.setRotate(90);
                }
            }
            else
            {
                if(mIsMode)
                {
                    matrix.setRotate(0);
                    matrix.postScale(-1, 1);
                }
                else
                {
                    matrix.setRotate(0);
                }
            }
            // Full-size copy through the matrix with filtering; the JPEG is then written at
            // quality 100.
            photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);

            try 
            {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(savedPhoto));
                photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
            catch(Exception e)
            {
                // The flag is cleared on this failure too, so complete() stops polling and opens
                // the result screen.
                mIsPhotoPending = false;
                return;
            }
            mCamera.startPreview();
            photoBitmap.recycle();

            // Clearing mIsPhotoPending lets the polling complete() continue.
            mIsPhotoPending = false;
        }
    };

    /**
     * Called per preview frame. While a final result is being parsed, frames are dropped. When
     * measuring, the frame goes to AsusBPM.BPM and the returned code picks the next step; when not
     * measuring, the frame goes to face detection and the face box steers metering and focus.
     */
    public void AsusBPMJava(byte[] data)
    {
        if (mIsParsingHBResult)
        {
            return;
        }

        if(mIsRun)
        {
            long result = AsusBPM.BPM(data);
            if (result == ASUSBPM_MEASURE)
            {
                mTextViewMessage.setText("");
                if(mKernelProgress == 0)
                {
                    mTextViewStatus.setText(getString(R.string.string_main_status_measuring));
                }
                mParseHeartBeatResultTask = new ParseHeartBeatResultTask();
                // Fast mode finishes on the first ready reading: it blocks further frames, records
                // the time, takes the photo and asks for the final total. Accurate mode starts an
                // interim task for each such frame and keeps measuring.
                if(mIsFast)
                {
                    mIsParsingHBResult = true;
                    computing();
                    photoTask();
                    mParseHeartBeatResultTask.execute(String.valueOf(ASUSBPM_COMPLETE));
                }
                else
                {
                    mParseHeartBeatResultTask.execute(String.valueOf(ASUSBPM_MEASURE));
                }
            }
            else if(result == ASUSBPM_COMPLETE)
            {
                // Final step in either mode: frames are dropped from here until the parse task or
                // a reset clears mIsParsingHBResult.
                mIsParsingHBResult = true;
                mParseHeartBeatResultTask = new ParseHeartBeatResultTask();
                computing();
                photoTask();
                mParseHeartBeatResultTask.execute(String.valueOf(ASUSBPM_COMPLETE));
            }
            else if(result == ASUSBPM_FPS_NOT_STABLE)
            {
                // An unstable frame rate ends the run and returns to the idle preview with its own
                // message and analytics code.
                mIsRun = false;
                AsusBPM.DataRelease();
                reStart();
                reFlashISO();
                mImageViewPhotoMask.setVisibility(View.INVISIBLE);
                mTextViewMessage.setText(getString(R.string.string_main_message_4));
                mTextViewStatus.setText(getString(R.string.string_main_status_message));
                if(mIsCheck)
                {
                    setGoogleAnalytics(String.valueOf(ASUSBPM_FPS_NOT_STABLE));
                }
            }
            else if(result == ASUSBPM_FACE_NOT_DETECTED)
            {
                // mFaceMissCount starts at 0, so the reset happens on the third consecutive
                // ASUSBPM_FACE_NOT_DETECTED result (counts 0, 1, 2). reStart() calls
                // parameterInit, which zeroes the count before the increment below, so the count
                // is 1 afterwards.
                if(mFaceMissCount == mFaceMissLimit)
                {
                    mIsRun = false;
                    AsusBPM.DataRelease();
                    reStart();
                    reFlashISO();
                    mImageViewPhotoMask.setVisibility(View.INVISIBLE);
                    mTextViewMessage.setText(getString(R.string.string_main_message_2));
                    mTextViewStatus.setText(getString(R.string.string_main_status_message));
                }
                mFaceMissCount++;
            }
            else if(result == ASUSBPM_TARGET_MISSING)
            {
                // A missing target during measuring resets at once; unlike the final-result path,
                // no analytics event is sent.
                mIsRun = false;
                AsusBPM.DataRelease();
                reStart();
                reFlashISO();
                mImageViewPhotoMask.setVisibility(View.INVISIBLE);
                mTextViewMessage.setText(getString(R.string.string_main_message_1));
                mTextViewStatus.setText(getString(R.string.string_main_status_message));
            }
        }
        // Idle frames run face detection. The box becomes a single area with weight 1000, the top
        // of the Camera.Area range, used for metering and focus only where the camera supports at
        // least one such area.
        if(!mIsMeasure)
        {
            // The result also drives the frame colour in onPreviewFrame and the no-face check in
            // the measure button.
            mFaceInfo = AsusBPM.FaceDetection(data);
            List<Camera.Area> tmpArrayList = new ArrayList<Camera.Area>();

            faceLeft = (int) mFaceInfo[1];
            faceTop = (int) mFaceInfo[2];
            faceRight = (int) mFaceInfo[3];
            faceBottom = (int) mFaceInfo[4];

            Rect tmpRect = new Rect(faceLeft, faceTop, faceRight, faceBottom);
            tmpArrayList.add(new Camera.Area(tmpRect, 1000));
            // A failure here skips only this frame's area update.
            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.getMaxNumMeteringAreas() > 0)
                {
                    parameters.setMeteringAreas(tmpArrayList);
                }
                if (parameters.getMaxNumFocusAreas() > 0)
                {
                    parameters.setFocusAreas(tmpArrayList);
                }
                mCamera.setParameters(parameters);
            }
            catch(Exception e)
            {
                return;
            }
        }
    }

    /**
     * Posted by the measure button when no face was seen; it runs error() after one second.
     */
    private Runnable mRunnableError = new Runnable()
    {
        @Override
        public void run()
        {
            error();
        }
    };

    /**
     * Posted by complete() every 100 ms until the photo has been saved.
     */
    private Runnable mRunnableComplete = new Runnable()
    {
        @Override
        public void run()
        {
            complete();
        }
    };

    /**
     * Posted by reStart and error() 1.5 s after a reset; back() and front() remove a pending one.
     */
    private Runnable mRunnableMeasureButton = new Runnable()
    {
        @Override
        public void run()
        {
            mImageButtonMeasure.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted one second after a camera opens; the measure button appears only when mIsCamera is
     * true.
     */
    private Runnable mRunnableInit = new Runnable()
    {
        @Override
        public void run()
        {
            mImageViewFrame.setVisibility(View.VISIBLE);
            if(mIsCamera)
            {
                mImageButtonMeasure.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Starts a measurement. mIsMeasure stops face detection at once. With no face in the last
     * detection, error() follows after one second. Funny mode locks exposure and white balance and
     * calls run(). Accurate mode sleeps a second on the UI thread, then either starts ISO tuning,
     * which calls run() from onPreviewFrame, or sets mIsRun directly when the rate is already in
     * range or was checked before.
     */
    private class MeasureButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Unlock Button
            unLock();

            mIsMeasure = true;
            mImageButtonMeasure.setVisibility(View.INVISIBLE);
            mTextViewStatus.setText(getString(R.string.string_main_status_detecting));
            if(mFaceInfo[0] == ASUSBPM_TARGET_MISSING)
            {
                mHandler.postDelayed(mRunnableError, 1000);
            }
            else
            {
                if(!mIsFast)
                {
                    if(!mIsISOCheck)
                    {
                        SystemClock.sleep(1000);
                        // mAvgFPS is computed only while tuning and is zeroed by parameterInit, so
                        // on the first press after a camera opens it is 0, which is at or below
                        // 23, and tuning starts.
                        if ((mAvgFPS <= FPS_LIMIT) || (mAvgFPS > FPS_TOP))
                        {
                            mTextViewStatus.setText(getString(R.string.string_main_status_check_fps));
                            mTextViewMessage.setText("");
                            mIsISOModify = true;
                        }
                        else
                        {
                            // In range: mIsISOCheck records that the rate was checked, so later
                            // presses skip the check until parameterInit clears it; mIsRun is set
                            // here directly, without run().
                            mLastTime = 0;
                            mIsISOCheck = true;
                            mIsRun = true;
                        }
                    }
                    else
                    {
                        mLastTime = 0;
                        mIsISOCheck = true;
                        mIsRun = true;
                    }
                }
                else
                {
                    mLastTime = 0;
                    mIsISOCheck = true;
                    mIsRun = true;

                    // Fast mode skips calibration and locks exposure and white balance where the
                    // camera supports it, so the picture settings hold during the measurement. Any
                    // failure returns to the idle preview before the start time is set.
                    try
                    {
                        Camera.Parameters tmpParam = mCamera.getParameters();
                        if(tmpParam.isAutoExposureLockSupported())
                        {
                            tmpParam.setAutoExposureLock(true);
                        }
                        if(tmpParam.isAutoWhiteBalanceLockSupported())
                        {
                            tmpParam.setAutoWhiteBalanceLock(true);
                        }
                        mCamera.setParameters(tmpParam);
                    }
                    catch (Exception e)
                    {
                        reStart();
                        return;
                    }
                }
                // The start time is taken even when tuning will start the run later, so tuning
                // time counts toward mTotalTime.
                mMeasureStartTime = SystemClock.uptimeMillis();

                // Switching camera and the menu stay disabled until unLock runs on the next reset
                // or camera open.
                mImageButtonChange.setEnabled(false);
                mImageButtonMenu.setEnabled(false);

                mTextViewMessage.setVisibility(View.VISIBLE);
                mTextViewStatus.setVisibility(View.VISIBLE);

                mTextViewMessage.setText("");
                mTextViewRate.setText("");

                if(mIsFast)
                {
                    run();
                }
            }
        }
    }

    /**
     * Shows the popup built from R.menu.main; picks go to onMenuItemClick.
     */
    private class MenuButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            PopupMenu popup = new PopupMenu(MainActivity.this, v);
            popup.setOnMenuItemClickListener(MainActivity.this);
            popup.inflate(R.menu.main);
            popup.show();
        }
    }

    private class ModeButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            setting();
        }
    }

    private class ChangeButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            change();
        }
    }

    /**
     * Press feedback: ACTION_DOWN shows the pressed image and the dark hover overlay, ACTION_UP
     * restores both. Returning false leaves the event to the button, so its click listener still
     * fires.
     */
    private class ChangeTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mImageButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.camera_change_press));
                mImageViewChangeHover.setVisibility(View.VISIBLE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mImageButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.camera_change_normal));
                mImageViewChangeHover.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    }

    /**
     * Same press feedback for the measure button, without an overlay.
     */
    private class MeasureTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mImageButtonMeasure.setImageDrawable(getResources().getDrawable(R.drawable.measure_pressed));
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mImageButtonMeasure.setImageDrawable(getResources().getDrawable(R.drawable.measure_normal));
            }
            return false;
        }
    }

    /**
     * Same for the menu button, whose images are the history set.
     */
    private class MenuTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mImageButtonMenu.setImageDrawable(getResources().getDrawable(R.drawable.history_pressed));
                mImageViewMenuHover.setVisibility(View.VISIBLE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mImageButtonMenu.setImageDrawable(getResources().getDrawable(R.drawable.history_normal));
                mImageViewMenuHover.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    }

    /**
     * Same for the mode button, with its own overlay.
     */
    private class ModeTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mImageButtonMode.setImageDrawable(getResources().getDrawable(R.drawable.mode_pressed));
                mImageViewModeHover.setVisibility(View.VISIBLE);
            }
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mImageButtonMode.setImageDrawable(getResources().getDrawable(R.drawable.mode_normal));
                mImageViewModeHover.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    }
}
