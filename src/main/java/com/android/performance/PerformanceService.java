package com.android.performance;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

public class PerformanceService extends IntentService {
    public PerformanceService() {
        super("PerformanceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on a worker thread, so the sysfs writes do not block the caller.
        String str = Settings.Global.getString(getContentResolver(), "set_soc_speed");
        // If overclock is set, enable it
        if (Boolean.parseBoolean(str)) {
            // Create the objects but don't bother tracking them; each one
            // applies the user's stored setting.
            new SpeedItem(this, "max_cpu_speed").setSpeedFromSettings();
            new SpeedItem(this, "max_gpu_speed").setSpeedFromSettings();
        } else if (str == null || !str.equals(Boolean.toString(false))) {
            // Initialize overclock settings to false
            Settings.Global.putString(getContentResolver(), "set_soc_speed", Boolean.toString(false));
        }

        // A missing setting parses as false, which leaves the dimmer enabled.
        str = Settings.Global.getString(getContentResolver(), "disable_smartdimmer");
        new DimmerItem().setToValue(Boolean.parseBoolean(str));
    }
}
