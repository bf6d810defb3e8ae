// Stand-in for the IB Java API's com.ib.client.Contract: what a market-data request names.
package com.ib.client;

public class Contract {
    public String symbol;
    public String secType;
    public String exchange;
    public String currency;
}
