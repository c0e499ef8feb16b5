/*
 * Robolectric tests drive MainActivity through its buttons, popup menu and dialogs. They check the
 * result in the "Preference" shared preferences, in the camera id the camera shadow last opened,
 * in drawable resource ids and in the intents the activity starts. Tests that call
 * Phone.main(true) find the Google Fit prompt as the latest alert dialog right after start, and
 * some keep it to prove that no second prompt appears. Dialog buttons are pressed through click,
 * which idles the looper afterwards, so their listeners have written the preferences before the
 * test reads them.
 */
package com.teltario.asusheartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;

/** The camera screen (MainActivity): cameras, face frame, mode dialog, menu and the Google Fit link. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /**
     * The same file the activity writes, read through the application context, so values
     * MainActivity committed are visible here.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the ImageView's drawable was created from, as the drawable shadow reports
     * it, so tests compare against R.drawable ids instead of pixels.
     */
    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu menu(MainActivity main) {
        // The menu button shows the popup; the menu returned is the one in the latest popup that
        // Robolectric recorded.
        main.findViewById(R.id.ImageButton_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** Menu, Google Fit setting, its one check box toggled, OK. */
    private static void toggleFit(MainActivity main) {
        // The item goes straight to onMenuItemClick; idle(0) runs what that queued, so the Fit
        // dialog is the latest alert dialog when it is fetched.
        main.onMenuItemClick(menu(main).findItem(R.id.menu_setting));
        Phone.idle(0);
        AlertDialog fit = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the only check box, so each call flips it: the first call with OK links, the
        // second unlinks, as the menu test checks.
        shadowOf(fit).clickOnItem(0);
        click(fit, AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button posted, so preferences and dialogs are settled before the caller's
        // next assertion.
        Phone.idle(0);
    }

    /** Job 4: front camera, mode label and icon, green/red face frame, switch button, prompt once, popup menu. */
    @Test
    public void cameraScreenSwitchesCamerasAndFramesTheFace() {
        MainActivity main = Phone.main(true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The first camera opened at start is id 0, shown with the funny label and icon.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Funny mode", text(main, R.id.TextView_settings));
        assertEquals(R.drawable.funny_list, image(main, R.id.ImageView_mode_icon));
        // Two frames with a face turn the frame green and clear the message; two plain 128x128
        // frames turn it red and show the tip text.
        Phone.feed(Phone.face(0));
        Phone.feed(Phone.face(0));
        assertEquals(R.drawable.frame_green, image(main, R.id.ImageView_frame));
        assertEquals("", text(main, R.id.TextView_message_face));
        Phone.feed(Phone.plain(128, 128));
        Phone.feed(Phone.plain(128, 128));
        assertEquals(R.drawable.frame_red, image(main, R.id.ImageView_frame));
        assertEquals(main.getString(R.string.string_main_message_tip), text(main, R.id.TextView_message_face));

        // Each press of the switch button opens the other camera, 0 to 1 and back to 0; idle(0)
        // lets the open finish before the id is read.
        main.findViewById(R.id.ImageButton_change).performClick();
        Phone.idle(0);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        main.findViewById(R.id.ImageButton_change).performClick();
        Phone.idle(0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Still the prompt from start, so switching cameras showed no new alert dialog; the popup
        // then holds the four items the menu test uses.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(4, menu(main).size());
    }

    /** A camera that another app holds: each failed open, and the release after it, frees the camera lock. */
    @Test
    public void failedCameraOpenFreesTheCameraLock() throws Exception {
        MainActivity main = Phone.main(true);
        // From here each camera open fails, as when the camera is held elsewhere.
        PhoneCamera.busy = true;
        main.findViewById(R.id.ImageButton_change).performClick();
        Phone.idle(0);
        assertLockFree(main);
        // A second failed switch in a row shows that the first failure did not leave the lock
        // held.
        main.findViewById(R.id.ImageButton_change).performClick();
        Phone.idle(0);
        assertLockFree(main);
        // surfaceDestroyed is passed null; the test needs no holder, only that the lock is free
        // afterwards.
        main.surfaceDestroyed(null);
        assertLockFree(main);
    }

    /** Leaving the screen while a camera opens: the cancelled open releases the camera it opened. */
    @Test
    public void leavingWhileCameraOpensReleasesIt() {
        MainActivity main = Phone.main(true);
        PhoneCamera front = PhoneCamera.current;
        // The front camera from start is kept, so the test can check that it was released too.
        main.findViewById(R.id.ImageButton_change).performClick(); // opened; the task not yet done
        assertNotSame(front, PhoneCamera.current);
        // Pause first, then idle(0) lets the open task finish after the pause; that task must
        // release the camera it just opened instead of keeping it.
        main.onPause();
        Phone.idle(0);
        main.surfaceDestroyed(null);
        // Both cameras, the one opened at start and the one the switch opened, end released.
        assertTrue(front.isReleased());
        assertTrue(PhoneCamera.current.isReleased());
    }

    /** Nothing holds the camera lock, so onResume, surfaceDestroyed and the next open can take it. */
    private static void assertLockFree(MainActivity main) throws Exception {
        // mLock is private, so it is read by reflection; ReentrantLock.isLocked reports whether
        // any thread holds it, not only the test thread.
        Field lock = MainActivity.class.getDeclaredField("mLock");
        lock.setAccessible(true);
        assertFalse(((ReentrantLock) lock.get(main)).isLocked());
    }

    /** Job 8: OK stores sDefault and changes label and icon; Cancel stores nothing. */
    @Test
    public void modeDialogStoresTheChoiceAndCancelStoresNothing() {
        MainActivity main = Phone.main(false);
        // The mode button opens the custom dialog; choosing Accurate and then OK stores 1 under
        // sDefault.
        main.findViewById(R.id.ImageButton_mode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.RadioButton_accurate).performClick();
        dialog.findViewById(R.id.Button_OK).performClick();
        // The default of -1 makes a missing key fail the assertion instead of reading as mode 0.
        assertEquals(1, prefs().getInt("sDefault", -1));
        assertEquals("Accurate mode", text(main, R.id.TextView_settings));
        assertEquals(R.drawable.accurate_list, image(main, R.id.ImageView_mode_icon));

        // Second round: Funny is picked but Cancel is pressed; the dialog closes, and both the
        // stored 1 and the Accurate label stay.
        main.findViewById(R.id.ImageButton_mode).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.RadioButton_funny).performClick();
        dialog.findViewById(R.id.Button_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, prefs().getInt("sDefault", -1));
        assertEquals("Accurate mode", text(main, R.id.TextView_settings));
    }

    /** Job 9: each menu item; the Fit setting's check box stores the link, unchecking unlinks. */
    @Test
    public void menuOpensHistoryNoticeTutorialAndFitSetting() {
        MainActivity main = Phone.main(true);
        // Each item is handed straight to onMenuItemClick; Phone.next gives the intent that the
        // item started, checked by its target class.
        main.onMenuItemClick(menu(main).findItem(R.id.menu_history));
        assertEquals(HistoryActivity.class.getName(), Phone.next(main).getComponent().getClassName());
        main.onMenuItemClick(menu(main).findItem(R.id.menu_notice));
        Intent notice = Phone.next(main);
        assertEquals(NoticeSecondActivity.class.getName(), notice.getComponent().getClassName());
        // The notice screen is started with bShow true.
        assertTrue(notice.getBooleanExtra("bShow", false));
        main.onMenuItemClick(menu(main).findItem(R.id.menu_tutorial));
        assertEquals(TutorActivity.class.getName(), Phone.next(main).getComponent().getClassName());

        // The first toggle stores both sConnectFitness and sIgnoreFitness, so the start-up prompt
        // is not shown again. The second toggle unchecks the box, and sConnectFitness reads false
        // even with a default of true.
        toggleFit(main);
        assertTrue(prefs().getBoolean("sConnectFitness", false));
        assertTrue(prefs().getBoolean("sIgnoreFitness", false));
        toggleFit(main);
        assertFalse(prefs().getBoolean("sConnectFitness", true));
    }

    /** Job 10: prompt, Yes, a failure's resolution granted stores sConnectFitness. */
    @Test
    public void fitPromptYesBuildsTheClientThatResolvesFailures() {
        MainActivity main = Phone.main(true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's message is the request-fitness string; Yes stores sIgnoreFitness.
        assertEquals(main.getString(R.string.string_main_alert_request_fitness), shadowOf(prompt).getMessage());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("sIgnoreFitness", false));
        // A failure that carries a PendingIntent resolution is started for result instead of
        // showing an error dialog.
        main.onConnectionFailed(new ConnectionResult(4, resolution(main)));
        assertNotNull(shadowOf(main).getLastIntentSenderRequest());
        // The client that Yes built answers the granted authorisation (no client: a crash here).
        main.onActivityResult(1, Activity.RESULT_OK, null);
    }

    /** No stores sIgnoreFitness only; no prompt when ignored, linked or offline. */
    @Test
    public void fitPromptOnlyWithNetworkAndUnanswered() {
        MainActivity main = Phone.main(true);
        // No stores sIgnoreFitness but leaves sConnectFitness absent.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("sIgnoreFitness", false));
        assertFalse(prefs().contains("sConnectFitness"));
        // reset clears the recorded dialogs, so a null latest dialog after the next start proves
        // that no prompt was shown.
        ShadowAlertDialog.reset();
        Phone.main(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Each following case starts from cleared preferences with a single reason to skip the
        // prompt: first linked, then no network.
        prefs().edit().clear().putBoolean("sConnectFitness", true).commit();
        Phone.main(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().clear().commit();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the case that ConnectInfo.checkNetworkStatus reports as no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Phone.main(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Failure handler: error dialog without resolution; one resolution at a time; refusal stores false. */
    @Test
    public void connectionFailureShowsErrorOrStartsOneResolution() {
        MainActivity main = Phone.main(true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // A failure with no PendingIntent shows an error dialog, different from the prompt, and
        // starts nothing for result.
        main.onConnectionFailed(new ConnectionResult(9, null));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, error);
        assertTrue(error.isShowing());
        assertNull(shadowOf(main).getLastIntentSenderRequest());

        // With a resolution, the first failure starts it under request code 1.
        main.onConnectionFailed(new ConnectionResult(4, resolution(main)));
        ShadowActivity.IntentSenderRequest first = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(1, first.requestCode);
        // A second failure while that one is pending starts nothing new: the last request is still
        // the same object.
        main.onConnectionFailed(new ConnectionResult(4, resolution(main)));
        assertSame(first, shadowOf(main).getLastIntentSenderRequest());
        // Cancelling the result stores sConnectFitness false, which the default of true proves was
        // written. It also lets the next failure start a new resolution.
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(prefs().getBoolean("sConnectFitness", true));
        main.onConnectionFailed(new ConnectionResult(4, resolution(main)));
        assertNotSame(first, shadowOf(main).getLastIntentSenderRequest());
    }

    private static PendingIntent resolution(Activity a) {
        // Only its presence in the ConnectionResult matters to these tests; the target screen is
        // one of the app's own.
        return PendingIntent.getActivity(a, 0, new Intent(a, NoticeSecondActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
