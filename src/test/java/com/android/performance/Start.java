/*
 * Holds the host steps shared by the tests and a start() entry that runs the app once from end to
 * end. sysfs() must run before path, read or write, because they build every path from the
 * sysfs.root property it sets. boot() then sends the boot broadcast and runs the service it
 * starts. start() opens the settings activity and prints each preference row and each sysfs file.
 */
package com.android.performance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as Android would: the boot broadcast, then the launcher's
 * screen. Not a test; the README's start command runs it. The tests use its host steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * These are absolute device paths; they are appended to sysfs.root rather than opened
     * directly.
     */
    static final String CAP = "/sys/module/cpu_tegra/parameters/cpu_user_cap";
    static final String MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
    static final String LEVEL = "/sys/kernel/tegra_cap/core_cap_level";
    static final String STATE = "/sys/kernel/tegra_cap/core_cap_state";
    static final String DIMMER = "/sys/class/graphics/fb0/device/smartdimmer/enable";
    /**
     * Every file that sysfs() copies; start() prints them in this order.
     */
    static final String[] FILES = { CAP, MAX_FREQ, LEVEL, STATE, DIMMER };

    /** Copies stubs/sysfs to target/sysfs and points sysfs.root at the copy. */
    static void sysfs() throws IOException {
        Path root = Paths.get("target/sysfs").toAbsolutePath();
        for (String file : FILES) {
            // The paths are joined as strings because each file begins with /, and resolving an
            // absolute path against root would drop root.
            Path to = Paths.get(root + file);
            Files.createDirectories(to.getParent());
            // Replaces any copy left by an earlier test, so each test begins from the stub
            // contents.
            Files.copy(Paths.get("stubs/sysfs" + file), to, StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("sysfs.root", root.toString());
    }

    static Path path(String file) {
        // If sysfs() has not run, the property is null and the path begins with the text "null".
        return Paths.get(System.getProperty("sysfs.root") + file);
    }

    static String read(String file) throws IOException {
        // The content is trimmed so a trailing newline or spaces in the file do not affect
        // comparisons.
        return new String(Files.readAllBytes(path(file))).trim();
    }

    static void write(String file, String value) throws IOException {
        // Replaces the whole file content, and no newline is added.
        Files.write(path(file), value.getBytes());
    }

    /** Delivers BOOT_COMPLETED to the manifest's receivers and runs the service it starts. */
    static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to its receivers, which is what queues the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously on the test thread, so its writes are
        // done by the time boot returns.
        Robolectric.buildIntentService(PerformanceService.class, started).create().handleIntent();
    }

    @Test
    public void start() throws IOException {
        sysfs();
        boot();
        PerformanceSettings settings =
            Robolectric.buildActivity(PerformanceSettings.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            // Rows that are not two-state toggles are read as ListPreference, showing both the
            // stored value and its display label.
            String state = pref instanceof TwoStatePreference
                ? "checked=" + ((TwoStatePreference) pref).isChecked()
                : "value=" + ((ListPreference) pref).getValue()
                    + " shown=" + ((ListPreference) pref).getEntry();
            System.out.println(pref.getKey() + " | " + pref.getTitle() + " | "
                + pref.getSummary() + " | " + state + " | stored=" + Settings.Global.getString(
                    settings.getContentResolver(), pref.getKey()));
        }
        for (String file : FILES)
            System.out.println(file + " = " + read(file));
    }
}
