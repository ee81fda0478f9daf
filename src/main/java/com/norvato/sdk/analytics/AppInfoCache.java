/*
 * Caches the host package's version data and the hashes of its signing certificates and of its
 * installed APK file. refresh copies the version fields on every call. While either hash is still
 * missing and at least 21 minutes have passed since the last attempt, it computes the missing
 * hashes on a new background-priority thread, whose results land in the shared static fields.
 * getVersionCode reads the cached code and calls refresh only when no positive code is cached yet.
 */
package com.norvato.sdk.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class AppInfoCache {
    public static int versionCode = 0;
    public static String versionName = "";
    public static long firstInstallTime = -1;
    public static long lastUpdateTime = -1;
    public static String apkMd5;
    public static String signatureMd5;
    public static String installSource;
    public static long lastRefreshMillis = 0;

    /**
     * Synchronized so concurrent callers cannot both pass the 21-minute check and start two
     * hashing threads. Any exception, such as a missing package, leaves the previous values in
     * place.
     */
    public synchronized static void refresh(Context context, PackageInfo pi) {
        try {
            if (pi == null) {
                // With flags 0 the returned PackageInfo carries no signatures, so only a
                // caller-supplied PackageInfo can supply them to the thread below.
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            versionCode = pi.versionCode;
            versionName = pi.versionName;
            firstInstallTime = pi.firstInstallTime;
            lastUpdateTime = pi.lastUpdateTime;
            // Once both hashes are known, no further hashing is attempted.
            if (apkMd5 != null && signatureMd5 != null) {
                return;
            }
            long now = System.currentTimeMillis();
            // Example: a last attempt at 1,000,000 ms and now 2,260,000 ms differ by 1,260,000 ms,
            // which is 21 minutes, so a new attempt starts. A negative difference, after the wall
            // clock is set back, also allows one.
            if ((now - lastRefreshMillis >= 21 * 60 * 1000) || (now - lastRefreshMillis < 0)) {
                // Stamped before the thread starts, so calls made while hashing is in progress are
                // throttled.
                lastRefreshMillis = System.currentTimeMillis();
                final PackageInfo packageInfo = pi;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND );
                        PackageInfo info = packageInfo;
                        if (info == null) {
                            return;
                        }
                        if (signatureMd5 == null) {
                            Signature[] signatures = info.signatures;
                            if (signatures != null) {
                                signatureMd5 = computeSignatureMd5(signatures);
                            }
                        }
                        if (apkMd5 == null && packageInfo.applicationInfo != null) {
                            File apk = new File(packageInfo.applicationInfo.publicSourceDir);
                            FileInputStream in = null;
                            byte[] digest = null;
                            try {
                                in = new FileInputStream(apk);
                                byte[] buffer = new byte[1024];
                                int n;
                                MessageDigest digester = MessageDigest.getInstance("MD5");
                                // Reads the whole APK in 1 KB chunks until read returns -1,
                                // skipping zero-length reads.
                                do {
                                    n = in.read(buffer);
                                    if (n > 0) {
                                        digester.update(buffer, 0, n);
                                    }
                                } while (n != -1);
                                digest = digester.digest();
                            } catch (Exception e) {
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // digest is still null here if opening or reading the APK failed.
                            apkMd5 = DeviceUtils.toHex(digest);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A cached code of 0 or less counts as unknown and triggers a synchronous refresh. The result
     * can still be 0 if the lookup fails.
     */
    public static int getVersionCode(Context context) {
        int v = versionCode;
        if (v > 0) {
            return v;
        }
        refresh(context, null);
        return versionCode;
    }

    /**
     * Feeds every certificate's bytes, in array order, into one MD5 digest, so a multi-signer app
     * yields a single hash. Returns null if any step throws.
     */
    public static String computeSignatureMd5(Signature[] signatures) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (Signature s : signatures) {
                md.update(s.toByteArray());
            }
            return DeviceUtils.toHex(md.digest());
        } catch (Exception e) {
        }
        return null;
    }
}
