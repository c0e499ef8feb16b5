/*
 * Shows a two-page swipeable tutorial with dot indicators and previous and next buttons, then
 * returns to MainActivity with the camera mode it was started with. Page changes come from three
 * sources: swipes through onPageSelected, dot taps through onClick, and the arrow buttons. All of
 * them go through setCurView and setCurDot. setCurDot alone moves mCurrentIndex after start-up and
 * keeps the disabled dot, arrow visibility and done-button text in step with the shown page.
 * settingInit reads the debug flag, locks large screens to landscape, keeps the screen on and
 * inflates the layout before viewInit wires the views.
 */
package com.teltario.asusheartbeat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/*
 * Activity for tutorial.
 */
public class TutorActivity extends Activity implements View.OnClickListener,ViewPager.OnPageChangeListener{
    /**
     * Must match both the number of pages added to mList and the number of dot children in
     * LinearLayout_tutor, since initPoint reads that many children.
     */
    private int mPageCount = 2;//page count
    private List<View> mList;//save all pages of inflater
    /**
     * Index of the page whose dot is disabled; only initPoint and setCurDot change it.
     */
    private int mCurrentIndex;//current page number
    private boolean mIsDebug = false;//debug mode
    private boolean mModeCamera=true;
    private ViewPager mViewPager;
    private ImageButton mImageButtonPrevious;
    private ImageButton mImageButtonNext;
    private Button mButtonDone;
    private SharedPreferences mSharedPreferences;
    /**
     * A disabled dot marks the current page; the enabled ones respond to taps.
     */
    private ImageView [] mPoints;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        settingInit();
        viewInit();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the arrow buttons' references to their images once the activity is destroyed.
        mImageButtonPrevious.setImageDrawable(null);
        mImageButtonNext.setImageDrawable(null);
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(TutorActivity.this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bIcon", true);
        bundle.putBoolean("bIgnore", true);
        // Same extras as the done button, so leaving by the back key and leaving by the done
        // button look the same to MainActivity.
        bundle.putBoolean("bMode", mModeCamera);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    @Override
    public void onPageSelected(int position) {
        // Keeps dots, arrows and button text in step when the user swipes.
        setCurDot(position);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageScrollStateChanged(int state) {}
    @Override
    public void onClick(View v) {
        // Only the dots use this listener, and each carries its page index as an Integer tag set
        // in initPoint, so the cast unboxes it.
        int position = (int) v.getTag();
        // Whichever of onPageSelected and the direct setCurDot call runs second returns early,
        // because mCurrentIndex already equals position.
        setCurView(position);
        setCurDot(position);
    }
    private void settingInit(){
        mSharedPreferences= getSharedPreferences("Preference", Context.MODE_PRIVATE);
        mIsDebug=mSharedPreferences.getBoolean("sDebug",false);
        if(mIsDebug){
            CrashHandler crashHandler= CrashHandler.getInstance();
            crashHandler.init(this);
        }
        // Example: 1080x1920 pixels at density 3.0 is 360 dp on the smaller side, below 600, so
        // getScreenInch returns 0 and orientation is left free.
        if(getScreenInch()>=10){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        /* Get bundle from intent */
        Bundle bundle=getIntent().getExtras();
        // Without extras the field keeps its default of true.
        if(bundle!=null)mModeCamera=bundle.getBoolean("bMode",true);
        /* Keep screen on */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /* Inflate view */
        setContentView(R.layout.tutor_activity);
    }

    private void viewInit(){
        /* Get views */
        mButtonDone = (Button) findViewById(R.id.Button_skip);
        mImageButtonPrevious = (ImageButton) findViewById(R.id.ImageButton_previous);
        mImageButtonNext = (ImageButton) findViewById(R.id.ImageButton_next);
        /* Setting views */
        mButtonDone.setTransformationMethod(null);
        mButtonDone.setText(getString(R.string.string_tutor_button_1));
        mButtonDone.setSoundEffectsEnabled(false);
        mButtonDone.setOnClickListener(new DoneButtonListener());
        mImageButtonPrevious.setOnClickListener(new LeftButtonListener());
        mImageButtonNext.setOnClickListener(new RightButtonListener());
        // Page 0 is shown first, so the previous arrow starts hidden.
        mImageButtonPrevious.setVisibility(View.INVISIBLE);
        // inflate 2 page and add inflater to mList
        LayoutInflater inflater=LayoutInflater.from(this);
        // Pages are inflated without a parent, and the order they are added to mList is their
        // order in the pager.
        View view1=inflater.inflate(R.layout.layout_tutor_0, null);
        View view2=inflater.inflate(R.layout.layout_tutor_1, null);
        mList=new ArrayList<>();
        mList.add(view1);
        mList.add(view2);
        //set an adapter for viewpager
        mViewPager=(ViewPager)findViewById(R.id.ViewPager);
        // The change listener is attached only after setCurrentItem(0), so that first selection
        // cannot reach setCurDot before initPoint has filled mPoints.
        mViewPager.setAdapter(new MyPagerAdapter(mList));
        //seting viewpager first show the 1st page
        mViewPager.setCurrentItem(0);
        //bind listener
        mViewPager.setOnPageChangeListener(this);
        //init dots
        initPoint();
    }

    private void initPoint(){
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_tutor);
        mPoints=new ImageView[mPageCount];
        //get dots one by one
        for(int i=0;i<mPageCount;i++){
            // Dots are taken in layout order, so dot i belongs to page i.
            mPoints[i] = (ImageView)linearLayout.getChildAt(i);
            mPoints[i].setEnabled(true);
            mPoints[i].setOnClickListener(this);
            mPoints[i].setTag(i);
        }
        // Starts on page 0 to match the pager, so the first dot is disabled.
        mCurrentIndex=0;
        //set the first page dot as selected
        mPoints[mCurrentIndex].setEnabled(false);
    }

    private void setCurView(int position){
        // Out-of-range positions are ignored rather than passed to the pager.
        if(position<0||position>=mPageCount){
            return;
        }
        mViewPager.setCurrentItem(position);
    }

    private void setCurDot(int position){
        // Calls for the page already marked are ignored, which keeps the swap below from disabling
        // and re-enabling the same dot.
        if(position<0||position>(mPageCount-1)||mCurrentIndex==position){
            return;
        }
        // The new dot is disabled and the old one re-enabled before mCurrentIndex moves on.
        mPoints[position].setEnabled(false);
        mPoints[mCurrentIndex].setEnabled(true);
        mCurrentIndex=position;
        // Page 1 is the last page, so only the previous arrow shows and the button takes its
        // second label; on page 0 the reverse holds.
        if(mCurrentIndex==1){
            mImageButtonPrevious.setVisibility(View.VISIBLE);
            mImageButtonNext.setVisibility(View.INVISIBLE);
            mButtonDone.setText(getString(R.string.string_tutor_button_2));
        }else{
            mImageButtonPrevious.setVisibility(View.INVISIBLE);
            mImageButtonNext.setVisibility(View.VISIBLE);
            mButtonDone.setText(getString(R.string.string_tutor_button_1));
        }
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
        float finalInch=Math.min(finalWidthDP, finalHeightDP);
        if(finalInch>=720)return 10;
        else if(finalInch>=600)return 7;
        else
            return 0;
    }

    private class LeftButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With two pages, previous and next jump to fixed indexes rather than stepping from
            // mCurrentIndex.
            setCurView(0);
            setCurDot(0);
        }
    }
    private class RightButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setCurView(1);
            setCurDot(1);
        }
    }
    private class DoneButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ends the tutorial from either page with the same extras as the back key.
            Intent intent = new Intent();
            intent.setClass(TutorActivity.this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bIcon", true);
            bundle.putBoolean("bIgnore", true);
            bundle.putBoolean("bMode", mModeCamera);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }


}
