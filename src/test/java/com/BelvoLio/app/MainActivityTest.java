package com.BelvoLio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.BelvoLio.app.printer.PrintJobService;
import com.BelvoLio.app.utils.VisitorCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPageCountsVisitAndStartsPrintService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        VisitorCounter counter = new VisitorCounter(activity);

        WebView webView = (WebView) shadowOf(activity).getContentView();
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("file:///android_asset/index.html", shadowWebView.getLastLoadedUrl());
        assertEquals("Today: 1 | Total: 1 | Online: 1", counter.getStatsString());

        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getLastLoadedUrl().contains("updateVisitorCounter(1, 1, 1)"));

        assertEquals(PrintJobService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        controller.destroy();
        assertEquals(0, counter.getOnlineUsers());
    }
}
