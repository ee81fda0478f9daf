/*
 * Finds and caches the current process's name. It looks first in ActivityManager's running-process
 * list, matching by pid, and then falls back to /proc/self/cmdline. The name is compared with
 * mainProcessName to decide whether this is the main process, and that result is kept once it is
 * known. getAppId returns the version name from AppInfoCache, loading it when empty. appContext
 * must be set before getProcessName or getAppId runs. All state is static and shared without
 * locking.
 */
package com.norvato.sdk.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ProcessInfo {
    public static Application appContext;
    /**
     * 0 means not yet known, 1 main process, 2 another process; only state 0 is recomputed.
     */
    public static int mainProcessState = 0;
    public static String cachedProcessName;
    public static String mainProcessName;

    public ProcessInfo() {
    }

    public static boolean isMainProcess() {
        if (mainProcessState == 0) {
            String processName = getProcessName();
            // An empty name leaves the state at 0, so the next call tries again.
            if (!TextUtils.isEmpty(processName)) {
                if (processName.equals(mainProcessName)) {
                    mainProcessState = 1;
                } else {
                    mainProcessState = 2;
                }
            }
        }
        return 1 == mainProcessState;
    }

    public static String getAppId() {
        String versionName;
        Application application = appContext;
        if (!TextUtils.isEmpty(AppInfoCache.versionName)) {
            versionName = AppInfoCache.versionName;
        } else {
            // The cache is refreshed only when empty; the value read afterwards may still be
            // empty.
            AppInfoCache.refresh(application, null);
            versionName = AppInfoCache.versionName;
        }
        return versionName;
    }

    public static String getProcessName() {
        int length = 0;
        // Only a non-empty name is cached, so failed lookups repeat on later calls.
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            int myPid = Process.myPid();
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ActivityManager.RunningAppProcessInfo process = iterator.next();
                    // The first entry with this pid ends the search. If its name is empty, the
                    // loop breaks and the code falls through to the command-line read.
                    if (myPid == process.pid) {
                        String processName = process.processName;
                        if (!TextUtils.isEmpty(processName)) {
                            cachedProcessName = processName;
                            return processName;
                        }
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }
        // Fall back to the process command line.
        FileInputStream cmdline = null;
        try {
            cmdline = new FileInputStream("/proc/self/cmdline");
            // The command line holds the name followed by a zero byte. Reading stops at the first
            // zero byte, at end of stream (-1) or after 256 bytes, so a longer name is cut off.
            // For example, "app:sync" followed by a zero byte yields 8 bytes.
            int limit = 256;
            byte[] buffer = new byte[limit];
            while (true) {
                int read = cmdline.read();
                if (read <= 0 || length >= limit) {
                    break;
                }
                buffer[length] = (byte) read;
                length++;
            }
            if (length > 0) {
                // Decoded as UTF-8 and cached for later calls.
                cachedProcessName = new String(buffer, 0, length, "UTF-8");
                String str = cachedProcessName;
                try {
                    cmdline.close();
                } catch (Exception e) {
                }
                return str;
            }
            try {
                cmdline.close();
            } catch (Exception e) {
            }
        } catch (IOException e) {
            // An I/O error closes the stream and falls through to return null.
            if (cmdline != null) {
                try {
                    cmdline.close();
                } catch (Exception closeError) {
                }
            }
        } catch (Throwable th) {
            if (cmdline != null) {
                try {
                    cmdline.close();
                } catch (Exception closeError) {
                }
            }
            // Any other throwable is rethrown after the stream is closed.
            throw th;
        }
        // Null when no source produced a name; the callers here test the result with
        // TextUtils.isEmpty.
        return null;
    }
}
