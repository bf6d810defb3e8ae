/*
 * Turns a posted order into one FIX 4.4 message per action, while the static MktOrder, LmtOrder
 * and Cancel let other code build the same messages from bare values. Market and limit orders both
 * go through newOrder, which sets the fields they share; limits then add a price and, optionally,
 * TimeInForce. The helpers side and instrument map the side word and split the symbol for new
 * orders and for replace requests. Cancel sets no side, symbol or size, so a cancel-pending body
 * needs only id and origId. TransactTime is stamped with the clock when the message is built.
 */
package com.mndb.model;

import quickfix.Message;
import quickfix.field.Account;
import quickfix.field.ClOrdID;
import quickfix.field.ExDestination;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.SymbolSfx;
import quickfix.field.TimeInForce;
import quickfix.field.TransactTime;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;
import rsp.FixApiConnector;

/**
 * An order as the JSON body of POST /order (action single, single-lmt, single-mdf or
 * cancel-pending), and the builder of every FIX message the program sends. Sides are buy, sell,
 * sell_short and buy_to_cover. A symbol with a dot (C.PRN) goes out as Symbol C and SymbolSfx PRN.
 */
public record Order(String action, String id, String origId, String side, String symbol, long size, double price,
                    String ex) {

    /**
     * Lets callers dispatch on the action word through a getter next to the record's own accessor.
     */
    public String getAction() {
        return action;
    }

    public FixApiConnector.NewOrderSingleExtend toMktOrder() {
        // Sends no price, so a market body's price is ignored, and passes a null account, so no
        // Account tag goes out.
        return MktOrder(id, side, symbol, size, ex, null);
    }

    public FixApiConnector.NewOrderSingleExtend toLmtOrder() {
        // Built from a posted body, a limit is always DAY and carries no Account.
        return LmtOrder(id, side, symbol, size, price, ex, null, true);
    }

    public OrderCancelReplaceRequest toMdfOrder() {
        // Replaces the order named by origId with a new ClOrdID id, always as a limit carrying
        // this body's size, price and destination. Side and TransactTime go into the constructor;
        // the symbol goes in afterwards.
        var mdf = new OrderCancelReplaceRequest(new OrigClOrdID(origId), new ClOrdID(id), side(side),
                new TransactTime(), new OrdType(OrdType.LIMIT));
        instrument(mdf, symbol);
        mdf.set(new OrderQty(size));
        mdf.set(new Price(price));
        mdf.set(new ExDestination(ex));
        return mdf;
    }

    public OrderCancelRequest toCancelPendingOrder() {
        return Cancel(origId, id);
    }

    /**
     * @param account the FIX Account, left out when null
     */
    public static FixApiConnector.NewOrderSingleExtend MktOrder(String clOrdId, String side, String symbol, long size,
                                                                String ex, String account) {
        // Shares all field setting with LmtOrder through newOrder; only OrdType MARKET differs.
        return newOrder(clOrdId, side, symbol, size, ex, account, OrdType.MARKET);
    }

    /**
     * @param timeInForceDay TimeInForce DAY when true
     */
    public static FixApiConnector.NewOrderSingleExtend LmtOrder(String clOrdId, String side, String symbol, long size,
                                                                double price, String ex, String account, boolean timeInForceDay) {
        // Price is set after newOrder. When timeInForceDay is false, no TimeInForce tag is sent at
        // all, instead of some other value being sent.
        var order = newOrder(clOrdId, side, symbol, size, ex, account, OrdType.LIMIT);
        order.set(new Price(price));
        if (timeInForceDay) {
            order.set(new TimeInForce(TimeInForce.DAY));
        }
        return order;
    }

    public static OrderCancelRequest Cancel(String origClOrdId, String clOrdId) {
        // Carries only the two ids and the time: OrigClOrdID names the order to cancel and ClOrdID
        // names the cancel itself.
        var cancel = new FixApiConnector.OrderCancelRequestExtend();
        cancel.set(new OrigClOrdID(origClOrdId));
        cancel.set(new ClOrdID(clOrdId));
        cancel.set(new TransactTime());
        return cancel;
    }

    private static FixApiConnector.NewOrderSingleExtend newOrder(String clOrdId, String side, String symbol, long size,
                                                                 String ex, String account, char ordType) {
        var order = new FixApiConnector.NewOrderSingleExtend();
        order.set(new ClOrdID(clOrdId));
        order.set(side(side));
        instrument(order, symbol);
        order.set(new OrderQty(size));
        order.set(new OrdType(ordType));
        order.set(new TransactTime());
        order.set(new ExDestination(ex));
        // A null account leaves the tag out entirely, as the market-order test checks.
        if (account != null) {
            order.set(new Account(account));
        }
        return order;
    }

    private static Side side(String side) {
        // buy_to_cover becomes a plain BUY, so the FIX message cannot tell it from buy. An unknown
        // word such as "hold" throws IllegalArgumentException, and a null side makes the string
        // switch throw NullPointerException.
        return new Side(switch (side) {
            case "buy", "buy_to_cover" -> Side.BUY;
            case "sell" -> Side.SELL;
            case "sell_short" -> Side.SELL_SHORT;
            default -> throw new IllegalArgumentException("Unknown side " + side);
        });
    }

    private static void instrument(Message message, String symbol) {
        // The limit of 2 splits at the first dot only: "C.PRN" gives Symbol C with SymbolSfx PRN,
        // "A.B.C" gives A with B.C, and "C-N" stays whole with no suffix. setField takes any
        // Message, so new and replace messages share this.
        String[] parts = symbol.split("\\.", 2);
        message.setField(new Symbol(parts[0]));
        if (parts.length > 1) {
            message.setField(new SymbolSfx(parts[1]));
        }
    }
}
