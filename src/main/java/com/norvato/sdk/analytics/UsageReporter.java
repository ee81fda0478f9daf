/*
 * Reports accumulated usage time as one event, at most once per 5 seconds. Work runs on a
 * background executor. It sums per-process durations stored in preferences under keys built from a
 * stored set of process names, and logs the total with a duration_l parameter when it is positive.
 * A total above four hours calls PrefsHelper.clearStringSetPrefs and resets the total to zero, so
 * nothing is logged.
 */
package com.norvato.sdk.analytics;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 使用时长收集器
 *
 */
public class UsageReporter implements Runnable {

    public UsageReporter(AppEventMonitor monitor) {
    }

    @Override
    public void run() {

        // Exec in Background

        AsyncExecutors.backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                long lastTime = PrefsHelper.getPrefs().getLong("u_a_f_t_s_k", 0);
                long curTime = System.currentTimeMillis();
                // The stored timestamp limits runs. A run goes ahead after 5000 ms or more, or
                // when the clock has moved backwards; last 10,000 and now 13,000 is skipped.
                if (curTime - lastTime >= 5 * 1000 || curTime - lastTime < 0) {

                    //Base time
                    PrefsHelper.putLongValue("u_a_f_t_s_k", System.currentTimeMillis());

                    long logTotalTime = 0;
                    Map<String, Long> logParams =new ConcurrentHashMap<String, Long>();
                    Set<String> defaultProcesses = Collections.synchronizedSet(new HashSet<String>());
                    // An absent set gives the empty default, so nothing is summed and the total
                    // stays 0.
                    Set<String> processes = PrefsHelper.getPrefs().getStringSet("_s_n_p_s_k", defaultProcesses);
                    long time;
                    String processKey;
                    for (String pkg : processes) {
                        processKey = pkg + "_s_c_t_s_k";
                        time = PrefsHelper.getPrefs().getLong(processKey, 0);
                        logParams.put(processKey, time);
                        logTotalTime += time;
                    }
                    // Four hours is 14,400,000 ms.
                    if (logTotalTime > 4 * 60 * 60 * 1000) {
                        PrefsHelper.clearStringSetPrefs();
                        logTotalTime = 0;
                        logParams.clear();
                    }

                    logParams.put("avd", logTotalTime);

                    Iterator<Map.Entry<String, Long>> it = logParams.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Long> entry = it.next();
                        String key = entry.getKey();
                        long value = entry.getValue();

                        // Only the total entry is reported, and a zero total sends no event.
                        if ("avd".equals(key) && value > 0) {
                            final Bundle params=new Bundle();
                            params.putLong("duration_l", value);
                            EventTracker.forModule("XSDA").logEvent(67293045, params);
                        }
                    }
                }
            }
        });
    }
}
