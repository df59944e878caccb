package com.ti.uia.host.core;

/**
 * The target's clock, as the target reports it.
 */
public class TimeDomain {

    private long clockFrequency = 0;

    public long getClockFrequency() {
        return clockFrequency;
    }

    public void setClockFrequency(long clockFrequency) {
        this.clockFrequency = clockFrequency;
    }
}
