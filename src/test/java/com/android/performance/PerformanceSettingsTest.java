/*
 * Drives the settings activity as a user would, on a fresh stub sysfs copy for each test. open()
 * builds and starts PerformanceSettings, and click() and pick() tap rows and dialog items. The
 * asserts then compare checkbox state and summaries with the Global settings and the sysfs files.
 * Both click helpers idle the main looper afterwards, so work the screen posts has run before any
 * assert.
 */
package com.android.performance;

import static com.android.performance.Start.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PerformanceSettingsTest {
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by open(); pref, click, pick and checked all need open() to have run first.
     */
    PerformanceSettings screen;

    @Before
    public void setUp() throws Exception {
        sysfs();
    }

    void open() {
        screen = Robolectric.buildActivity(PerformanceSettings.class).setup().get();
    }

    Preference pref(String key) {
        return screen.findPreference(key);
    }

    /** Clicks the preference's row in the screen's list. */
    void click(String key) {
        ListView list = screen.getListView();
        // Matches each adapter item by identity against the preference object, so only the row
        // holding that exact preference is clicked; a key with no row clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref(key))
                list.performItemClick(null, i, i);
        // Runs the messages queued on the main looper, such as a dialog being shown, before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a speed row's list dialog and clicks its item. */
    void pick(String key, int item) {
        click(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean checked(String key) {
        return ((TwoStatePreference) pref(key)).isChecked();
    }

    String stored(String key) {
        return Settings.Global.getString(cr, key);
    }

    @Test
    public void openShowsStoredAndHardwareState() throws Exception {
        Settings.Global.putString(cr, "reboot_in_power_menu", "true");
        Settings.Global.putString(cr, "disable_smartdimmer", "true");
        // The CPU row is expected to show the speed read from the cap file, 1.3 GHz, rather than a
        // stored setting, with a single space as its summary.
        write(CAP, "1300000");
        open();
        assertFalse(checked("set_soc_speed"));
        assertEquals("using 3rd-party settings", pref("set_soc_speed").getSummary());
        assertEquals("1.3 GHz", ((SpeedPreference) pref("max_cpu_speed")).getEntry());
        assertEquals(" ", pref("max_cpu_speed").getSummary());
        // No GPU speed is stored, so the row falls back to 1200 and labels it default.
        assertEquals("1200", ((SpeedPreference) pref("max_gpu_speed")).getValue());
        assertEquals("default", pref("max_gpu_speed").getSummary());
        assertTrue(checked("reboot_in_power_menu"));
        assertTrue(checked("disable_smartdimmer"));
        // Opening the screen with disable_smartdimmer stored as true already writes 0 to the
        // dimmer file.
        assertEquals("0", read(DIMMER));
    }

    @Test
    public void overclockAppliesStoredSpeedsAndOffRestoresDefaults() throws Exception {
        Settings.Global.putString(cr, "max_cpu_speed", "1400000");
        Settings.Global.putString(cr, "max_gpu_speed", "1250");
        open();
        assertEquals("using built-in defaults", pref("set_soc_speed").getSummary());

        // Turning overclock on pushes the stored speeds to hardware: 1400000 to both CPU files,
        // 1250 to the GPU level and 1 to the cap state.
        click("set_soc_speed");
        assertEquals("true", stored("set_soc_speed"));
        assertEquals("using the settings below", pref("set_soc_speed").getSummary());
        assertEquals("1400000", read(CAP));
        assertEquals("1400000", read(MAX_FREQ));
        assertEquals("1250", read(LEVEL));
        assertEquals("1", read(STATE));

        // Turning it off writes the defaults (cap 0, max 1200000, level 1200) but leaves the
        // stored speeds unchanged.
        click("set_soc_speed");
        assertEquals("false", stored("set_soc_speed"));
        assertEquals("using built-in defaults", pref("set_soc_speed").getSummary());
        assertEquals("0", read(CAP));
        assertEquals("1200000", read(MAX_FREQ));
        assertEquals("1200", read(LEVEL));
        assertEquals("1400000", stored("max_cpu_speed"));
        assertEquals("1250", stored("max_gpu_speed"));
    }

    @Test
    public void pickingCpuSpeedWritesStoresAndShowsIt() throws Exception {
        open();
        // Picking a speed writes to hardware even though overclock was never turned on in this
        // test.
        pick("max_cpu_speed", 4);
        assertEquals("1400000", read(CAP));
        assertEquals("1400000", read(MAX_FREQ));
        assertEquals("1400000", stored("max_cpu_speed"));
        // The picked label is drawn in the row's own speedpref_text view.
        assertEquals("1.4 GHz", ((TextView) screen.getListView().findViewById(R.id.speedpref_text)).getText());
    }

    @Test
    public void pickingGpuLevelWritesAndStoresIt() throws Exception {
        open();
        pick("max_gpu_speed", 1);
        assertEquals("1250", read(LEVEL));
        // Item 1 is expected to be level 1250; setting a level also writes 1 to the cap state.
        assertEquals("1", read(STATE));
        assertEquals("1250", stored("max_gpu_speed"));
    }

    @Test
    public void rebootToggleIsStored() {
        open();
        click("reboot_in_power_menu");
        assertEquals("true", stored("reboot_in_power_menu"));
        click("reboot_in_power_menu");
        assertEquals("false", stored("reboot_in_power_menu"));
    }

    @Test
    public void dimmerToggleWritesInvertedValue() throws Exception {
        open();
        click("disable_smartdimmer");
        assertEquals("true", stored("disable_smartdimmer"));
        // The checkbox stores the "disable" sense while the file takes the opposite, so checked
        // gives 0 and unchecked gives 1.
        assertEquals("0", read(DIMMER));
        click("disable_smartdimmer");
        assertEquals("false", stored("disable_smartdimmer"));
        assertEquals("1", read(DIMMER));
    }

    @Test
    public void unwritableDimmerLeavesCheckboxButStoresSetting() throws Exception {
        // Replacing the dimmer file with a directory of the same name makes every write to it
        // fail.
        Files.delete(path(DIMMER));
        Files.createDirectory(path(DIMMER));
        open();
        click("disable_smartdimmer");
        assertEquals("true", stored("disable_smartdimmer"));
        // The setting is still saved, but the checkbox is expected to stay unchecked because the
        // hardware write failed.
        assertFalse(checked("disable_smartdimmer"));
    }
}
