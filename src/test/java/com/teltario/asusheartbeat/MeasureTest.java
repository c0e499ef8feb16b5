package com.teltario.asusheartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;

/** Jobs 5-7: measuring in funny and accurate mode, and the faults that stop a measurement. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private final Set<String> seen = new HashSet<>();

    @Before
    public void setUp() {
        Phone.setUp();
        // Drawing a frame must not move the clock (by default each redraw adds 15 ms), so that
        // frames fed 33 ms apart arrive at 30 fps as the FPS check counts them.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A red finger over the back lens, its brightness raised by offset. */
    private static byte[] finger(double offset) {
        return Phone.plain(150 + (int) Math.round(offset), 200);
    }

    private static String tracked() {
        return ShadowLog.getLogsForTag("Tracker").toString();
    }

    private static void accurateMode() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE)
                .edit().putInt("sDefault", 1).commit();
    }

    /** The camera screen with the first frame shown, then Measure pressed. */
    private static MainActivity measure(boolean front, byte[] first) {
        MainActivity main = Phone.main(front);
        Phone.feed(first);
        main.findViewById(R.id.ImageButton_measure).performClick();
        return main;
    }

    /** Feeds frame(i), ms apart, until another screen starts (returned) or max frames; notes the
     *  status and rate texts shown on the way. */
    private Intent feed(MainActivity main, IntFunction<byte[]> frame, int ms, int max) {
        Intent next = null;
        for (int i = 0; i < max && next == null; i++) {
            Phone.feed(frame.apply(i));
            Phone.idle(ms);
            seen.add(text(main, R.id.TextView_status));
            seen.add(text(main, R.id.TextView_rate));
            next = Phone.next(main);
        }
        return next;
    }

    private static void assertResult(Intent next, int bpm, int pattern, boolean front) {
        assertEquals(CompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bpm, next.getIntExtra("bBPMTotal", -1), 3);
        assertEquals(pattern, next.getIntExtra("bPattern", -1));
        assertEquals(front, next.getBooleanExtra("bMode", !front));
        assertTrue(next.getDoubleExtra("bTotalTime", 0) > 0);
        assertTrue(new File(Phone.PHOTOS, next.getStringExtra("bFileName")).isFile());
    }

    /** The measurement was dropped: its message, the frame red, the measure button back after 1.5 s. */
    private static void assertReset(MainActivity main, int message) {
        assertEquals(string(message), text(main, R.id.TextView_message));
        ImageView frame = main.findViewById(R.id.ImageView_frame);
        assertEquals(R.drawable.frame_red, shadowOf(frame.getDrawable()).getCreatedFromResId());
        View button = main.findViewById(R.id.ImageButton_measure);
        assertNotEquals(View.VISIBLE, button.getVisibility());
        Phone.idle(1500);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void funnyMeasureOfFaceOpensResultWithPhoto() {
        MainActivity main = measure(true, Phone.face(0));
        assertResult(feed(main, i -> Phone.face(Phone.beat(72, i)), 100, 200), 72, 0, true);
        assertTrue(tracked().contains("Front_Funny_Success"));
    }

    @Test
    public void funnyMeasureOfRedFingerOnBackCamera() {
        MainActivity main = measure(false, finger(0));
        assertResult(feed(main, i -> finger(Phone.beat(90, i)), 100, 200), 90, 0, false);
    }

    @Test
    public void accurateMeasureChecksFpsShowsProgressAndCompletes() {
        MainActivity main = Phone.main(true); // opens in funny mode; Accurate chosen in the dialog
        main.findViewById(R.id.ImageButton_mode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.RadioButton_accurate).performClick();
        dialog.findViewById(R.id.Button_OK).performClick();
        Phone.feed(Phone.face(0));
        main.findViewById(R.id.ImageButton_measure).performClick();
        assertEquals(string(R.string.string_main_status_check_fps), text(main, R.id.TextView_status));
        Intent next = feed(main, i -> Phone.face(Phone.beat(72, i)), 33, 520);
        String measuring = string(R.string.string_main_status_measuring);
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("72BPM", measuring + "33%", measuring + "66%")));
        assertResult(next, 72, 1, true);
    }

    @Test
    public void noiseResetsToIdlePreview() {
        MainActivity main = measure(true, Phone.face(0));
        assertNull(feed(main, i -> Phone.face(0), 100, 150));
        assertReset(main, R.string.string_main_message_3);
        assertTrue(tracked().contains("Front_Funny_Fail_2500"));
        assertFalse(new File(Phone.PHOTOS, "image_0.jpg").exists());
    }

    @Test
    public void faultsResetWithTheirMessages() {
        // No face when Measure is pressed: message 5 after a second.
        MainActivity main = measure(true, Phone.plain(0, 128));
        Phone.idle(1000);
        assertReset(main, R.string.string_main_message_5);
        // The face lost while measuring: the third time drops the measurement.
        Phone.feed(Phone.face(0));
        main.findViewById(R.id.ImageButton_measure).performClick();
        feed(main, i -> i % 2 == 0 ? Phone.face(0) : Phone.plain(0, 128), 100, 4);
        assertEquals("", text(main, R.id.TextView_message));
        Phone.feed(Phone.plain(0, 128));
        assertReset(main, R.string.string_main_message_2);
        // Back camera: a frame without the red finger drops it at once.
        main.findViewById(R.id.ImageButton_change).performClick();
        Phone.idle(1000);
        Phone.feed(finger(0));
        main.findViewById(R.id.ImageButton_measure).performClick();
        feed(main, i -> finger(Phone.beat(72, i)), 100, 10);
        Phone.feed(Phone.plain(150, 128));
        assertReset(main, R.string.string_main_message_1);
    }

    /** The camera refuses to lock exposure at the start: in either mode nothing is measured and
     *  the screen goes back to idle, its buttons usable. */
    @Test
    public void refusedExposureLockReturnsToIdle() {
        for (int mode = 0; mode < 2; mode++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE)
                    .edit().putInt("sDefault", mode).commit();
            MainActivity main = Phone.main(true);
            Phone.feed(Phone.face(0));
            PhoneCamera.refuses = true;
            main.findViewById(R.id.ImageButton_measure).performClick();
            assertNull(feed(main, i -> Phone.face(Phone.beat(72, i)), 100, 200));
            assertEquals(View.VISIBLE, main.findViewById(R.id.ImageButton_measure).getVisibility());
            assertTrue(main.findViewById(R.id.ImageButton_change).isEnabled());
            PhoneCamera.refuses = false;
        }
    }

    private static String iso() {
        return Camera.open(0).getParameters().get("iso"); // the front camera's shared parameters
    }

    @Test
    public void isoLadderOnSlowFramesAndJumpToFastStartMeasuring() {
        accurateMode();
        String measuring = string(R.string.string_main_status_measuring);
        MainActivity main = measure(true, Phone.face(0));
        feed(main, i -> Phone.face(0), 100, 11); // 11 frames in one second
        assertEquals("200", iso());
        assertEquals(string(R.string.string_main_status_check_fps), text(main, R.id.TextView_status));
        feed(main, i -> Phone.face(0), 100, 11);
        assertEquals("400", iso()); // the top rung: measuring starts
        assertEquals(measuring, text(main, R.id.TextView_status));

        main = measure(true, Phone.face(0));
        feed(main, i -> Phone.face(0), 100, 11);
        feed(main, i -> Phone.face(0), 20, 51); // 51 fps after 11: measuring starts at once
        assertEquals("200", iso());
        assertEquals(measuring, text(main, R.id.TextView_status));
    }

    @Test
    public void finalRateBelow40OpensResultWithZero() {
        MainActivity main = Phone.main(false);
        // At 30 fps the kernel never reports below 40; at 31 fps a period of 47.4 frames is 39 bpm.
        AsusBPM.SetParameters(640, 480, null, false, false, 31, 0, 5000, false, true);
        Phone.feed(finger(0));
        main.findViewById(R.id.ImageButton_measure).performClick();
        Intent next = feed(main, i -> finger(Phone.beat(38, i)), 100, 200);
        assertNotNull(text(main, R.id.TextView_status), next);
        assertEquals(0, next.getIntExtra("bBPMTotal", -1));
    }

    /** Runs a funny back-camera measurement straight through the kernel's wrappers. */
    private static double kernel(IntFunction<byte[]> frame) {
        AsusBPM.SetParameters(640, 480, null, false, false, 0, 0, 5000, false, true);
        AsusBPM.FaceDetection(finger(0));
        int status = 0;
        for (int i = 0; status == 0; i++) {
            status = AsusBPM.BPM(frame.apply(i));
        }
        return status == 1 ? AsusBPM.BPMTotal() : status;
    }

    @Test
    public void kernelRates() throws Exception {
        Class.forName(MainActivity.class.getName()); // loads libAsusBPM
        assertEquals(72, kernel(i -> finger(Phone.beat(72, i))), 2);
        assertEquals(90, kernel(i -> finger(Phone.beat(90, i))), 2);
        assertEquals(2500, kernel(i -> finger(0)), 0);
        assertEquals(2000, kernel(i -> i < 50 ? finger(Phone.beat(72, i)) : Phone.plain(150, 128)), 0);
    }
}
