/*
 * Runs the boot path on a fresh copy of the stub sysfs tree. Each test stores Global settings and
 * calls boot() to deliver BOOT_COMPLETED and run the service. It then reads back the sysfs files
 * and settings.
 */
package com.android.performance;

import static com.android.performance.Start.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PerformanceServiceTest {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        sysfs();
    }

    @Test
    public void bootAppliesStoredSpeedsAndDimmer() throws Exception {
        Settings.Global.putString(cr, "set_soc_speed", "true");
        Settings.Global.putString(cr, "max_cpu_speed", "1400000");
        Settings.Global.putString(cr, "disable_smartdimmer", "true");
        boot();
        assertEquals("1400000", read(CAP));
        assertEquals("1400000", read(MAX_FREQ));
        // No GPU speed was stored, so boot is expected to apply level 1200 and also save 1200 as
        // the setting.
        assertEquals("1200", read(LEVEL));
        assertEquals("1200", Settings.Global.getString(cr, "max_gpu_speed"));
        // The dimmer file holds the inverse of disable_smartdimmer, so true here gives 0.
        assertEquals("0", read(DIMMER));
    }

    @Test
    public void bootWithOverclockOffAppliesNoSpeedAndResetsSetting() throws Exception {
        Settings.Global.putString(cr, "max_cpu_speed", "1400000");
        boot();
        assertEquals("false", Settings.Global.getString(cr, "set_soc_speed"));
        // Only the exact string "true" counts as on: "yes" is expected to be overwritten with
        // "false", just like a missing value.
        Settings.Global.putString(cr, "set_soc_speed", "yes");
        boot();
        assertEquals("false", Settings.Global.getString(cr, "set_soc_speed"));
        assertEquals("0", read(CAP));
        assertEquals("1", read(DIMMER));
    }
}
