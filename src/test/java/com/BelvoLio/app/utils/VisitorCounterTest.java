package com.BelvoLio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisitorCounterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countsArePushedIntoWebViewAndTextViews() {
        VisitorCounter counter = new VisitorCounter(context);
        counter.userEntered();
        counter.userEntered();
        counter.userExited();

        WebView webView = new WebView(context);
        counter.updateCounterOnWebview(webView);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("updateVisitorCounter(2, 2, 1)"));
        assertTrue(script.contains("todayElem.innerHTML = '2'"));
        assertTrue(script.contains("onlineElem.innerHTML = '1'"));

        TextView today = new TextView(context);
        TextView total = new TextView(context);
        TextView online = new TextView(context);
        counter.updateCounterOnTextView(today, total, online);
        assertEquals("2", today.getText().toString());
        assertEquals("2", total.getText().toString());
        assertEquals("1", online.getText().toString());
    }

    @Test
    public void newDayResetsTodayButKeepsTotal() {
        context.getSharedPreferences("VisitorCounterPrefs", Context.MODE_PRIVATE).edit()
                .putInt("today_visitors", 5)
                .putInt("total_visitors", 9)
                .putString("last_visit_date", "2000-01-01")
                .commit();

        VisitorCounter counter = new VisitorCounter(context);
        assertEquals(0, counter.getTodayCount());
        assertEquals(9, counter.getTotalCount());
        assertFalse(counter.hasVisitedToday());

        counter.userEntered();
        assertEquals(1, counter.getTodayCount());
        assertEquals(10, counter.getTotalCount());
        assertTrue(counter.hasVisitedToday());
    }

    @Test
    public void onlineNeverGoesBelowZero() {
        VisitorCounter counter = new VisitorCounter(context);
        counter.userEntered();
        counter.userExited();
        counter.userExited();
        assertEquals(0, counter.getOnlineUsers());
    }
}
