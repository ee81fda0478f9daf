/*
 * Reads the advertising identifier and the limit-tracking flag through reflection, so this class
 * needs no compile-time dependency on the Google Play services ads classes. A lookup that fails
 * leaves an empty id and returns false.
 */
package com.norvato.sdk.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class AdIdProvider
{
    public boolean limitAdTracking;
    public String advertisingId;

    public AdIdProvider()
    {
        advertisingId = null;

        limitAdTracking = false;
    }


    public boolean loadAdId(Context context)
    {
        boolean result = true;
        // Only an empty or null id starts a lookup, so after a success later calls return true
        // without work. A failure stores an empty string, which TextUtils.isEmpty still treats as
        // empty, so the next call tries again.
        if (TextUtils.isEmpty(advertisingId))
        {
            try
            {
                Class<?> clz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

                Method getAdvertisingIdInfoMethod = clz.getMethod("getAdvertisingIdInfo", Context.class);

                // getAdvertisingIdInfo is a static method, hence the null receiver.
                Object adInfo = getAdvertisingIdInfoMethod.invoke(null, context);
                Class<?> infoCls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method idMethod = infoCls.getMethod("getId");
                Method limitAdTrackingMethod = infoCls.getMethod("isLimitAdTrackingEnabled");

                advertisingId = (String)idMethod.invoke(adInfo);
                limitAdTracking = (Boolean)limitAdTrackingMethod.invoke(adInfo);


            }
            catch (Exception e)
            {
                advertisingId = "";
                result = false;
            }

        }
        return result;
    }
}
