/*
 * Counts started activities and reports a start event through EventTracker in three cases: the
 * first activity start in the process, a GMT+8 day that differs from the stored one, or a return
 * to the foreground more than 30 seconds after the last activity stopped. Resume and pause measure
 * foreground time on the elapsed-realtime clock and send it to the shared EventDispatcher handler
 * as message 5. When the last activity stops, it schedules a stats update and a delayed message 7,
 * which the next start cancels. The static flags and start time are shared by every instance,
 * while the counter and lastStopTime belong to each instance.
 */
package com.norvato.sdk.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities started but not yet stopped; zero means none is visible.
     */
    public final AtomicInteger startedActivityCount = new AtomicInteger(0);
    /**
     * Wall-clock time when the counter last fell to zero; it stays 0 until the first such stop.
     */
    public long lastStopTime;
    public static boolean firstLaunch = true;
    /**
     * Once true, it blocks the "front" report; within this class it is only ever set to true.
     */
    public static boolean sessionReported = false;
    /**
     * Elapsed-realtime value taken at the last resume; 0 means no resume has been recorded.
     */
    public static final AtomicLong foregroundStartTime = new AtomicLong(0);

    public ActivityLifecycleTracker() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The first start after all activities stopped removes the message 7 queued in
        // onActivityStopped, so that message fires only if the app stays in the background for the
        // full 30 seconds.
        if (this.startedActivityCount.get() == 0) {
            AppEventMonitor.Holder.instance.core.handler.removeMessages(7);
        }
        if (firstLaunch) {
            reportActivityEvent(activity.getClass().getCanonicalName(), "init");
            firstLaunch = false;
            sessionReported = true;
        } else {
            if (isCrossDays()) {
                reportActivityEvent(activity.getClass().getCanonicalName(), "across");
                sessionReported = true;
            } else {
                long currentTime;
                // Example: a stop at 1000000 ms and a start at 1031000 ms give a gap of 31000 ms,
                // which is over 30000, so "front" is reported. A negative gap, from a wall clock
                // moved backward, is reported as well.
                if (!sessionReported && ((currentTime = System.currentTimeMillis()) - this.lastStopTime > 30000 || currentTime - this.lastStopTime < 0)) {
                    reportActivityEvent(activity.getClass().getCanonicalName(), "front");
                    sessionReported = true;
                }
            }
        }
        // The increment comes after the checks, so the zero test above sees the count as it was
        // before this start.
        this.startedActivityCount.incrementAndGet();
    }

    // Compares the start of the current day (GMT+8) with the stored day.
    private boolean isCrossDays() {
        Calendar calendar;
        try {
            // If the calendar cannot be built, false is returned, so the start is treated as the
            // same day.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        } catch (Exception e) {
            return false;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() != PrefsHelper.getPrefs().getLong("_h_f_d_s_k", 0);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        if (!TextUtils.isEmpty(ProcessInfo.getProcessName())) {
            // Skipped when the process name is unknown, which matches the check in
            // onActivityPaused.
            foregroundStartTime.set(SystemClock.elapsedRealtime());
        }
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        String processName = ProcessInfo.getProcessName();
        if (!TextUtils.isEmpty(processName)) {
            long startTime = foregroundStartTime.get();
            // If no resume was recorded, timing starts now, so the measured duration is about
            // zero.
            if (startTime == 0) {
                foregroundStartTime.set(startTime = SystemClock.elapsedRealtime());
            }
            long foregroundTime = SystemClock.elapsedRealtime() - startTime;
            // 14400000 ms is four hours; longer spans are not sent, but the reset below still
            // runs.
            if (foregroundTime <= 14400000) {
                EventDispatcher core = AppEventMonitor.Holder.instance.core;

                Message foregroundMsg = core.handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString("n_p_b_k", processName);
                data.putLong("t_u_p_b_k", foregroundTime);
                foregroundMsg.what = 5;
                foregroundMsg.setData(data);
                core.handler.sendMessage(foregroundMsg);
            }
            // The reset makes a later pause without a matching resume measure from zero again.
            foregroundStartTime.set(0);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the stop of the last started activity records lastStopTime, which onActivityStarted
        // compares against.
        if (this.startedActivityCount.decrementAndGet() == 0) {
            AppEventMonitor.Holder.instance.core.scheduleStatsUpdate();

            this.lastStopTime = System.currentTimeMillis();
            EventDispatcher core = AppEventMonitor.Holder.instance.core;
            // Earlier pending copies are removed first, so at most one delayed message 7 is
            // queued.
            core.handler.removeMessages(7);
            Message delayedMsg = core.handler.obtainMessage();
            delayedMsg.what = 7;
            core.handler.sendMessageDelayed(delayedMsg, 30000);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public final void reportActivityEvent(String name, String type) {
        Bundle data = new Bundle();
        data.putString("app_id_s", "");
        data.putString("name_s", name);
        data.putString("from_source_s", type);
        EventTracker.forModule("XSDA").logEvent(84019829, data);
        // Adds one to a persisted counter for each event reported.
        PrefsHelper.putIntValue("_s_f_s_s_k", PrefsHelper.getPrefs().getInt("_s_f_s_s_k", 0) + 1);
    }
}
