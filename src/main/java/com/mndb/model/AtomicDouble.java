package com.mndb.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double that threads read and write atomically, kept as its bits in an AtomicLong.
 */
public class AtomicDouble {
    private final AtomicLong bits;

    public AtomicDouble(double value) {
        this.bits = new AtomicLong(Double.doubleToLongBits(value));
    }

    public double get() {
        return Double.longBitsToDouble(bits.get());
    }

    public void set(double value) {
        bits.set(Double.doubleToLongBits(value));
    }
}
