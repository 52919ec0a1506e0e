/*
 * Settings screen that binds switch preferences to global settings keys and drives the CPU and GPU
 * speed preferences. onCreate must look up cpuPref and gpuPref before building the overclock
 * preference, because that preference's summary and change handler call into both. Each switch
 * reads its stored state when it is built and writes it back only on a real change. onStart
 * reapplies stored speeds when overclock is on, or otherwise just shows what the hardware reports,
 * then refreshes the overclock summary.
 */
package com.android.performance;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.provider.Settings;

public class PerformanceSettings extends PreferenceActivity {
    private OverclockPref ocPref = null;
    private SpeedPreference cpuPref = null;
    private SpeedPreference gpuPref = null;
    private OnOffPref rebootPref = null;
    private DimmerPref dimmerPref = null;

    /**
     * Links one switch preference to the global setting with the same key; a missing setting
     * parses as false.
     */
    protected class OnOffPref implements Preference.OnPreferenceChangeListener {
        String mKey;
        TwoStatePreference mPref;
        boolean mState;

        OnOffPref(String key) {
            mKey = key;
            mPref = (TwoStatePreference) findPreference(mKey);
            mPref.setOnPreferenceChangeListener(this);
            mState = Boolean.parseBoolean(
                Settings.Global.getString(mPref.getContext().getContentResolver(), mKey));
            mPref.setChecked(mState);
        }

        public boolean isEnabled() {
            return mState;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Writing only when the state differs avoids a needless settings update when the same
            // value is re-selected.
            boolean newState = (Boolean)newValue;

            if (newState != mState) {
                mState = newState;
                Settings.Global.putString(preference.getContext().getContentResolver(),
                    mKey, Boolean.toString(mState));
            }

            // Returning true lets the framework update the switch's checked state.
            return true;
        }
    }

    protected class OverclockPref extends OnOffPref {
        OverclockPref(String key) {
            super(key);
        }

        /**
         * When overclock is off but either speed differs from its default, something other than
         * this screen has changed the caps, hence the third-party summary.
         */
        public void showCurrent() {
            if (mState) {
                mPref.setSummary("using the settings below");
            } else if (cpuPref.isDefault() && gpuPref.isDefault()) {
                mPref.setSummary("using built-in defaults");
            } else {
                mPref.setSummary("using 3rd-party settings");
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The base call has already updated mState, so the branch below sees the new switch
            // position.
            super.onPreferenceChange(preference, newValue);

            if (mState) {
                cpuPref.setSpeedFromSettings();
                gpuPref.setSpeedFromSettings();
            } else {
                // Only the CPU has a disabled state; the GPU is simply put back to its default
                // speed.
                cpuPref.setCpuSpeedToDisabled();
                gpuPref.setSpeedToDefault();
            }

            showCurrent();
            return true;
        }
    }

    protected class DimmerPref extends OnOffPref {
        DimmerItem mItem = null;

        DimmerPref(String key) {
            super(key);

            mItem = new DimmerItem();
            // Applies the stored dimmer state to the hardware each time the screen is built, not
            // only on change.
            mItem.setToValue(mState);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean rc = super.onPreferenceChange(preference, newValue);
            // Returns false when the sysfs write fails, even though the base call has already
            // saved the new state.
            return mItem.setToValue(mState) && rc;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.performance_settings);

        cpuPref = (SpeedPreference) findPreference("max_cpu_speed");
        gpuPref = (SpeedPreference) findPreference("max_gpu_speed");
        ocPref = new OverclockPref("set_soc_speed");
        rebootPref = new OnOffPref("reboot_in_power_menu");
        dimmerPref = new DimmerPref("disable_smartdimmer");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reapplying also refreshes each speed's display, since
        // SpeedPreference.setSpeedFromSettings ends with showCurrent.
        if (ocPref.isEnabled()) {
            cpuPref.setSpeedFromSettings();
            gpuPref.setSpeedFromSettings();
        } else {
            cpuPref.showCurrent();
            gpuPref.showCurrent();
        }
        ocPref.showCurrent();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }
}
