package com.norvato.sdk.analytics;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

/**
 * One-time setup: broadcast receivers, a counter reset when the version changes, the first flush
 * and a delayed usage report.
 */
public class InitTask implements Runnable {
    public final AppEventMonitor monitor;

    public InitTask( AppEventMonitor appEventMonitor) {
        this.monitor = appEventMonitor;
    }

    @Override
    public void run() {
        AppEventMonitor appEventMonitor = this.monitor;
        // One receiver instance serves all three filters.
        AppEventMonitor.EventReceiver receiver = appEventMonitor.new EventReceiver();
        IntentFilter filter = new IntentFilter(LookupStrings.broadcastAction);
        ((Context) ProcessInfo.appContext).registerReceiver(receiver, filter);

        IntentFilter secondFilter = new IntentFilter(LookupStrings.secondBroadcastAction);
        ((Context) ProcessInfo.appContext).registerReceiver(receiver, secondFilter);

        // Only this registration has its failure ignored. A failure in the two above propagates
        // out of run.
        try {
            IntentFilter extraFilter = new IntentFilter(LookupStrings.extraBroadcastAction);
            ((Context) ProcessInfo.appContext).registerReceiver(receiver, extraFilter);
        } catch (Exception e) {//ignore
        }


        int currentVersionCode = AppInfoCache.getVersionCode(ProcessInfo.appContext);
        // Acts only when the version code rises. For example, a stored 0 is below any positive
        // code. A downgrade leaves the stored values alone.
        if (PrefsHelper.getPrefs().getInt("c_v_l_s_k", 0) < currentVersionCode) {
            PrefsHelper.putIntValue("c_v_l_s_k", currentVersionCode);
            SharedPreferences.Editor editor = PrefsHelper.getEditor();
            editor.putLong("t_u_e_i_s_k", 0);
            editor.putInt("_h_f_s_s_k", 0);
            editor.apply();
        }
        this.monitor.core.scheduleFlush("app_init");

        AppEventMonitor reporterMonitor = this.monitor;
        EventDispatcher core = reporterMonitor.core;
        UsageReporter usageReporter = new UsageReporter(reporterMonitor);
        // The usage report runs 300 ms later on the dispatcher's handler.
        core.handler.postDelayed(usageReporter, 300);
        this.monitor.core.scheduleStatsUpdate();
    }
}
