/*
 * Starts PerformanceService for any broadcast it receives, without checking the action; the
 * service then reapplies the stored speed and dimmer settings.
 */
package com.android.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PerformanceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PerformanceService.class));
    }
}
