/*
 * Checks how the SpeedItem for max_cpu_speed turns requested, stored and read-back values into the
 * CPU cap, on a fresh stub sysfs copy for each test.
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
public class SpeedItemTest {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    SpeedItem cpu = new SpeedItem(RuntimeEnvironment.getApplication(), "max_cpu_speed");

    @Before
    public void setUp() throws Exception {
        sysfs();
    }

    @Test
    public void speedsSnapToAllowedSteps() throws Exception {
        // Each pair is an input and its expected cap. 500000 rises to the lowest step, 1000000,
        // and 1250000 drops to the step below, 1200000. 9000000 is clamped to 1500000, and
        // unparsable or zero input gives the default 1200000.
        String[][] cases = { { "500000", "1000000" }, { "1250000", "1200000" },
            { "9000000", "1500000" }, { "fast", "1200000" }, { "0", "1200000" } };
        for (String[] c : cases) {
            cpu.setSpeedToValue(c[0], false);
            assertEquals(c[0], c[1], read(CAP));
        }
    }

    @Test
    public void storedSpeedIsRewrittenWhenMissingOrNotAllowed() {
        // With nothing stored, the default 1200000 is written back; later 1450000 is not an
        // allowed step and is replaced by 1400000.
        cpu.setSpeedFromSettings();
        assertEquals("1200000", Settings.Global.getString(cr, "max_cpu_speed"));
        Settings.Global.putString(cr, "max_cpu_speed", "1450000");
        cpu.setSpeedFromSettings();
        assertEquals("1400000", Settings.Global.getString(cr, "max_cpu_speed"));
    }

    @Test
    public void currentCpuSpeedFallsBackToMaxFreqWhenUncapped() throws Exception {
        // The cap is left as copied from the stubs, so the speed comes from scaling_max_freq; the
        // expected result keeps only the number, without " kHz" or the newline.
        write(MAX_FREQ, "1300000 kHz\n");
        assertEquals("1300000", cpu.getCurrentSpeed());
    }
}
