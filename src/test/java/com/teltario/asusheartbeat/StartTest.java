/*
 * Robolectric tests of the launch splash, the agreement notice with its chain of permission
 * requests, the two-page tutorial and the notice reopened from the menu. Each test starts a screen
 * with Phone.start, moves the clock with Phone.idle and reads the intents the screen started
 * through Phone.next. opened() skips permission-request intents, which carry no component, to find
 * the next screen, and answer() returns a result for the pending request, as a cancelled dialog
 * when no grant is given. Steps share state through the "Preference" file held in prefs, so tests
 * seed keys such as sAgree and sREQUEST_CAMERA before starting a screen.
 */
package com.teltario.asusheartbeat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 16: launch, notice, tutorial, notice from the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Extra keys of the platform permission-request intent; answer() reads the names and writes
     * the results under them.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Phone.setUp();
        // The same preference file the screens use, so tests can seed it and check what the
        // screens stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    @Test
    public void launchOpensNoticeUntilAgreedThenMain() {
        IconActivity icon = Phone.start(IconActivity.class, null);
        // Nothing opens at 900 ms; 100 ms later, at the one-second mark, the notice opens.
        Phone.idle(900);
        assertNull(opened(icon));
        Phone.idle(100);
        assertEquals(NoticeActivity.class.getName(), opened(icon));
        assertTrue(icon.isFinishing());

        // Agreeing stores the agreement, so the next launch goes straight to the camera screen.
        Phone.start(NoticeActivity.class, null).findViewById(R.id.Button_agree).performClick();
        icon = Phone.start(IconActivity.class, null);
        Phone.idle(1000);
        Intent main = Phone.next(icon);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("bIcon", false));
    }

    /** After a stored camera refusal the camera is asked first; the timer starts from the answer. */
    @Test
    public void launchAfterCameraRefusalAsksCameraFirst() {
        // A stored camera refusal with the notice already agreed.
        prefs.edit().putBoolean("sREQUEST_CAMERA", false).putInt("sAgree", 1).commit();
        IconActivity icon = Phone.start(IconActivity.class, null);
        // Five seconds pass and no screen opens: the timer waits for the camera answer.
        Phone.idle(5000);
        answer(icon, CAMERA, PERMISSION_GRANTED);
        assertTrue(prefs.getBoolean("sREQUEST_CAMERA", false));
        // Granting does not open a screen at once; the one-second timer only starts from the
        // answer.
        assertNull(opened(icon));
        Phone.idle(1000);
        assertEquals(MainActivity.class.getName(), opened(icon));

        // Same refusal but no agreement, so the timer ends at the notice instead.
        prefs.edit().putBoolean("sREQUEST_CAMERA", false).putInt("sAgree", 0).commit();
        icon = Phone.start(IconActivity.class, null);
        answer(icon, CAMERA); // the dialog cancelled: no answer, taken as a refusal
        assertFalse(prefs.getBoolean("sREQUEST_CAMERA", true));
        Phone.idle(1000);
        assertEquals(NoticeActivity.class.getName(), opened(icon));

        // Granted in the settings meanwhile: no request, the timer runs at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        icon = Phone.start(IconActivity.class, null);
        Phone.idle(1000);
        // Phone.next with no skipping: no permission intent came first, so the first intent is the
        // notice.
        assertEquals(NoticeActivity.class.getName(), Phone.next(icon).getComponent().getClassName());
    }

    /** Agree stores the agreement, asks storage then camera, and opens the tutorial after the answers. */
    @Test
    public void noticeAgreeStoresAndOpensTutorial() {
        NoticeActivity notice = Phone.start(NoticeActivity.class, null);
        notice.findViewById(R.id.Button_agree).performClick();
        assertEquals(1, prefs.getInt("sAgree", 0));
        // sCheck is stored true because the box starts checked.
        assertTrue(prefs.getBoolean("sCheck", false));
        // Storage is asked before camera; answer() checks each request's name, so the order is
        // asserted too.
        answer(notice, WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        answer(notice, CAMERA, PERMISSION_GRANTED);
        assertEquals(TutorActivity.class.getName(), opened(notice));
        assertTrue(notice.isFinishing());
    }

    /** Disagree and back close, storing nothing; Agree stores the box as it stands; the chain goes on
     *  past a cancelled answer and opens the tutorial once; a right already granted is not asked. */
    @Test
    public void noticeDisagreeBackAndPermissionChain() {
        NoticeActivity notice = Phone.start(NoticeActivity.class, null);
        // Disagree closes the notice without opening anything; the back key below does the same.
        notice.findViewById(R.id.Button_disagree).performClick();
        assertTrue(notice.isFinishing());
        assertNull(Phone.next(notice));
        notice = Phone.start(NoticeActivity.class, null);
        notice.onBackPressed();
        assertTrue(notice.isFinishing());
        assertNull(Phone.next(notice));
        // Neither exit stored any preference.
        assertTrue(prefs.getAll().isEmpty());

        notice = Phone.start(NoticeActivity.class, null);
        // Clicking unchecks the box, so Agree then stores sCheck as false.
        notice.findViewById(R.id.CheckBox_agree).performClick();
        notice.findViewById(R.id.Button_agree).performClick();
        assertFalse(prefs.getBoolean("sCheck", true));
        answer(notice, WRITE_EXTERNAL_STORAGE);
        // A cancelled answer is stored as a refusal and the chain still moves on to camera.
        assertFalse(prefs.getBoolean("sREQUEST_WRITE_EXTERNAL_STORAGE", true));
        answer(notice, CAMERA, PERMISSION_DENIED);
        assertFalse(prefs.getBoolean("sREQUEST_CAMERA", true));
        assertEquals(TutorActivity.class.getName(), opened(notice));
        // No second intent follows, so the tutorial opens only once.
        assertNull(Phone.next(notice));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        notice = Phone.start(NoticeActivity.class, null);
        notice.findViewById(R.id.Button_agree).performClick();
        // Storage already granted, so the first request after Agree is camera.
        answer(notice, CAMERA, PERMISSION_GRANTED);
        assertEquals(TutorActivity.class.getName(), opened(notice));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        notice = Phone.start(NoticeActivity.class, null);
        notice.findViewById(R.id.Button_agree).performClick();
        // Both rights granted: Agree opens the tutorial with no request in between.
        assertEquals(TutorActivity.class.getName(), Phone.next(notice).getComponent().getClassName());
    }

    @Test
    public void tutorialArrowsDotsAndDone() {
        Bundle extras = new Bundle();
        // bMode false must reach the camera screen when the tutorial is skipped.
        extras.putBoolean("bMode", false);
        TutorActivity tutor = Phone.start(TutorActivity.class, extras);
        assertPage(tutor, 0);
        tutor.findViewById(R.id.ImageButton_next).performClick();
        assertPage(tutor, 1);
        ((ViewGroup) tutor.findViewById(R.id.LinearLayout_tutor)).getChildAt(0).performClick();
        assertPage(tutor, 0);
        tutor.findViewById(R.id.Button_skip).performClick();
        assertMain(Phone.next(tutor), false);
    }

    /** A swipe turns the page as the arrows do; Previous goes back; back opens the camera screen. */
    @Test
    public void tutorialSwipePreviousAndBack() {
        TutorActivity tutor = Phone.start(TutorActivity.class, null);
        View pager = tutor.findViewById(R.id.ViewPager);
        // Swipe at mid height from 10 px inside the right edge to 10 px from the left, in ten
        // moves 20 ms apart; e.g. for w = 480 the moves run 424, 378, ... 10.
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w - 10 - i * (w - 20) / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10, y, 0));
        // Lets the pager finish settling on the new page.
        Phone.idle(1000);
        assertPage(tutor, 1);
        tutor.findViewById(R.id.ImageButton_previous).performClick();
        assertPage(tutor, 0);
        tutor.onBackPressed();
        // Without extras, back opens the camera screen with bMode true.
        assertMain(Phone.next(tutor), true);
    }

    @Test
    public void noticeFromMenuDebugTapsAndOk() {
        Bundle extras = new Bundle();
        extras.putBoolean("bMode", false);
        NoticeSecondActivity notice = Phone.start(NoticeSecondActivity.class, extras);
        View title = notice.findViewById(R.id.TextView_title);
        // Nine taps leave debug off; the tenth turns it on and shows a toast, and a long press
        // turns it off again.
        tap(title, 9);
        assertFalse(prefs.getBoolean("sDebug", false));
        tap(title, 1);
        assertTrue(prefs.getBoolean("sDebug", false));
        assertEquals("Opening debug mode.", ShadowToast.getTextOfLatestToast());
        title.performLongClick();
        assertFalse(prefs.getBoolean("sDebug", true));
        notice.findViewById(R.id.Button_ok).performClick();
        assertMain(Phone.next(notice), false);
    }

    /** Closing debug mode restarts the count of ten; back opens the camera screen. */
    @Test
    public void noticeFromMenuCountRestartsAndBack() {
        NoticeSecondActivity notice = Phone.start(NoticeSecondActivity.class, null);
        View title = notice.findViewById(R.id.TextView_title);
        // Ten taps open debug and the long press closes it; the count then restarts, so nine taps
        // are not enough again.
        tap(title, 10);
        title.performLongClick();
        tap(title, 9);
        assertFalse(prefs.getBoolean("sDebug", true));
        tap(title, 1);
        assertTrue(prefs.getBoolean("sDebug", false));
        notice.onBackPressed();
        assertMain(Phone.next(notice), true);
    }

    /** The screen the activity opened last, past the permission dialogs. */
    private static String opened(Activity activity) {
        Intent intent = Phone.next(activity);
        // Permission-request intents have no component set; they are skipped until a screen intent
        // or the end.
        while (intent != null && intent.getComponent() == null) {
            intent = Phone.next(activity);
        }
        // Null when the activity opened no screen.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The user answers the permission dialog the activity opened (no grant: the dialog is cancelled). */
    private static void answer(Activity activity, String permission, int... grant) {
        Intent dialog = Phone.next(activity);
        String[] names = dialog.getStringArrayExtra(NAMES);
        // Only the first requested name is checked, one right per dialog.
        assertEquals(permission, names[0]);
        Intent data = new Intent().putExtra(NAMES, names).putExtra(RESULTS, grant);
        // With no grant the result data is null, which the screen reads as a cancelled dialog.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, grant.length == 0 ? null : data);
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    private static void assertMain(Intent intent, boolean mode) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("bIcon", false));
        // Both flags must be set on every route into the camera screen checked here.
        assertTrue(intent.getBooleanExtra("bIgnore", false));
        // The default is !mode, so a missing extra fails the check.
        assertEquals(mode, intent.getBooleanExtra("bMode", !mode));
    }

    private static void assertPage(Activity tutor, int page) {
        assertEquals(page, ((ViewPager) tutor.findViewById(R.id.ViewPager)).getCurrentItem());
        ViewGroup dots = tutor.findViewById(R.id.LinearLayout_tutor);
        // The current page's dot is disabled and the other enabled; with two pages, page 1 enables
        // dot 0 only.
        assertEquals(page != 0, dots.getChildAt(0).isEnabled());
        assertEquals(page != 1, dots.getChildAt(1).isEnabled());
        // Previous shows only on page 1 and Next only on page 0.
        assertEquals(page == 1, tutor.findViewById(R.id.ImageButton_previous).getVisibility() == View.VISIBLE);
        assertEquals(page == 0, tutor.findViewById(R.id.ImageButton_next).getVisibility() == View.VISIBLE);
        // The skip button's label depends on the page shown.
        assertEquals(tutor.getString(page == 0 ? R.string.string_tutor_button_1 : R.string.string_tutor_button_2),
                ((Button) tutor.findViewById(R.id.Button_skip)).getText().toString());
    }
}
