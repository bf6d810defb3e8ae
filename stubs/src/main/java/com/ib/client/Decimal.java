// Stand-in for the IB Java API's com.ib.client.Decimal (no registry reached here serves the IB
// API). Written from the project's calls only: a size carried as a BigDecimal.
package com.ib.client;

import java.math.BigDecimal;

public class Decimal {
    private final BigDecimal value;

    private Decimal(BigDecimal value) {
        this.value = value;
    }

    public static Decimal get(double value) {
        return new Decimal(BigDecimal.valueOf(value));
    }

    public Decimal multiply(Decimal other) {
        return new Decimal(value.multiply(other.value));
    }

    public BigDecimal value() {
        return value;
    }

    public long longValue() {
        return value.longValue();
    }
}
