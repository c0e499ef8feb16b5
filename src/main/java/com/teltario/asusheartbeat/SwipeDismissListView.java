package com.teltario.asusheartbeat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The history list. A horizontal swipe across a row, farther than DISMISS_SHARE of its width,
 * slides that row away and hands its position to the OnDismissCallback; a shorter swipe springs
 * back. Taps and vertical scrolling stay with the ListView.
 */
public class SwipeDismissListView extends ListView {

    private static final float DISMISS_SHARE = 0.3f;
    private static final long ANIMATION_TIME = 200;

    private OnDismissCallback mOnDismissCallback;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private View mDownView;
    private boolean mIsSwiping = false;

    public interface OnDismissCallback {
        void onDismiss(int position);
    }

    public SwipeDismissListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDismissCallback(OnDismissCallback onDismissCallback) {
        mOnDismissCallback = onDismissCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getX();
                mDownY = event.getY();
                mIsSwiping = false;
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mDownView = (mDownPosition == INVALID_POSITION) ? null : getChildAt(mDownPosition - getFirstVisiblePosition());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDownView == null) {
                    break;
                }
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                if (!mIsSwiping && Math.abs(deltaX) > mTouchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    // From here the row follows the finger; the ListView drops the press and the
                    // scroll it had started.
                    mIsSwiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mIsSwiping) {
                    mDownView.setTranslationX(deltaX);
                    mDownView.setAlpha(1 - Math.min(1f, Math.abs(deltaX) / mDownView.getWidth()));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mIsSwiping) {
                    mIsSwiping = false;
                    float deltaX = event.getX() - mDownX;
                    boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(deltaX) > mDownView.getWidth() * DISMISS_SHARE;
                    slide(mDownView, mDownPosition, dismiss, deltaX > 0);
                    mDownView = null;
                    return true;
                }
                mDownView = null;
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    // Slides the row out and reports it, or back to its place.
    private void slide(final View view, final int position, final boolean dismiss, boolean toRight) {
        float target = dismiss ? (toRight ? view.getWidth() : -view.getWidth()) : 0;
        view.animate().translationX(target).alpha(dismiss ? 0 : 1).setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        // The row view is reused by the reloaded list, so it is put back first.
                        view.setTranslationX(0);
                        view.setAlpha(1);
                        if (dismiss && mOnDismissCallback != null) {
                            mOnDismissCallback.onDismiss(position);
                        }
                    }
                });
    }
}
