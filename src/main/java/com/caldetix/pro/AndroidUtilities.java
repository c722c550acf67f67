/*
 * Small main-thread and display helpers. runOnUIThread always posts to the main looper, so the
 * runnable runs later even when it is called from the main thread.
 */
package com.caldetix.pro;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtilities {
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        UI_HANDLER.post(runnable);
    }

    public static int dp(float value) {
        // Rounds up, so 10 at density 2.625 (26.25) gives 27 pixels, and any small positive value
        // gives at least 1.
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
