/*
 * Stand-in for Google Play services, which needs the Play services app on a phone and is not
 * on this machine. Only the members that LocationHelper calls, working over the platform
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    private final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Only the interval reaches LocationManager, which always uses GPS here; the priority and the
     * fused provider's tuning (accuracy wait, fastest rate, batching) have no counterpart there.
     */
    public static final class Builder {

        private final long intervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
