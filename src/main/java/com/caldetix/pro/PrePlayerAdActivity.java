/*
 * Acts as a black gate screen before PlayActivity. It asks PlayerAdManager for an interstitial,
 * and when the ad callback arrives it records the outcome and forwards the launching intent's
 * extras to PlayActivity, marking the gate as already passed. The completed flag makes that
 * forward happen at most once. Back press and destruction set the flag and cancel the pending ad,
 * so a late callback does nothing.
 */
package com.caldetix.pro;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class PrePlayerAdActivity extends AppCompatActivity {
    public static final String EXTRA_GATE_DONE = "ako_preplayer_ad_gate_done";
    private boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout gate = new FrameLayout(this);
        gate.setBackgroundColor(Color.BLACK);
        setContentView(gate);
        // Only whether the ad was shown is passed on; adUnavailable is ignored.
        PlayerAdManager.showInterstitial(this, "preplayer_entry", (shown, adUnavailable) -> finishGate(shown));
    }

    private void finishGate(boolean impressed) {
        if (completed || isFinishing() || isDestroyed()) return;
        completed = true;
        // Shown stores 1 and anything else, including no ad available, stores -1.
        getSharedPreferences("ads", MODE_PRIVATE).edit().putInt("status", impressed ? 1 : -1).apply();
        Intent play = new Intent(this, PlayActivity.class);
        PlayerRouteUtils.copyAll(getIntent(), play);
        play.putExtra(EXTRA_GATE_DONE, true);
        play.putExtra("skip_entry_interstitial", true);
        startActivity(play);
        finish();
        // Zero animations make the hand-off to the player look immediate.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlayerAdManager.onHostConfigurationChanged(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an interstitial is on screen.
        if (PlayerAdManager.isInterstitialShowing(this)) return;
        completed = true;
        PlayerAdManager.cancelPending(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        completed = true;
        PlayerAdManager.cancelPending(this);
        super.onDestroy();
    }
}
