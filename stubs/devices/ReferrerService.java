/*
 * Stand-in for the Play Store's install referrer service (a device service that can't be had
 * under Robolectric): installreferrer's own binder stub, answering the referrer, click time and
 * install time it was given. Bind it with Robolectric's bind-service shadow.
 */
package devices;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class ReferrerService extends IGetInstallReferrerService.Stub {
    final String referrer;
    final long clickSeconds;
    final long installSeconds;

    public ReferrerService(String referrer, long clickSeconds, long installSeconds) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installSeconds = installSeconds;
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
        answer.putLong("install_begin_timestamp_seconds", installSeconds);
        return answer;
    }
}
