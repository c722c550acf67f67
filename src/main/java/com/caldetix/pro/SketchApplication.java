package com.caldetix.pro;

import android.app.Application;

/**
 * Starts what the screens rely on but never start themselves: analytics (its pings feed the
 * service gate), the remote config and the control panel's runtime switches.
 */
public class SketchApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AkoV2Analytics.init(this, "player", getString(R.string.app_name));
        AkoV2RemoteConfig.init(this);
        AkoV2RuntimeControl.register(this, "player");
    }
}
