// Stand-in for the IB Java API's com.ib.client.TickType: only the tick types the project reads.
package com.ib.client;

public enum TickType {
    BID, ASK, VOLUME, AUCTION_IMBALANCE
}
