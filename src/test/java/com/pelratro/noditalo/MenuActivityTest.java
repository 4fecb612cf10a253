/*
 * Robolectric tests that start the app from the manifest's launcher activity and follow
 * MenuActivity's delay buttons to the CallingActivity screen. Each test calls launch() first,
 * which stores the controller so later steps can pause, stop or destroy that same activity. Time
 * moves only through the main looper's idleFor, so a countdown fires without real waiting. The ad,
 * sound, keyguard and wake-lock checks read state that MenuActivity keeps in its players, locks
 * and static fields.
 */
package com.pelratro.noditalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * The six delay buttons, which are all checked together when a countdown locks or unlocks the
     * menu.
     */
    private static final int[] BUTTONS = {R.id.btnnow, R.id.btn5Sec, R.id.btn15Sec, R.id.btn25Sec, R.id.btn40Sec, R.id.btn60Sec};
    /**
     * Reassigned by every launch(), so a test that launches in a loop always drives the newest
     * activity.
     */
    private ActivityController<? extends Activity> controller;

    /** Starts the launcher activity that the manifest names, as the device's launcher does. */
    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher is resolved through the package manager, so the test follows whatever
        // activity the manifest names.
        String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        // setup() runs create, start and resume, leaving the activity visible and ready for
        // clicks.
        controller = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup();
        return controller.get();
    }

    private static boolean click(Activity activity, int id) {
        // checkedPerformClick throws a RuntimeException when the view is hidden or disabled, which
        // is how a refused click is detected.
        return shadowOf((View) activity.findViewById(id)).checkedPerformClick();
    }

    private static void waitMillis(long millis) {
        // Advances the main looper's clock and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void giveSound(int raw) {
        // Registers a 100 ms clip with no preparation delay under this resource URI, so the shadow
        // player can load and start that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.pelratro.noditalo/" + raw),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static boolean keyguardEnabled() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Reads the keyguard state through a new lock from the service, not the activity's own
        // lock.
        return shadowOf(km.newKeyguardLock("test")).isEnabled();
    }

    private static boolean wakeLockHeld(String name) throws Exception {
        // The wake locks are private static fields, so reflection reads them; get(null) works only
        // because they are static.
        Field field = MenuActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((PowerManager.WakeLock) field.get(null)).isHeld();
    }

    @Test
    public void launcherStartsMenuWithSixButtonsAndBothAds() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof MenuActivity);
        for (int id : BUTTONS) {
            View button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.isEnabled());
        }
        assertTrue(activity.findViewById(R.id.adView).isShown());
        assertTrue(activity.findViewById(R.id.nativeExpressAdView).isShown());
    }

    @Test
    public void delayButtonSchedulesCallThatOpensCallingScreenOnceDelayHasPassed() throws Exception {
        giveSound(R.raw.clik);
        giveSound(R.raw.end_call);
        // Each row holds the button, its delay in seconds and its sound; for example, btnnow
        // counts as 1 second and plays clik, while btn40Sec waits 40 seconds and plays end_call.
        int[][] cases = {{R.id.btnnow, 1, R.raw.clik}, {R.id.btn40Sec, 40, R.raw.end_call}};
        for (int[] c : cases) {
            MenuActivity activity = (MenuActivity) launch();

            assertTrue(click(activity, c[0]));
            for (int id : BUTTONS) {
                assertFalse(activity.findViewById(id).isEnabled());
            }
            assertEquals("The call is scheduled", ShadowToast.getTextOfLatestToast());
            assertEquals(c[2], shadowOf(activity.mmPlayer).getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mmPlayer).getState());

            // For 40 seconds this is 40000 ms; the call is not started yet at that point and only
            // shows up 200 ms later.
            waitMillis(c[1] * 1000);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());

            waitMillis(200);
            assertEquals(CallingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(keyguardEnabled());
            for (int id : BUTTONS) {
                assertTrue(activity.findViewById(id).isEnabled());
            }
            // Opening the call makes the menu finish itself.
            assertTrue(activity.isFinishing());

            // The finished menu does not resume, so its destroy lets go of both wake locks.
            controller.pause().stop().destroy();
            assertFalse(wakeLockHeld("fullWakeLock"));
            assertFalse(wakeLockHeld("partialWakeLock"));
        }
    }

    @Test
    public void secondDelayIsRefusedWhileCountdownRuns() throws Exception {
        Activity activity = launch();

        assertTrue(click(activity, R.id.btn5Sec));
        // The running countdown has disabled every button, so the checked click throws instead of
        // scheduling a second call.
        assertThrows(RuntimeException.class, () -> click(activity, R.id.btn60Sec));

        waitMillis(61000);
        assertEquals(CallingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so null here proves that only one
        // call was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void partialWakeLockIsHeldOnlyWhileInBackground() throws Exception {
        launch();
        // The lock taken here is the last one created while launching.
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();

        controller.pause();
        assertTrue(partial.isHeld());
        controller.resume();
        assertFalse(partial.isHeld());
    }

    @Test
    public void interstitialShowsFirstAndClosingItStartsThatButtonsCountdown() throws Exception {
        giveSound(R.raw.end_call);
        // The next loadAd fills, and show() then closes the ad at once through the listener, which
        // starts the countdown.
        InterstitialAd.fillNextLoad();
        MenuActivity activity = (MenuActivity) launch();

        assertTrue(click(activity, R.id.btn40Sec));
        // The ad path plays no sound, the direct one plays end_call.
        assertNull(activity.mmPlayer);
        assertFalse(activity.findViewById(R.id.btn40Sec).isEnabled());
        waitMillis(40000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitMillis(200);
        assertEquals(CallingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The ad is used up: the next click takes the direct path.
        assertTrue(click(activity, R.id.btn40Sec));
        assertEquals(R.raw.end_call, shadowOf(activity.mmPlayer).getSourceResId());
    }

    @Test
    public void callingScreenShowsIncomingCall() throws Exception {
        Activity activity = launch();
        click(activity, R.id.btn5Sec);
        waitMillis(5200);

        Intent call = shadowOf(activity).getNextStartedActivity();
        ActivityController<CallingActivity> callingController = Robolectric.buildActivity(CallingActivity.class, call).setup();
        // The first child of the content frame is the root of the calling layout.
        TextView text = (TextView) ((ViewGroup) callingController.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.isShown());
        assertEquals("Incoming call", text.getText().toString());

        // Closing the calling screen brings the lock screen back.
        assertFalse(keyguardEnabled());
        // Destroying the calling screen re-enables the keyguard lock that MenuActivity keeps in
        // its static field.
        callingController.pause().stop().destroy();
        assertTrue(keyguardEnabled());
    }
}
