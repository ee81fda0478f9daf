/*
 * Registers a receiver at runtime for one fixed action string and, when it arrives, submits a
 * "retry" ReportTask whose flag depends on a stored counter and on AppStorage.hasXsdaId.
 */
package com.norvato.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 重试广播接收器，收到重试广播后按条件发起提报任务。
 */
public class RetryReceiver extends BroadcastReceiver {

    /** 动态注册广播接收器 */
    public static void register(Context context) {
        // Any exception from registering is swallowed, leaving the caller with no receiver; each
        // call registers a new receiver instance.
        try {
            IntentFilter filter = new IntentFilter("2ef2259a-d002-4a85-b158-e6.3af8855c0f");
            context.registerReceiver(new RetryReceiver(), filter);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // 收到重试广播，按失败计数和存储状态发起提报任务
        if (action.equals("2ef2259a-d002-4a85-b158-e6.3af8855c0f")) {
            long regCount = AppStorage.getLong("xrh_act_alw_fe_reg", 0L);
            // The cast keeps the low 32 bits, so 4294967296L becomes 0 and counts as no failures.
            int failCount = (int) regCount;
            // A positive count submits with true; otherwise a task with false is submitted only
            // when hasXsdaId returns false, and nothing is submitted when it returns true.
            if (failCount > 0) {
                ReportTask.submit("retry", true);
            } else if (!AppStorage.hasXsdaId()) {
                ReportTask.submit("retry", false);
            }
        }
    }
}
