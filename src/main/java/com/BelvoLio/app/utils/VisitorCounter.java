/*
 * Keeps per-device visit counts for today and for all time, plus a locally tracked online figure,
 * in a private SharedPreferences file, and pushes them to a listener, to native TextViews or to a
 * page loaded in a WebView. Every read goes straight back to the preferences, so the stored values
 * are the only counter state. Callers call userEntered and userExited around a session, which
 * raise the today and total counts and move the online figure up and down. The daily figure rolls
 * over by comparing today's yyyy-MM-dd string with the stored last date.
 */
package com.BelvoLio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VisitorCounter {
    
    /**
     * All four values live in this one file, and resetAllCounters and saveCounters rewrite them
     * together, so a new value kept here would need adding to both.
     */
    private static final String PREF_NAME = "VisitorCounterPrefs";
    private static final String KEY_TODAY_VISITORS = "today_visitors";
    private static final String KEY_TOTAL_VISITORS = "total_visitors";
    private static final String KEY_LAST_VISIT_DATE = "last_visit_date";
    private static final String KEY_ONLINE_USERS = "online_users";
    
    private Context context;
    private SharedPreferences preferences;
    private SimpleDateFormat dateFormat;
    
    public interface OnCounterChangedListener {
        void onTodayChanged(int count);
        void onTotalChanged(int count);
        void onOnlineChanged(int count);
    }
    
    private OnCounterChangedListener listener;
    
    public VisitorCounter(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // SimpleDateFormat uses the device's default time zone, so the daily rollover happens at
        // local midnight.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // This runs here and again before each count or save, so a counter kept alive past
        // midnight starts the new day from zero.
        checkAndResetDailyCounter();
    }
    
    /**
     * Cek dan reset visitor harian jika tanggal berubah
     */
    private void checkAndResetDailyCounter() {
        String today = dateFormat.format(new Date());
        String lastDate = preferences.getString(KEY_LAST_VISIT_DATE, "");
        
        // Any stored date other than today's, including none at all, triggers the reset.
        if (!today.equals(lastDate)) {
            // Reset counter harian, tapi total tetap
            preferences.edit()
                .putInt(KEY_TODAY_VISITORS, 0)
                .putString(KEY_LAST_VISIT_DATE, today)
                .apply();
        }
    }
    
    /**
     * Tambah visitor hari ini
     */
    public void incrementTodayCount() {
        // Example: stored today 3, total 10 and yesterday's date; the reset zeroes today first, so
        // this stores today 1 and total 11.
        checkAndResetDailyCounter();
        int todayCount = getTodayCount() + 1;
        int totalCount = getTotalCount() + 1;
        
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the getters see the new counts immediately.
        preferences.edit()
            .putInt(KEY_TODAY_VISITORS, todayCount)
            .putInt(KEY_TOTAL_VISITORS, totalCount)
            .putString(KEY_LAST_VISIT_DATE, dateFormat.format(new Date()))
            .apply();
            
        // Notify listener
        if (listener != null) {
            // The listener runs synchronously on the caller's thread, with today reported before
            // total.
            listener.onTodayChanged(todayCount);
            listener.onTotalChanged(totalCount);
        }
    }
    
    /**
     * Get today visitor count
     */
    public int getTodayCount() {
        return preferences.getInt(KEY_TODAY_VISITORS, 0);
    }
    
    /**
     * Get total visitor count
     */
    public int getTotalCount() {
        return preferences.getInt(KEY_TOTAL_VISITORS, 0);
    }
    
    /**
     * Set online users count
     */
    public void setOnlineUsers(int count) {
        // No range check happens here; incrementOnline and decrementOnline both route through
        // this, so each step also notifies the listener.
        preferences.edit().putInt(KEY_ONLINE_USERS, count).apply();
        if (listener != null) {
            listener.onOnlineChanged(count);
        }
    }
    
    /**
     * Get online users count
     */
    public int getOnlineUsers() {
        return preferences.getInt(KEY_ONLINE_USERS, 0);
    }
    
    /**
     * Increment online users
     */
    public void incrementOnline() {
        int current = getOnlineUsers();
        setOnlineUsers(current + 1);
    }
    
    /**
     * Decrement online users
     */
    public void decrementOnline() {
        int current = getOnlineUsers();
        // The floor keeps the figure non-negative: an exit at 0 stores 0 again rather than -1.
        setOnlineUsers(Math.max(0, current - 1));
    }
    
    /**
     * Reset semua counter
     */
    public void resetAllCounters() {
        // Clearing the date makes hasVisitedToday false and getMinutesSinceLastVisit return -1
        // until a date is stored again.
        preferences.edit()
            .putInt(KEY_TODAY_VISITORS, 0)
            .putInt(KEY_TOTAL_VISITORS, 0)
            .putInt(KEY_ONLINE_USERS, 0)
            .putString(KEY_LAST_VISIT_DATE, "")
            .apply();
            
        if (listener != null) {
            listener.onTodayChanged(0);
            listener.onTotalChanged(0);
            listener.onOnlineChanged(0);
        }
    }
    
    /**
     * Update counter display untuk WebView (kirim data ke JavaScript)
     */
    public void updateCounterOnWebview(WebView webView) {
        // The script calls a page-defined updateVisitorCounter(today, total, online) if one
        // exists, then also fills any elements with the ids visitor-today, visitor-total and
        // visitor-online.
        String javascript = "javascript:(function() { " +
            "  if(typeof updateVisitorCounter === 'function') { " +
            "      updateVisitorCounter(" + getTodayCount() + ", " + 
            getTotalCount() + ", " + getOnlineUsers() + "); " +
            "  } " +
            "  /* Atau jika pakai element HTML biasa */ " +
            "  var todayElem = document.getElementById('visitor-today'); " +
            "  if(todayElem) todayElem.innerHTML = '" + getTodayCount() + "'; " +
            "  var totalElem = document.getElementById('visitor-total'); " +
            "  if(totalElem) totalElem.innerHTML = '" + getTotalCount() + "'; " +
            "  var onlineElem = document.getElementById('visitor-online'); " +
            "  if(onlineElem) onlineElem.innerHTML = '" + getOnlineUsers() + "';" +
            "})()";
            
        // A javascript: URL runs the script in the page currently loaded, and WebView calls are
        // expected on the UI thread.
        webView.loadUrl(javascript);
    }
    
    /**
     * Update counter untuk TextView native
     */
    public void updateCounterOnTextView(TextView todayText, TextView totalText, TextView onlineText) {
        // Null views are skipped, so a caller can update only the fields it shows.
        if (todayText != null) todayText.setText(String.valueOf(getTodayCount()));
        if (totalText != null) totalText.setText(String.valueOf(getTotalCount()));
        if (onlineText != null) onlineText.setText(String.valueOf(getOnlineUsers()));
    }
    
    /**
     * Get statistics string
     */
    public String getStatsString() {
        // Using the default locale means the digits follow the device's number formatting.
        return String.format(Locale.getDefault(),
            "Today: %d | Total: %d | Online: %d",
            getTodayCount(), getTotalCount(), getOnlineUsers());
    }
    
    /**
     * Called when user enters app
     */
    public void userEntered() {
        // Today and total rise before online, so the listener hears today, total, then online.
        incrementTodayCount();
        incrementOnline();
    }
    
    /**
     * Called when user exits app
     */
    public void userExited() {
        decrementOnline();
    }
    
    /**
     * Set listener for counter changes
     */
    public void setOnCounterChangedListener(OnCounterChangedListener listener) {
        // Setting a listener replays the current values at once, and passing null stops
        // notifications.
        this.listener = listener;
        
        // Trigger initial callback
        if (listener != null) {
            listener.onTodayChanged(getTodayCount());
            listener.onTotalChanged(getTotalCount());
            listener.onOnlineChanged(getOnlineUsers());
        }
    }
    
    /**
     * Get time elapsed since last visit
     */
    public long getMinutesSinceLastVisit() {
        String lastDate = preferences.getString(KEY_LAST_VISIT_DATE, "");
        if (lastDate.isEmpty()) return -1;
        
        try {
            // Only the date is stored, so parsing gives midnight of that day: at 14:30 on the same
            // date this returns 870, not the minutes since the visit.
            Date last = dateFormat.parse(lastDate);
            Date now = new Date();
            long diff = now.getTime() - last.getTime();
            return TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Check if user has visited today
     */
    public boolean hasVisitedToday() {
        String today = dateFormat.format(new Date());
        String lastDate = preferences.getString(KEY_LAST_VISIT_DATE, "");
        // After a daily reset the date is already today while the count is 0, so this stays false
        // until incrementTodayCount runs.
        return today.equals(lastDate) && getTodayCount() > 0;
    }
    
    /**
     * Save counter data to preferences
     */
    public boolean saveCounters() {
        try {
            // The daily reset runs first, so stamping today's date never carries yesterday's count.
            checkAndResetDailyCounter();
            // This writes back the values already stored with a fresh date, and returns false only
            // when an exception is thrown.
            preferences.edit()
                .putInt(KEY_TODAY_VISITORS, getTodayCount())
                .putInt(KEY_TOTAL_VISITORS, getTotalCount())
                .putInt(KEY_ONLINE_USERS, getOnlineUsers())
                .putString(KEY_LAST_VISIT_DATE, dateFormat.format(new Date()))
                .apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
}
