package com.pelratro.noditalo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The screen of the fake incoming call, which MenuActivity opens when its countdown ends.
 */
public class CallingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
    }

    /**
     * The keyguard lock is a static field of MenuActivity, so any CallingActivity re-enables it on
     * destroy; the null check skips this until MenuActivity has set it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Brings back the lock screen that MenuActivity disabled to open this call.
        if (MenuActivity.keyguardLock != null) MenuActivity.keyguardLock.reenableKeyguard();
    }
}
