/*
 * Runs a per-symbol trading cycle driven by FIX execution reports, and is reached through the
 * single enum constant. Quote updates and imbalance values update the OrderChain stored for each
 * symbol in orders. handleExecReport parses each report and sends it, by ExecType, to the new,
 * fill, partial or cancel handler. Each fill places the next order through delegate: market entry,
 * then an opposite profit limit, then a re-entry limit, then an exit limit, then a re-entry again.
 * An imbalance sign flip, or tryToCloseActiveOrders, stops a chain and cancels its open limit
 * order; the cancel report then flattens the position with a market order.
 */
package rsp;

import com.mndb.model.AtomicDouble;
import com.mndb.model.Order;
import com.mndb.model.Quote;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.ClOrdID;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.OrderQty;
import quickfix.field.Symbol;
import quickfix.field.SymbolSfx;
import quickfix.field.Text;

/**
 * The single constant Instance makes the trader one shared object; the chain map, the id counter
 * and the delegate all live on it.
 */
public enum ImbalanceTrader {

    Instance;

    /**
     * Per-symbol state: the latest quote, the imbalance whose sign handleImbalance compares
     * against, a tradable flag and one slot per order role. Each slot holds only the latest order
     * of its role, so when handleFill replaces lmtEntry or lmtExit, the older order is no longer
     * matched by id.
     */
    public static class OrderChain {
        public String symbol;

        public OrderChain(String symbol) {
            this.symbol = symbol;
        }

        public AtomicDouble ask = new AtomicDouble(0);
        public AtomicDouble bid = new AtomicDouble(0);
        /**
         * handleImbalance detects a flip only against a nonzero sign here; while this stays zero,
         * no incoming value triggers a close.
         */
        public final AtomicLong imbalance = new AtomicLong(0);
        public final AtomicLong volume = new AtomicLong(0);
        /**
         * Gate for handleFill: fills that arrive while this is false are logged and dropped, so no
         * follow-up order is placed.
         */
        public final AtomicBoolean isTradable = new AtomicBoolean(false);
        public final AtomicReference<MktOrder> mkt = new AtomicReference<>(); // entry market order
        public final AtomicReference<LmtOrder> lmt = new AtomicReference<>();
        public final AtomicReference<LmtOrder> lmtEntry = new AtomicReference<>(); // limit entry order (buy or sell short)
        public final AtomicReference<LmtOrder> lmtExit = new AtomicReference<>(); // limit exit order (sell or buy to cover)
        public final AtomicReference<LmtOrder> exitOrder = new AtomicReference<>(); // close open positions (sell/short)

        @Override
        public String toString() {
            return "OrderChain{" +
                    "symbol='" + symbol + '\'' +
                    ", ask=" + ask.get() +
                    ", bid=" + bid.get() +
                    ", imbalance=" + imbalance.get() +
                    ", volume=" + volume.get() +
                    ", isTradable=" + isTradable.get() +
                    ", mkt=" + mkt.get() +
                    ", lmt=" + lmt.get() +
                    ", lmtEntry=" + lmtEntry.get() +
                    ", lmtExit=" + lmtExit.get() +
                    ", exitOrder=" + exitOrder.get() +
                    '}';
        }
    }

    /**
     * Shared state of every order role. Fill quantities arrive as per-report amounts and are
     * summed into filledSize.
     */
    public static abstract class AbsOrder {
        public final String symbol;
        public final int orderId;
        public final int size;
        public final boolean isLong;
        private final AtomicLong filledSize = new AtomicLong(0);
        private final AtomicDouble lastExecPrice = new AtomicDouble(0); // used for entry or exit order to create a new order
        private final AtomicBoolean ack = new AtomicBoolean(false); // acknowledge the order

        public AbsOrder(String symbol, boolean isLong, int orderId, int size) {
            this.symbol = symbol;
            this.isLong = isLong;
            this.orderId = orderId;
            this.size = size;
        }

        public void fillSize(long size) {
            filledSize.addAndGet(size);
        }

        public long filledSize() {
            return filledSize.get();
        }

        /**
         * Exact comparison: the order counts as fully filled only when the summed fills equal
         * size; a sum above size also returns false.
         */
        public boolean isFullFilled() {
            return size == filledSize.get();
        }

        public void setLastExecPrice(double price) {
            this.lastExecPrice.set(price);
        }

        public double lastExecPrice() {
            return this.lastExecPrice.get();
        }

        public void setAck(boolean ack) {
            this.ack.set(ack);
        }

        public boolean ack() {
            return this.ack.get();
        }

        @Override
        public String toString() {
            return "symbol='" + symbol + '\'' +
                    ", orderId=" + orderId +
                    ", size=" + size +
                    ", isLong=" + isLong +
                    ", filledSize=" + filledSize.get() +
                    ", lastExecPrice=" + lastExecPrice.get() +
                    ", ack=" + ack.get();
        }

        public boolean isLong() {
            return isLong;
        }
    }

    /**
     * Entry order without a price; its fill price is the base for every later limit price in the
     * chain.
     */
    public static class MktOrder extends AbsOrder {
        public MktOrder(String symbol, boolean isLong, int orderId, int size) {
            super(symbol, isLong, orderId, size);
        }

        @Override
        public String toString() {
            return "MktOrder{" + super.toString() + "}";
        }
    }

    public static class LmtOrder extends AbsOrder {
        /**
         * Rounded to cents by the constructor, e.g. 10.046 becomes 10.05.
         */
        public final AtomicDouble price = new AtomicDouble(0.0);
        public final AtomicDouble pendingPrice = new AtomicDouble(0.0);
        /**
         * Zero means no cancel has been requested; tryToCloseOpenPosition sends a cancel only
         * while this is zero or below, and handleCancel matches cancel reports on this value.
         */
        public final AtomicLong cancelId = new AtomicLong(0); // cancel request id.
        /**
         * Accepted as a second id when handleFill and handlePartial match entry and exit orders.
         */
        public int prevOrderId = 0;

        public LmtOrder(String symbol, boolean isLong, int orderId, double price, int size) {
            super(symbol, isLong, orderId, size);
            this.price.set(round2(price));
        }

        @Override
        public String toString() {
            return "LmtOrder{" +
                    "price=" + price.get() +
                    ", pendingPrice=" + pendingPrice.get() +
                    ", cancelId=" + cancelId.get() +
                    ", prevOrderId=" + prevOrderId +
                    super.toString() + "}";
        }

    }

    private static final Logger log = LogManager.getLogger(ImbalanceTrader.class);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean simulate = new AtomicBoolean(false);
    public final AtomicBoolean foundBestImbalances = new AtomicBoolean(false);

    public final int defaultSize = 100;
    /**
     * Price offset from the market order's fill price, e.g. a long fill at 10.00 gives 10.05 and a
     * short fill gives 9.95.
     */
    public final double defaultProfit = 0.05;
    public final double minSpread = 0.04;
    /**
     * Routing destination placed on every new order built here.
     */
    public final String destination = "NYSP";
    public final boolean disableOrderModifications = true;

    /**
     * Keyed by symbol, with "." and the suffix appended when a report carries SymbolSfx; the
     * handlers only read it and never add chains.
     */
    public final Map<String, OrderChain> orders = new HashMap<>();
    /**
     * Receives every new order and cancel request this class builds.
     */
    public AppHandler delegate;
    public final AtomicBoolean isConnectedMarketData = new AtomicBoolean(false);
    public final AtomicBoolean isConnectedOrderProcessor = new AtomicBoolean(false);
    /**
     * Starts at 8000, so the first id issued is 8001; order ids and cancel request ids come from
     * this one sequence.
     */
    private final AtomicInteger orderId = new AtomicInteger(8000);
    private final static double EPSILON = 0.000000001;

    public int nextOrderId() {
        return this.orderId.incrementAndGet();
    }

    /**
     * Rounds to three decimals, halves going up through Math.round, e.g. 1.2346 gives 1234.6, then
     * 1235, then 1.235.
     */
    public static double round(double val) {
        val *= 1000d;
        val = Math.round(val);
        return val / 1000d;
    }

    /**
     * Two-decimal variant, used for every limit price.
     */
    public static double round2(double val) {
        val *= 100d;
        val = Math.round(val);
        return val / 100d;
    }

    /**
     * Forces a cent boundary in the chosen direction, e.g. 10.123 gives 10.13 when rounding up and
     * 10.12 when rounding down.
     */
    public static double round(double val, boolean roundUp) {
        val *= 100d;
        val = roundUp ? Math.ceil(val) : Math.floor(val);
        return val / 100d;
    }

    /**
     * A quote for a symbol without a chain is dropped.
     */
    public void handleQuote(Quote quote) {
        OrderChain oc = orders.get(quote.symbol);
        if (oc != null) {
            oc.ask.set(quote.ask);
            oc.bid.set(quote.bid);
        }
    }

    // update ask
    public void handleQuoteAsk(String symbol, double ask) {
        OrderChain o = orders.get(symbol);
        if (o != null) {
            o.ask.set(ask);
        }
    }

    // update bid
    public void handleQuoteBid(String symbol, double bid) {
        OrderChain o = orders.get(symbol);
        if (o != null) {
            o.bid.set(bid);
        }
    }

    /**
     * Values strictly between -10 and 10 are ignored. A sign opposite to the stored chain
     * imbalance stops trading and starts a close. For example, with 500 stored, -20 closes the
     * chain and -5 does nothing.
     */
    public void handleImbalance(String symbol, double imbalance) {
        OrderChain o = orders.get(symbol);
        if (o != null) {
            if (imbalance > -10.0 && imbalance < 10.0) {
                return;
            }
            if ((o.imbalance.get() > 0 && imbalance < 0) || (o.imbalance.get() < 0 && imbalance > 0)) {
                o.isTradable.set(false);
                this.tryToCloseOpenPosition(o);
            }
        }
    }

    /**
     * Marks the first slot whose current orderId matches as acknowledged. prevOrderId is not
     * checked here, and an unmatched id changes nothing.
     */
    public void handleNew(OrderChain oc, int orderId, String execId) {
        if (oc == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        MktOrder mkt = oc.mkt.get();
        LmtOrder lmt = oc.lmt.get();
        LmtOrder lmtEntry = oc.lmtEntry.get();
        LmtOrder lmtExit = oc.lmtExit.get();
        LmtOrder exitOrder = oc.exitOrder.get();
        if (mkt != null && mkt.orderId == orderId) {
            mkt.setAck(true);
            return;
        }

        if (lmt != null && lmt.orderId == orderId) {
            lmt.setAck(true);
            return;
        }

        if (lmtEntry != null && lmtEntry.orderId == orderId) {
            lmtEntry.setAck(true);
            return;
        }

        if (lmtExit != null && lmtExit.orderId == orderId) {
            lmtExit.setAck(true);
            return;
        }

        if (exitOrder != null && exitOrder.orderId == orderId) {
            exitOrder.setAck(true);
            return;
        }
    }

    public void handleReplaced(OrderChain oc, int orderId, String execId) {
    }

    /**
     * Adds the partial quantity to the matching order without placing any follow-up order. The
     * limit slots match only while a market order exists, and exitOrder is never matched here.
     */
    public void handlePartial(OrderChain oc, double price, double filledSize, double remainingOrderQty, int orderId) {
        long filledSizeLong = Double.valueOf(filledSize).longValue();
        long remainingSizeLong = Double.valueOf(remainingOrderQty).longValue();
        if (oc == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        log.info("Handle PARTIAL_FILL order: {} {} with price: {} filledSize: {} remainingSize {}", oc.symbol, orderId, price, filledSizeLong, remainingSizeLong);
        MktOrder mkt = oc.mkt.get();
        LmtOrder lmt = oc.lmt.get();
        LmtOrder lmtEntry = oc.lmtEntry.get();
        LmtOrder lmtExit = oc.lmtExit.get();
        if (mkt != null && mkt.orderId == orderId) {
            mkt.fillSize(filledSizeLong);
            return;
        }

        if (lmt != null && lmt.orderId == orderId && mkt != null) {
            lmt.fillSize(filledSizeLong);
            return;
        }

        if (lmtEntry != null && (lmtEntry.orderId == orderId || lmtEntry.prevOrderId == orderId) && mkt != null) {
            lmtEntry.fillSize(filledSizeLong);
            return;
        }

        if (lmtExit != null && (lmtExit.orderId == orderId || lmtExit.prevOrderId == orderId) && mkt != null) {
            lmtExit.fillSize(filledSizeLong);
            return;
        }
    }

    /**
     * Slots are tested in cycle order and the first match wins; each match places the next order
     * of the cycle. The exit fill starts a new entry, so the cycle repeats until the chain is
     * closed.
     */
    public void handleFill(OrderChain oc, double price, double filledSize, double remainingSize, int orderId) {
        long filledSizeLong = Double.valueOf(filledSize).longValue();
        long remainingSizeLong = Double.valueOf(remainingSize).longValue();
        if (oc == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        log.info("Handle FILL order: {} {} with price: {} filledSize: {} remainingSize {}", oc.symbol, orderId, price, filledSizeLong, remainingSizeLong);
        if (!oc.isTradable.get()) {
            log.error("PANIC, order is not tradable {}", orderId);
            return;
        }
        MktOrder mkt = oc.mkt.get();
        LmtOrder lmt = oc.lmt.get();
        LmtOrder lmtEntry = oc.lmtEntry.get();
        LmtOrder lmtExit = oc.lmtExit.get();
        LmtOrder exitOrder = oc.exitOrder.get();
        // The duplicate check runs before the quantity is added, so a final report that arrives
        // after partials already reached the full size is logged and ignored.
        if (mkt != null && mkt.orderId == orderId) {
            if (mkt.isFullFilled()) {
                log.error("PANIC, market order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }
            mkt.fillSize(filledSizeLong);
            mkt.setLastExecPrice(price);

            // Create a lmt Order.
            // side which is opposite to the mkt order
            // price + 0.05 size = mkt.filledSize()
            double lmtPrice = mkt.isLong() ? mkt.lastExecPrice() + defaultProfit : mkt.lastExecPrice() - defaultProfit;
            // Size is everything filled so far, partials included. Example: a long market fill of
            // 100 at 10.00 gives a sell limit of 100 at 10.05; a short fill gives a buy_to_cover
            // at 9.95.
            oc.lmt.set(new LmtOrder(oc.symbol, !mkt.isLong(), nextOrderId(), round2(lmtPrice), (int) mkt.filledSize()));
            lmt = oc.lmt.get();
            // The side string follows the new order's isLong, which is the opposite of the market
            // order's.
            delegate.newOrder(Order.LmtOrder(String.valueOf(lmt.orderId), lmt.isLong() ? "buy_to_cover" : "sell", lmt.symbol, lmt.size, lmt.price.get(), destination, null, true));
            return;
        }
        if (lmt != null && lmt.orderId == orderId && mkt != null) {
            if (lmt.isFullFilled()) {
                log.error("PANIC, lmt order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }
            lmt.fillSize(filledSizeLong);
            // Re-enters on the market order's side at its fill price, because buyEntryPrice and
            // shortEntryPrice both return that price rounded. The size equals what the first limit
            // closed.
            oc.lmtEntry.set(new LmtOrder(oc.symbol, mkt.isLong(), nextOrderId(), mkt.isLong() ? this.buyEntryPrice(oc) : this.shortEntryPrice(oc), (int) lmt.filledSize()));
            lmtEntry = oc.lmtEntry.get();
            delegate.newOrder(Order.LmtOrder(String.valueOf(lmtEntry.orderId), lmtEntry.isLong() ? "buy" : "sell_short", lmtEntry.symbol, lmtEntry.size, lmtEntry.price.get(), destination, null, true));
            return;
        }
        if (lmtEntry != null && (lmtEntry.orderId == orderId || lmtEntry.prevOrderId == orderId) && mkt != null) {
            if (lmtEntry.isFullFilled()) {
                log.error("PANIC, lmt entry order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }
            lmtEntry.fillSize(filledSizeLong);
            lmtEntry.setLastExecPrice(price);
            // The exit price is taken from the market order's fill, not the entry's. A long market
            // fill at 10.00 gives an entry at 10.00 and an exit at 10.05.
            oc.lmtExit.set(new LmtOrder(oc.symbol, !mkt.isLong(), nextOrderId(), mkt.isLong() ? this.buyExitPrice(oc) : this.sellExitPrice(oc), (int) lmtEntry.filledSize()));
            lmtExit = oc.lmtExit.get();
            delegate.newOrder(Order.LmtOrder(String.valueOf(lmtExit.orderId), lmtExit.isLong() ? "buy_to_cover" : "sell", lmtExit.symbol, lmtExit.size, lmtExit.price.get(), destination, null, true));
            return;
        }
        if (lmtExit != null && (lmtExit.orderId == orderId || lmtExit.prevOrderId == orderId) && mkt != null) {
            if (lmtExit.isFullFilled()) {
                log.error("PANIC, lmt exit entry order for symbol {} with id {} is full filled, but received the id again!!!", oc.symbol, orderId);
                return;
            }
            lmtExit.fillSize(filledSizeLong);
            // A filled exit reopens at the market price for the exit's filled size, so the chain
            // keeps cycling between the same two prices.
            oc.lmtEntry.set(new LmtOrder(oc.symbol, mkt.isLong(), nextOrderId(), mkt.isLong() ? buyEntryPrice(oc) : shortEntryPrice(oc), (int) lmtExit.filledSize()));
            lmtEntry = oc.lmtEntry.get();
            delegate.newOrder(Order.LmtOrder(String.valueOf(lmtEntry.orderId), lmtEntry.isLong() ? "buy" : "sell_short", lmtEntry.symbol, lmtEntry.size, lmtEntry.price.get(), destination, null, true));
            return;
        }
        // A close order's fill is only counted, matched on orderId alone.
        if (exitOrder != null && exitOrder.orderId == orderId) {
            exitOrder.fillSize(filledSizeLong);
            log.info("Handle close order no more action required");
            return;
        }
        // No slot matched: every chain is dumped to the log for diagnosis.
        log.error("PANIC, order id {} is not found for symbol {}", orderId, oc.symbol);
        for (String key : this.orders.keySet()) {
            OrderChain orderChain = this.orders.get(key);
            log.error("PANIC, order chain {}", orderChain);
        }
    }

    /**
     * Matches on cancel ids. For example, with the market order filled 100 and the first limit
     * filled 40, it sends a market order for 60 on the closing side. With the entry filled 100 and
     * the exit filled 30, it sends 70.
     */
    public void handleCancel(OrderChain chain, int orderId) {
        if (chain == null) {
            log.error("PANIC, oc is null {}", orderId);
            return;
        }
        log.info("Handle CANCEL order: {} with orderId {}", chain.symbol, orderId);

        MktOrder mkt = chain.mkt.get();
        LmtOrder lmt = chain.lmt.get();
        LmtOrder lmtEntry = chain.lmtEntry.get();
        LmtOrder lmtExit = chain.lmtExit.get();

        // The cancel report is matched on the cancel request id, not on the order id. Cancelling
        // the first limit order flattens the market entry with a market order for its filled size,
        // less what the limit order has already closed.
        if (lmt != null && lmt.cancelId.get() == orderId) {
            // cancel initial limit order. close market order.
            delegate.newOrder(Order.MktOrder(Integer.toString(nextOrderId()), mkt.isLong() ? "sell" : "buy_to_cover", chain.symbol, mkt.filledSize() - lmt.filledSize(), destination, null));
            return;
        }

        // A cancelled entry order places nothing.
        if (lmtEntry != null && lmtEntry.cancelId.get() == orderId) {
            return;
        }

        // A cancelled exit order flattens the entry's filled size, less what the exit has already
        // closed, with a market order, but only when an entry order is present.
        if (lmtExit != null && lmtExit.cancelId.get() == orderId) {
            if (lmtEntry != null) {
                delegate.newOrder(Order.MktOrder(Integer.toString(nextOrderId()), lmtEntry.isLong() ? "sell" : "buy_to_cover", chain.symbol, lmtEntry.filledSize() - lmtExit.filledSize(), destination, null));
                return;
            }
        }
    }

    /**
     * Sends at most one cancel per chain per call, covering every chain in orders.
     */
    public void tryToCloseActiveOrders() {
        this.orders.forEach((symbol, oc) -> {
            this.tryToCloseOpenPosition(oc);
        });
    }

    /**
     * Clears isTradable first so that fills stop driving new orders. It then cancels only the
     * first of lmt, lmtEntry and lmtExit that is still open and not yet being cancelled, and the
     * cancel report drives the flattening. If none qualifies, including a chain with nothing
     * placed, it logs an error.
     */
    public void tryToCloseOpenPosition(OrderChain chain) {
        chain.isTradable.set(false);
        LmtOrder lmt = chain.lmt.get();
        LmtOrder lmtEntry = chain.lmtEntry.get();
        LmtOrder lmtExit = chain.lmtExit.get();
        if (lmt != null && !lmt.isFullFilled() && lmt.cancelId.get() <= 0) {
            // cancel of the limit order will be automatically trigger close market order
            lmt.cancelId.set(nextOrderId());
            // The cancel id is stored before the request is sent, so handleCancel can match the
            // report on it.
            delegate.cancel(Order.Cancel(Integer.toString(lmt.orderId), String.valueOf(lmt.cancelId.get())));
            return;
        }

        if (lmtEntry != null && !lmtEntry.isFullFilled() && lmtEntry.cancelId.get() <= 0) {
            lmtEntry.cancelId.set(nextOrderId());
            delegate.cancel(Order.Cancel(Integer.toString(lmtEntry.orderId), String.valueOf(lmtEntry.cancelId.get())));
            return;
        }

        if (lmtExit != null && !lmtExit.isFullFilled() && lmtExit.cancelId.get() <= 0) {
            lmtExit.cancelId.set(nextOrderId());
            delegate.cancel(Order.Cancel(Integer.toString(lmtExit.orderId), String.valueOf(lmtExit.cancelId.get())));
            return;
        }

        log.error("PANIC, we have open position for symbol {} but we don't know how to close it because not of the rules are passed. Chain {}", chain.symbol, chain);
    }

    public void changeConnectionOfOrderProcessor(boolean isConnected) {
        this.isConnectedOrderProcessor.set(isConnected);
    }

    /**
     * Each required field read throws FieldNotFound when it is missing, and that exception
     * propagates to the caller.
     */
    public void handleExecReport(Message msg) throws FieldNotFound {
        double orderQty = msg.getDouble(OrderQty.FIELD);
        double execOrderQty = msg.getDouble(LastQty.FIELD);
        double execPrice = msg.getDouble(LastPx.FIELD);
        double remainingOrderQty = msg.getDouble(LeavesQty.FIELD);
        String symbol = msg.getString(Symbol.FIELD);
        String symbolSuffix = null;
        try {
            // SymbolSfx is optional; when it is absent, symbolSuffix stays null.
            symbolSuffix = msg.getString(SymbolSfx.FIELD);
        } catch (FieldNotFound fnf) {

        }
        String ourOrderId = msg.getString(ClOrdID.FIELD);
        String execId = msg.getString(ExecID.FIELD);
        char type = msg.getChar(ExecType.FIELD);
        // For example, symbol ABC with suffix X becomes the key ABC.X.
        if (symbolSuffix != null && !symbolSuffix.isEmpty()) {
            symbol = String.format("%s.%s", symbol, symbolSuffix);
        }
        int orderId;
        try {
            // Only integer ClOrdIDs, like those from nextOrderId, are handled; any other report is
            // logged and skipped.
            orderId = Integer.parseInt(ourOrderId);
        } catch (Exception e) {
            log.error("Invalid order id {}. Maybe is from other system", ourOrderId);
            return;
        }
        // Null for a symbol without a chain; each handler then logs and returns.
        OrderChain oc = this.orders.get(symbol);
        switch (type) {
            case ExecType.REPLACED:
                log.info(">> Exec Report [REPLACED]: symbol {} orderId {} execId {}", symbol, orderId, execId);
                handleReplaced(oc, orderId, execId);
                break;
            case ExecType.CANCELED:
                log.warn(">> Exec Report [CANCEL]: symbol {} orderId {} execId {}", symbol, orderId, execId);
                handleCancel(oc, orderId);
                break;
            case ExecType.FILL:
                log.info(">> Exec Report [FILL]: symbol {} orderId {} execId {}", symbol, orderId, execId);
                handleFill(oc, execPrice, execOrderQty, remainingOrderQty, orderId);
                break;
            // Rejections are only logged, and no chain state changes.
            case ExecType.REJECTED:
                String reason = "";
                try {
                    reason = msg.getString(Text.FIELD);
                } catch (FieldNotFound fnf) {
                    reason = "message is not exists";
                }
                log.info("== EXEC REPORT [REJECTED] symbol {} order id {} exec id {} reason {}", symbol, ourOrderId, execId, reason);
                break;
            case ExecType.PENDING_REPLACE:
                log.warn(">> Exec Report [PENDING_REPLACE]: symbol {} orderId {} execId {}", symbol, orderId, execId);
                break;
            case ExecType.NEW:
                log.info(">> Exec Report [NEW]: symbol {} orderId {} execId {}", symbol, orderId, execId);
                handleNew(oc, orderId, execId);
                break;
            case ExecType.PARTIAL_FILL:
                log.info(">> Exec Report [PARTIAL_FILL]: symbol {} orderId {} execId {}", symbol, orderId, execId);
                // The partial quantity is recorded before the log line.
                handlePartial(oc, execPrice, execOrderQty, remainingOrderQty, orderId);
                log.warn("Skip partial fill");
                break;
            default:
                log.info("== EXEC REPORT [{}] NOT HANDLE CASE symbol {} order id {} exec id {}", type, symbol, ourOrderId, execId);
                break;
        }
    }

    /**
     * True when the price has at most three decimals, within EPSILON. For example, 10.005 gives
     * 10005 and true, while 10.0051 gives 10005.1 and false.
     */
    public static boolean isPriceMidPoint(double price) {
        price *= 1000.0;
        return Math.abs(price - Math.round(price)) < EPSILON;
    }

    /**
     * Entry prices for both sides equal the market fill rounded to cents.
     */
    private double buyEntryPrice(OrderChain ch) {
        return round2(ch.mkt.get().lastExecPrice());
    }

    private double shortEntryPrice(OrderChain ch) {
        return round2(ch.mkt.get().lastExecPrice());
    }

    /**
     * A long exit sits defaultProfit above the market fill; sellExitPrice puts a short exit the
     * same distance below.
     */
    private double buyExitPrice(OrderChain ch) {
        return round2(ch.mkt.get().lastExecPrice() + defaultProfit);

    }

    private double sellExitPrice(OrderChain ch) {
        return round2(ch.mkt.get().lastExecPrice() - defaultProfit);
    }
}
