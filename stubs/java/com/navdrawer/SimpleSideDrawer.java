// Stand-in for the SimpleSideDrawer library: a panel at the window's right edge that a button
// opens and closes.
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A right-hand drawer for one activity. It may be made before setContentView. The panel is added
 * to the window's decor view rather than to android.R.id.content, so a later setContentView does
 * not remove it, and the activity's findViewById finds the panel's views either before or after
 * setContentView.
 */
public class SimpleSideDrawer {

    private final Activity mActivity;
    private View mRightPanel;

    public SimpleSideDrawer(Activity activity) {
        mActivity = activity;
    }

    /**
     * Inflates the layout into a hidden panel against the window's right edge. The panel keeps the
     * width and height its layout's root asks for. Calling it again replaces the panel.
     */
    public void setRightBehindContentView(int layoutId) {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        if (mRightPanel != null) {
            decor.removeView(mRightPanel);
        }
        View panel = LayoutInflater.from(mActivity).inflate(layoutId, decor, false);
        ViewGroup.LayoutParams size = panel.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.width, size.height, Gravity.RIGHT);
        panel.setVisibility(View.GONE);
        decor.addView(panel, params);
        mRightPanel = panel;
    }

    /**
     * Shows the panel if it is hidden, hides it if it is shown. Does nothing before
     * setRightBehindContentView.
     */
    public void toggleRightDrawer() {
        if (mRightPanel == null) {
            return;
        }
        mRightPanel.setVisibility(mRightPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (mRightPanel.getVisibility() == View.VISIBLE) {
            mRightPanel.bringToFront();
        }
    }
}
