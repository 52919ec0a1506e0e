/*
 * List preference backed by one SpeedItem whose key is this preference's own key, so the layout
 * key must be max_cpu_speed or max_gpu_speed. Each setter forwards to the item and then calls
 * showCurrent, which rereads the hardware, so the display shows what the kernel reports rather
 * than what was requested.
 */
package com.android.performance;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SpeedPreference extends ListPreference implements OnPreferenceChangeListener {
    String mKey = null;
    TextView mSpeedText = null;
    SpeedItem mItem = null;

    public SpeedPreference(Context context) {
        super(context);
        init(context);
    }

    public SpeedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // getKey already works here because the superclass constructor has read the attributes;
        // the guard stops a repeat call from replacing the item.
        if (mKey == null) {
            mKey = getKey();
            mItem = new SpeedItem(context, mKey);
            setOnPreferenceChangeListener(this);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        // The text view exists only once the view is built, so showCurrent must check it for null.
        mSpeedText = layout.findViewById(R.id.speedpref_text);
        if (mSpeedText != null)
            mSpeedText.setText(getEntry());
        return layout;
    }

    public void showCurrent() {
        String speed = mItem.getCurrentSpeed();
        // The normalized value matches one of the list's values, which lets getEntry return its
        // label.
        setValue(speed);
        setSummary(isDefault() ? "default" : " ");
        if (mSpeedText != null)
            mSpeedText.setText(getEntry());
    }

    public boolean setSpeedFromSettings() {
        boolean rc = mItem.setSpeedFromSettings();
        showCurrent();
        return rc;
    }

    public boolean setSpeedToDefault() {
        // Null normalizes to the default speed, and false leaves the stored setting unchanged.
        boolean rc = mItem.setSpeedToValue(null, false);
        showCurrent();
        return rc;
    }

    public boolean setCpuSpeedToDisabled() {
        boolean rc = mItem.setCpuSpeedToDisabled();
        showCurrent();
        return rc;
    }

    public boolean isDefault() {
        return mItem.isDefault(getValue());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Stores the choice persistently and accepts the change even when the sysfs write fails.
        mItem.setSpeedToValue(newValue.toString(), true);
        showCurrent();
        return true;
    }
}
