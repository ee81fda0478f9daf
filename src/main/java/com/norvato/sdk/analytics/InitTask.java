/*
 * Performs the setup for AppEventMonitor. It registers one EventReceiver for three broadcast
 * actions from LookupStrings and resets two stored values when the app's version code rises above
 * the stored one. It then asks the dispatcher for an "app_init" flush, posts UsageReporter after
 * 300 ms, and schedules a stats update.
 */
package com.norvato.sdk.analytics;

import android.content.IntentFilter;
import android.content.SharedPreferences;

public class InitTask implements Runnable {
    public final AppEventMonitor monitor;

    public InitTask(AppEventMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        // Inner-class receiver bound to this monitor. The same instance is registered for every
        // filter.
        AppEventMonitor.EventReceiver receiver = monitor.new EventReceiver();
        IntentFilter filter = new IntentFilter(LookupStrings.broadcastAction);
        ProcessInfo.appContext.registerReceiver(receiver, filter);

        IntentFilter secondFilter = new IntentFilter(LookupStrings.secondBroadcastAction);
        ProcessInfo.appContext.registerReceiver(receiver, secondFilter);

        // A failure on the third registration is ignored; the first two are not guarded.
        try {
            IntentFilter extraFilter = new IntentFilter(LookupStrings.extraBroadcastAction);
            ProcessInfo.appContext.registerReceiver(receiver, extraFilter);
        } catch (Exception e) {//ignore
        }


        int currentVersionCode = AppInfoCache.getVersionCode(ProcessInfo.appContext);
        // Example: a stored 0 (never written) against a current 12 triggers the reset. An equal or
        // lower version skips it, so a downgrade keeps the old values.
        if (PrefsHelper.getPrefs().getInt("c_v_l_s_k", 0) < currentVersionCode) {
            PrefsHelper.putIntValue("c_v_l_s_k", currentVersionCode);
            SharedPreferences.Editor editor = PrefsHelper.getEditor();
            editor.putLong("t_u_e_i_s_k", 0);
            editor.putInt("_h_f_s_s_k", 0);
            editor.apply();
        }
        this.monitor.core.scheduleFlush("app_init");

        this.monitor.core.handler.postDelayed(new UsageReporter(this.monitor), 300);
        this.monitor.core.scheduleStatsUpdate();
    }
}
