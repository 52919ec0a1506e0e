/*
 * Maps a speed settings key to a pair of sysfs files and reads or writes speed values through
 * them. Every value written is first snapped by normalizeSpeed onto a fixed list of allowed
 * values, so only listed values reach the kernel or the stored setting. Public methods catch any
 * exception, log it and return false, and getCurrentSpeed falls back to the default speed instead.
 * Each file path is prefixed with the sysfs.root system property when it is set.
 */
package com.android.performance;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SpeedItem
{
	private static final String cpuGov = null;
	private static final int[] cpuFreqs = { 1000000, 1100000, 1200000, 1300000, 1400000, 1500000 };
	private static final int[] gpuVolts = { 1200, 1250 };

    private String mDefault;
    private String mKey;
    private int[] mValues;
    private ContentResolver mCR;
    private int mType;  // 1 == CPU, 2 == GPU
    private String mSysPath;
    private String mGovPath;
    private String mGov;

	/**
	 * Only the keys max_cpu_speed and max_gpu_speed configure the item. For CPU, mSysPath holds
	 * the user cap and mGovPath the cpufreq maximum; for GPU, they hold the cap level and the cap
	 * state.
	 */
	SpeedItem(Context context, String key) {
        mKey = key;
        mCR = context.getContentResolver();

        if(mKey.equals("max_cpu_speed")) {
            mType = 1;
            mDefault = "1200000";
            mSysPath = "/sys/module/cpu_tegra/parameters/cpu_user_cap";
            mGovPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
            mGov = cpuGov;
            mValues = cpuFreqs;
        } else if(mKey.equals("max_gpu_speed")) {
            mType = 2;
            mDefault = "1200";
            mSysPath = "/sys/kernel/tegra_cap/core_cap_level";
            mGovPath = "/sys/kernel/tegra_cap/core_cap_state";
            mGov = "1";
            mValues = gpuVolts;
        }
	}

	/**
	 * Compares against the raw default string, so callers should pass an already normalized value
	 * such as getValue from a list preference.
	 */
	public boolean isDefault(String speed) {
        return mDefault.equals(speed);
	}

	public boolean setSpeedFromSettings() {
        boolean rc = true;
        try {
            String raw = Settings.Global.getString(mCR, mKey);
            String speed = normalizeSpeed(raw);
            boolean bUpdate = false;
            // The setting is rewritten only if it was missing or held a value outside the list,
            // for example "1250000", which becomes "1200000".
            if (raw == null || !raw.equals(speed))
                bUpdate = true;
            // The write comes before the store, so if the sysfs write throws, the setting is left
            // untouched.
            writeSpeed(speed);
            if (bUpdate)
                Settings.Global.putString(mCR, mKey, speed);
        } catch (Throwable t) {
            Log.e("SpeedItem", "Exception in setSpeedFromSettings() for" + mKey, t);
            rc = false;
        }

        return rc;
	}

	public boolean setSpeedToValue(String speed, boolean setPersistent) {
        boolean rc = true;
        try {
            String normalSpeed = normalizeSpeed(speed);
            writeSpeed(normalSpeed);
            if(setPersistent) {
                Settings.Global.putString(mCR, mKey, normalSpeed);
            }
        } catch (Throwable t) {
            Log.e("SpeedItem", "Exception in setSpeedToValue for" + mKey, t);
            rc = false;
        }

        return rc;
	}

	public boolean setCpuSpeedToDisabled() {
        boolean rc = true;
        try {
            // A zero cap lifts the user cap; the cpufreq maximum is then set to the default speed.
            writeValue("0", mSysPath);
            String speed = normalizeSpeed(mDefault);
            writeValue(speed, mGovPath);
        } catch (Throwable t) {
            Log.e("SpeedItem", "Exception in setSpeedToDisabled for" + mKey, t);
            rc = false;
        }

        return rc;
	}

    private void writeSpeed(String speed) throws Throwable {
        writeValue(speed, mSysPath);
        // The GPU's second file receives the fixed value in mGov, while the CPU's receives the
        // same speed so the cpufreq maximum matches the cap.
        String gov = (mType == 2 ? mGov : speed);
        writeValue(gov, mGovPath);
    }

    private void writeValue(String value, String path) throws Throwable {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(System.getProperty("sysfs.root", "") + path);
            fos.write(value.getBytes(), 0, value.length());
        } finally {
            if (fos != null)
                fos.close();
        }
    }

	public String getCurrentSpeed() {
        String speed = null;
        try {
            speed = readValue(mSysPath);
            // A CPU cap of "0" means no cap is set, so the effective speed comes from the cpufreq
            // maximum instead.
            if (mType == 1 && (speed == null || speed.equals("0"))) {
                speed = readValue(mGovPath);
            }
        } catch (Throwable t) {
            Log.e("SpeedItem", "Exception in getCurrentSpeed for" + mKey, t);
        }

        // If reading failed, speed is still null here and normalizes to the default.
        return normalizeSpeed(speed);
	}

    private String readValue(String path) throws Throwable {
        FileInputStream fis = null;
        String value = null;

        try {
            fis = new FileInputStream(System.getProperty("sysfs.root", "") + path);
            final int count = 16;
            byte[] buf = new byte[count];
            // On an empty file read returns -1 and the method returns null. Unread buffer bytes
            // stay zero, which trim and the split on NUL remove; for example "1200000 kHz\n"
            // yields "1200000".
            if (fis.read(buf, 0, count) >= 0) {
                String tmp = new String(buf);
                // Trim some whitespace.  Additionally, for formats like 12345
                // kHz, split on the space and take the number.
                value = tmp.trim().split("[ \\n\0]")[0];
            }
        } finally {
            if (fis != null)
                fis.close();
        }

        return value;
    }

	// Normalize a supplied speed string to the below-or-equal value in the
	// internal speeds list.  Unparseable or zero values fall back to the default.
	private String normalizeSpeed(String speed) {
        int s;
        try {
            s = Integer.parseInt(speed);
        } catch (NumberFormatException exc) {
            s = 0;
        }
        // Integer.parseInt(null) also throws NumberFormatException, so a null speed takes the
        // default too.
        if (s == 0)
            s = Integer.parseInt(mDefault);

        // Stops at the first entry above s and steps back one. For CPU, 1250000 passes 1100000 and
        // 1200000 and stops at 1300000, giving 1200000; a value below the first entry ends at
        // index 0, giving the lowest speed.
        int i = 1;
        while (i < mValues.length && s >= mValues[i])
            ++i;
        i--;
        return Integer.toString(mValues[i]);
	}
}
