/*
 * Switches the smart dimmer by writing a single character to a sysfs enable file, reporting
 * failure as a false result instead of throwing; the service and the settings screen's dimmer
 * toggle both call setToValue.
 */
package com.android.performance;

import android.util.Log;

import java.io.FileOutputStream;

public class DimmerItem {
    DimmerItem() {}

    public boolean setToValue(boolean disable) {
        boolean rc = true;
        try {
            // A true argument means disable, so it writes "0"; false writes "1".
            writeValue(disable ? "0" : "1");
        } catch (Throwable t) {
            Log.e("DimmerItem", "Exception in setToValue", t);
            rc = false;
        }
        return rc;
    }

    private void writeValue(String value) throws Throwable {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(System.getProperty("sysfs.root", "") + "/sys/class/graphics/fb0/device/smartdimmer/enable");
            fos.write(value.getBytes(), 0, value.length());
        } finally {
            if (fos != null)
                fos.close();
        }
    }
}
