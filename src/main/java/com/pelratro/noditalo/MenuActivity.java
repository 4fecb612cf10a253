/*
 * Lets the user schedule a call screen to open after a chosen delay of 1, 5, 15, 25, 40 or 60
 * seconds. Each button click first installs an interstitial close listener that carries its own
 * delay. If an ad is loaded, the countdown starts only when the ad closes; otherwise it starts at
 * once. When the countdown ends, callSchudling wakes the device, opens CallingActivity and
 * finishes this screen. The static wake locks are created in onCreate, and the lifecycle methods
 * acquire and release them, so onPause, onResume and onDestroy rely on onCreate having run first.
 */
package com.pelratro.noditalo;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public class MenuActivity extends AppCompatActivity {
    /**
     * All six buttons are disabled together while a countdown is pending and are enabled again in
     * resetTimer.
     */
    Button btnnow,btn5Sec,btn15Sec,btn25Sec,btn40Sec,btn60Sec;
    /**
     * Reassigned whenever a click plays a sound; only btnnow, and btn40Sec when no ad is loaded,
     * play one.
     */
    MediaPlayer mmPlayer;
    CountDownTimer countDownTimer;
    /**
     * Static, so the locks are shared by every instance of this activity; createWakeLocks replaces
     * them on each onCreate.
     */
    private static PowerManager.WakeLock fullWakeLock = null;
    private static PowerManager.WakeLock partialWakeLock = null;
    /** The lock that keeps the lock screen off for the call; CallingActivity re-enables it. */
    static KeyguardManager.KeyguardLock keyguardLock = null;
    private NativeExpressAdView mAdViewNative;
    private AdView mAdViewBanner;
    /**
     * One interstitial is shared by all buttons. Each click replaces its listener, so the delay
     * that runs after the ad closes is the one from the last clicked button.
     */
    private InterstitialAd mInterstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        //Init Admob
        // Ads
        mAdViewBanner = (AdView) findViewById(R.id.adView);
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        mAdViewBanner.loadAd(adRequestBanner);

        mAdViewNative = (NativeExpressAdView) findViewById(R.id.nativeExpressAdView);
        AdRequest adRequestNative = new AdRequest.Builder().build();
        mAdViewNative.loadAd(adRequestNative);

        mInterstitialAd= new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

        mInterstitialAd.loadAd( new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                callSchudling(15);
            }
        });

        this.createWakeLocks();
        // Lets this screen appear over the lock screen, turn the display on and keep it on while
        // visible.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        btnnow = (Button) findViewById(R.id.btnnow);
        btn5Sec = (Button) findViewById(R.id.btn5Sec);
        btn15Sec = (Button) findViewById(R.id.btn15Sec);
        btn25Sec = (Button) findViewById(R.id.btn25Sec);
        btn40Sec = (Button) findViewById(R.id.btn40Sec);
        btn60Sec = (Button) findViewById(R.id.btn60Sec);



        // Delay of 1 second. The click sound plays in both branches; when an ad is shown, the
        // sound plays over it and the countdown waits for onAdClosed.
        btnnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before show() so that closing this ad schedules the 1 second delay rather
                // than a delay left by an earlier click.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        callSchudling(1);
                    }
                });
                // With no loaded ad there is nothing to wait for, so the countdown starts
                // directly.
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                    // MediaPlayer.create returns an already prepared player, so start() can be
                    // called directly.
                    mmPlayer = MediaPlayer.create(MenuActivity.this,R.raw.clik);
                    mmPlayer.start();


                }else {
                    mmPlayer = MediaPlayer.create(MenuActivity.this,R.raw.clik);
                    mmPlayer.start();
                    callSchudling(1);

                }
            }
        });


        btn5Sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        callSchudling(5);
                    }
                });
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();


                }else {

                    callSchudling(5);

                }
            }
        });


        btn15Sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        callSchudling(15);
                    }
                });
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();


                }else {

                    callSchudling(15);

                }
            }
        });

        btn25Sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        callSchudling(25);
                    }
                });
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();

                }else {

                    callSchudling(25);

                }
            }
        });

        btn40Sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        callSchudling(40);
                    }
                });
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();

                }else {
                    // The end_call sound plays only on this branch; with a loaded ad, this button
                    // shows the ad silently.
                    mmPlayer = MediaPlayer.create(MenuActivity.this,R.raw.end_call);
                    mmPlayer.start();
                    callSchudling(40);

                }
            }
        });

        btn60Sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        callSchudling(60);
                    }
                });
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();

                }else {

                    callSchudling(60);

                }
            }
        });

    }

    /**
     * Method to reset the timer
     */
    public void resetTimer() {

        btnnow.setEnabled(true);
        btn5Sec.setEnabled(true);
        btn15Sec.setEnabled(true);
        btn25Sec.setEnabled(true);
        btn40Sec.setEnabled(true);
        btn60Sec.setEnabled(true);
        // Requires callSchudling to have run, since countDownTimer is null until then. The only
        // caller is onFinish, so this cancels a timer that has already finished.
        countDownTimer.cancel();

    }
    /**
     * Disables the buttons, then counts down time seconds plus 100 ms. For example, time 5 gives 5
     * * 1000 + 100 = 5100 ms; time 60 gives 60100 ms, well within int range.
     */
    public void callSchudling(int time){

        // Disabling every button stops a second timer from being started while one is pending;
        // only resetTimer, reached from onFinish, enables them again.
        btnnow.setEnabled(false);
        btn5Sec.setEnabled(false);
        btn15Sec.setEnabled(false);
        btn25Sec.setEnabled(false);
        btn40Sec.setEnabled(false);
        btn60Sec.setEnabled(false);

        // Ticks every 1000 ms, but onTick does nothing, so only onFinish matters.
        countDownTimer = new CountDownTimer(time *1000 + 100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The device is woken and the lock screen dropped before startActivity, so the
                // calling screen opens visible. finish() runs last and closes this menu, so
                // onDestroy releases the locks.
                wakeDevice();
                startActivity(new Intent(MenuActivity.this,CallingActivity.class));
                resetTimer();
                finish();

            }
        }.start();
        // Appears when the countdown starts, which is either right after the click or after the ad
        // closes.
        Toast.makeText(this, "The call is scheduled", Toast.LENGTH_LONG).show();
    }

    protected void createWakeLocks() {
        // Here we create a FULL_WAKE_LOCK and a PARTIAL_WAKE_LOCK

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on. It is only created
        // here and is acquired later in wakeDevice.
        fullWakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Loneworker - FULL WAKE LOCK");

        // Keeps the CPU running without the screen, so a countdown started before the activity was
        // paused can still reach onFinish.
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Acquired with no timeout each time the screen leaves the foreground, which covers the
        // wait while the user is elsewhere or the screen is off.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // We release all the Wake Locks
        if (MenuActivity.fullWakeLock.isHeld()) MenuActivity.fullWakeLock.release();
        // The isHeld checks let resume run safely whether or not pause or wakeDevice acquired a
        // lock; FLAG_KEEP_SCREEN_ON keeps the screen on while this screen is visible.
        if (MenuActivity.partialWakeLock.isHeld()) MenuActivity.partialWakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The activity finishes once the call opens and does not resume, so the locks taken in
        // wakeDevice and in the onPause that finish() brings are released here.
        if (MenuActivity.fullWakeLock.isHeld()) MenuActivity.fullWakeLock.release();
        if (MenuActivity.partialWakeLock.isHeld()) MenuActivity.partialWakeLock.release();
    }


    /**
     * Show the screen and dismiss keyguard.
     */
    public void wakeDevice() {

        // Acquired with no timeout and released in onResume, or in onDestroy once the activity
        // finishes after the call.
        MenuActivity.fullWakeLock.acquire();

        // A new keyguard lock is created on every call and stored in the static field, so the most
        // recent one is the lock that is later re-enabled.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Disables the lock screen so the calling screen opens without the user unlocking first;
        // it is enabled again when the calling screen closes.
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
    }

}
