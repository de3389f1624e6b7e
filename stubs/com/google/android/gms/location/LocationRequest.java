// Stand-in for Play services' LocationRequest (no Play services here): it only keeps the values set.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 1;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;
    private long interval;
    private long fastestInterval;
    private int priority;

    /**
     * Interval and priority start at 0 here, not at Play services' defaults of one hour and
     * balanced power.
     */
    public static LocationRequest create() { return new LocationRequest(); }

    public long getInterval() { return interval; }
    public LocationRequest setInterval(long interval) { this.interval = interval; return this; }
    public long getFastestInterval() { return fastestInterval; }
    public LocationRequest setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; return this; }
    public int getPriority() { return priority; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
