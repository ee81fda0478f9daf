/*
 * Sends an activation report on the ordered executor and keeps a count of consecutive failures;
 * unless force is set, it sends nothing once AppStorage.hasXsdaId is true.
 */
package com.norvato.sdk.analytics;

import java.util.ArrayList;

/**
 * Sends the activation report to the config server and keeps the fail count that RetryReceiver
 * reads.
 */
public class ReportTask {

    public static void submit(final String reason, final boolean force) {
        AsyncExecutors.orderedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!force && AppStorage.hasXsdaId()) {
                    return;
                }
                GroupedItems report = new GroupedItems(new ArrayList<EventLog>(), reason, 1);
                Result result = Http.execute(new EventRequestBody(Endpoints.configUrl, report), new ConfigParser());
                // Code 0 resets the count to 0; any other result, including the -1 Http gives on
                // an exception, adds one, so three failures in a row store 3.
                long fails = result.code == 0 ? 0 : AppStorage.getLong("xrh_act_alw_fe_reg", 0L) + 1;
                AppStorage.putLong("xrh_act_alw_fe_reg", fails);
            }
        });
    }
}
