package com.norvato.sdk.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Caches the SIM and network operator codes from TelephonyManager in static fields. Each getter
 * returns its cached value if non-empty; otherwise it reads both codes at once, so one lookup
 * fills both caches. An empty result is not cached and is queried again on the next call, and
 * exceptions leave the previous values.
 */
public class OperatorInfo {
    public static String simOperator = "";
    public static String networkOperator = "";

    public static String getNetworkOperator(Context context) {
        if (!TextUtils.isEmpty(networkOperator)) {
            return networkOperator;
        }
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            simOperator = tm.getSimOperator() ;
            networkOperator = tm.getNetworkOperator();
        } catch (Exception e) {
        }
        return networkOperator;
    }

    public static String getSimOperator(Context context) {
        if (!TextUtils.isEmpty(simOperator)) {
            return simOperator;
        }
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            simOperator = tm.getSimOperator() ;
            networkOperator = tm.getNetworkOperator();
        } catch (Exception e) {
        }
        return simOperator;
    }
}
