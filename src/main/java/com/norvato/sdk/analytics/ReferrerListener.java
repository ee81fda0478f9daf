/*
 * Receives the result of an Install Referrer connection and stores the first referrer it gets. The
 * caller must set referrerClient before starting the connection, since the callback uses it for
 * both the query and the disconnect. The referrer string and its click and install-begin times, in
 * seconds, are written only if no referrer was stored before. In that case a counter is bumped and
 * a "referrer" report is submitted.
 */
package com.norvato.sdk.analytics;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class ReferrerListener implements InstallReferrerStateListener {

    public InstallReferrerClient referrerClient;

    @Override
    public void onInstallReferrerSetupFinished(int response) {
        ReferrerDetails details = null;
        if (response == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                details = referrerClient.getInstallReferrer();
            } catch (RemoteException e) {
                // details stays null and nothing is stored.
            }
        }
        // The connection is ended whatever the response, so the service is never left bound.
        referrerClient.endConnection();
        if (details != null) {
            String referrerRaw = details.getInstallReferrer();
            long clickTs = details.getReferrerClickTimestampSeconds();
            long installTs = details.getInstallBeginTimestampSeconds();
            // The presence check makes these values write-once, so later callbacks, in this launch
            // or later ones, do not change them.
            if (!AppStorage.contains("xspk_referrer_api_data")) {
                // The counter starts from 0 when absent.
                long count = AppStorage.getLong("xspk_chl_c_cge_c", 0L);
                AppStorage.putLong("xspk_chl_c_cge_c", count + 1);
                AppStorage.putString("xspk_referrer_api_data", referrerRaw);
                AppStorage.putLong("xspk_referrer_api_click_time", clickTs);
                AppStorage.putLong("xspk_referrer_api_begin_time", installTs);
                ReportTask.submit("referrer", true);
            }
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
