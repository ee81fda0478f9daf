/*
 * Resolves the advertising id and the limit-ad-tracking flag into static fields that every
 * instance shares. loadAdId first asks an AdIdProvider. If that fails or gives an empty id,
 * bindAdService binds to the Google Play services advertising id service. onServiceConnected then
 * makes two raw binder transactions, one for the id and one for the flag, stores both results and
 * unbinds. Because binding completes later, callers cannot expect the id to be filled as soon as
 * loadAdId returns.
 */
package com.norvato.sdk.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

public class AdIdFetcher implements ServiceConnection {
    /**
     * An empty or null value means unresolved and makes loadAdId try again, while the non-empty
     * "Error" stops further attempts.
     */
    public static String advertisingId;
    public static boolean limitAdTracking = false;
    public final Context context;
    /**
     * Set on connect and cleared on disconnect; volatile so that writes from one thread are seen
     * by others.
     */
    public volatile IBinder service;

    public AdIdFetcher(Context context) {
        this.context = context;
    }

    /**
     * Returns at once when an id is already stored. Otherwise it copies the provider's results and
     * starts binding when the provider fails or yields an empty id.
     */
    public void loadAdId() {
        if (TextUtils.isEmpty(advertisingId)) {
            AdIdProvider provider = new AdIdProvider();
            if (provider.loadAdId(context)) {
                advertisingId = provider.advertisingId;
                limitAdTracking = provider.limitAdTracking;
                if (TextUtils.isEmpty(advertisingId)) {
                    bindAdService();
                }
            } else {
                bindAdService();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder service) {
        this.service = service;

        // Transaction 1 of IAdvertisingIdService returns the advertising id
        String id = null;
        if (this.service != null) {
            Parcel data = null;
            Parcel reply = null;
            try {
                data = Parcel.obtain();
                reply = Parcel.obtain();
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.service.transact(1, data, reply, 0);
                // readException rethrows an exception written by the service, so a service-side
                // error lands in the catch instead of being read as an id.
                reply.readException();
                id = reply.readString();
            } catch (Exception e) {
                id = null;
            } finally {
                try {
                    reply.recycle();
                    data.recycle();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // A failed call stores null here, replacing any earlier id.
        advertisingId = id;

        // Transaction 2 of IAdvertisingIdService returns the limit-ad-tracking flag
        boolean limited = false;
        if (this.service != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                this.service.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply counts as limited.
                limited = reply.readInt() != 0;
            } catch (Exception e) {
                limited = false;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
        limitAdTracking = limited;

        try {
            // Unbinding right after both reads means each binding serves one lookup, and a later
            // fetch must bind again.
            context.getApplicationContext().unbindService(this);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.service = null;
    }

    public final void bindAdService() {
        boolean googlePlayStoreExists;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            PackageInfo info = null;
            try {
                // Without the Play Store package the id ends up empty, so the next loadAdId call
                // tries again.
                info = packageManager.getPackageInfo("com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            } catch (Exception e) {
                // ignore
            }
            googlePlayStoreExists = info != null;
        } else {
            googlePlayStoreExists = false;
        }
        if (googlePlayStoreExists) {
            PackageManager servicesPackageManager = context.getPackageManager();
            boolean servicesEnabled;
            try {
                servicesEnabled = servicesPackageManager.getApplicationInfo("com.google.android.gms", 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                servicesEnabled = false;
            } catch (Exception e) {
                servicesEnabled = false;
            }
            if (servicesEnabled) {
                Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");
                try {
                    // On a normal return advertisingId stays unchanged until onServiceConnected
                    // fills it.
                    context.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
                    return;
                } catch (Exception e) {
                    // ignore exception
                }
                // Reached only when bindService throws.
                advertisingId = "Error";
                return;
            }
        }
        advertisingId = "";
    }
}
