/*
 * Checks Order's static builders without any FIX session by reading fields back through the typed
 * getters of the returned messages, which throw FieldNotFound when a field is absent.
 */
package com.mndb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import quickfix.FieldNotFound;
import quickfix.field.OrdType;
import quickfix.field.Side;
import quickfix.field.TimeInForce;

class OrderTest {

    @Test
    void sideWordsBecomeFixSides() throws FieldNotFound {
        assertEquals(Side.BUY, Order.MktOrder("1", "buy", "ENJ", 1, "NYSP", null).getSide().getValue());
        assertEquals(Side.BUY, Order.MktOrder("1", "buy_to_cover", "ENJ", 1, "NYSP", null).getSide().getValue());
        assertEquals(Side.SELL, Order.MktOrder("1", "sell", "ENJ", 1, "NYSP", null).getSide().getValue());
        assertEquals(Side.SELL_SHORT, Order.MktOrder("1", "sell_short", "ENJ", 1, "NYSP", null).getSide().getValue());
        // The side word is mapped while the message is built, so an unknown word throws before any
        // message is returned.
        assertThrows(IllegalArgumentException.class, () -> Order.MktOrder("1", "hold", "ENJ", 1, "NYSP", null));
    }

    @Test
    void dottedSymbolGoesOutAsSymbolAndSuffix() throws FieldNotFound {
        var preferred = Order.LmtOrder("1", "buy", "C.PRN", 1, 25, "NYSP", null, true);
        assertEquals("C", preferred.getSymbol().getValue());
        assertEquals("PRN", preferred.getSymbolSfx().getValue());
        // "C-N" contains no dot, so the whole string becomes the symbol and no suffix is set.
        assertFalse(Order.MktOrder("1", "buy", "C-N", 1, "NYSP", null).isSetSymbolSfx());
    }

    @Test
    void marketAndLimitOrdersCarryTheirFields() throws FieldNotFound {
        var mkt = Order.MktOrder("8001", "buy", "ENJ", 100L, "NYSP", null);
        assertEquals(OrdType.MARKET, mkt.getOrdType().getValue());
        assertEquals("8001", mkt.getClOrdID().getValue());
        assertEquals(100, mkt.getOrderQty().getValue());
        assertEquals("NYSP", mkt.getExDestination().getValue());
        // A market order with a null account carries no Price, Account or TimeInForce.
        assertFalse(mkt.isSetPrice() || mkt.isSetAccount() || mkt.isSetTimeInForce());
        // This getter throws FieldNotFound when the field is missing, so the call alone proves
        // TransactTime was stamped.
        mkt.getTransactTime();

        var lmt = Order.LmtOrder("8002", "sell", "ENJ", 100, 24.57, "NYSP", "ACC1", true);
        assertEquals(OrdType.LIMIT, lmt.getOrdType().getValue());
        assertEquals(24.57, lmt.getPrice().getValue());
        assertEquals(TimeInForce.DAY, lmt.getTimeInForce().getValue());
        assertEquals("ACC1", lmt.getAccount().getValue());
        // Passing false leaves TimeInForce unset rather than sending some other value.
        assertFalse(Order.LmtOrder("8003", "sell", "ENJ", 100, 24.57, "NYSP", null, false).isSetTimeInForce());
    }
}
