package com.mndb.model;

/**
 * Best ask and bid of a symbol.
 */
public class Quote {
    public String symbol;
    public double ask;
    public double bid;
}
