package com.norvato.sdk;

import static org.junit.Assert.assertEquals;

import analyticsserver.AnalyticsServer;

import com.norvato.sdk.analytics.AppStorage;
import com.norvato.sdk.analytics.Endpoints;
import com.norvato.sdk.analytics.ReportTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void startReportStoresAnswerAndMainPageBringsRetry() throws Exception {
        AnalyticsServer server = Sdk.start("200001");
        // The wait needs both the stored id and a count of 0, so the asserts below only run once
        // the start report has been fully handled.
        Wait.until(() -> AppStorage.hasXsdaId() && AppStorage.getLong("xrh_act_alw_fe_reg", -1) == 0);
        assertEquals("start", server.reports.get(0).reason);
        assertEquals(server.reports.get(0).xsdaId, AppStorage.getString("xsda_id", ""));
        assertEquals(server.lastToken, AppStorage.getString("xsda_tk", ""));
        assertEquals(server.lastServerTime, AppStorage.getLong("xrh_act_ser_time", 0));
        assertEquals("200001", AppStorage.getString("xsda_ch", ""));
        assertEquals(0, AppStorage.getLong("xrh_act_alw_fe_reg", -1));

        // a failed report raises the fail count
        String configUrl = Endpoints.configUrl;
        Endpoints.configUrl = "http://127.0.0.1:1/config";
        ReportTask.submit("retry", true);
        Wait.until(() -> AppStorage.getLong("xrh_act_alw_fe_reg", 0) == 1);

        // the main page brings a forced "retry" report, which succeeds and clears the count
        Endpoints.configUrl = configUrl;
        XsdaSDK.mainPageShow();
        // Waiting on the report count as well as the cleared fail count makes sure the retry went
        // through the restored endpoint.
        Wait.until(() -> server.reports.size() == 2 && AppStorage.getLong("xrh_act_alw_fe_reg", -1) == 0);
        assertEquals("retry", server.reports.get(1).reason);
        assertEquals(server.reports.get(0).xsdaId, server.reports.get(1).xsdaId);
        server.stop();
    }
}
