/*
 * Exercises ImbalanceTrader's chain rules directly, without a FIX session. setUp clears the
 * singleton's orders and swaps its delegate for an AppHandler that records every new order and
 * cancel in sent. Each test builds a chain whose market order is already out, then feeds hand-made
 * execution reports to handleExecReport and checks the last message sent. Every report gets a
 * fresh ExecID and defaults of OrderQty 100, LastQty 100, LastPx 10 and LeavesQty 0, overwritten
 * where the test passes quantity and price.
 */
package rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.ClOrdID;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.SymbolSfx;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.OrderCancelRequest;

/** The rules of the order chain, driven by execution reports as the FIX session hands them on. */
class ImbalanceTraderTest {

    private final ImbalanceTrader trader = ImbalanceTrader.Instance;
    private final List<Message> sent = new ArrayList<>();
    private int execId;

    @BeforeEach
    void setUp() {
        trader.orders.clear();
        trader.delegate = new AppHandler() {
            public void newOrder(FixApiConnector.NewOrderSingleExtend order) {
                sent.add(order);
            }

            public void cancel(OrderCancelRequest cancel) {
                sent.add(cancel);
            }
        };
    }

    @Test
    void shortChainOnPreferredRoundsToCentsAndSumsPartialFills() throws FieldNotFound {
        // Short chain: a partial fill of 40 and then a fill of 60, both at 29.803, must add up to
        // 100 before anything is sent.
        var oc = chain("C.PRN", false);
        trader.handleExecReport(report(ExecType.PARTIAL_FILL, oc.mkt.get().orderId, "C.PRN", 40, 29.803));
        assertTrue(sent.isEmpty());
        trader.handleExecReport(report(ExecType.FILL, oc.mkt.get().orderId, "C.PRN", 60, 29.803));
        // First limit buy at 29.803 − 0.05 = 29.753, rounded to 29.75.
        assertSent(Side.BUY, 29.75, 100);
        trader.handleExecReport(report(ExecType.FILL, oc.lmt.get().orderId, "C.PRN", 100, 29.75));
        // The re-entry short goes in at the original price rounded to cents, 29.80.
        assertSent(Side.SELL_SHORT, 29.80, 100);
        trader.handleExecReport(report(ExecType.FILL, oc.lmtEntry.get().orderId, "C.PRN", 100, 29.80));
        // The exit buy again sits 0.05 below, at 29.75.
        assertSent(Side.BUY, 29.75, 100);
        // Three messages in all: the partial fill sent nothing.
        assertEquals(3, sent.size());
    }

    @Test
    void reportsThatMustNotMoveTheChainSendNothing() throws FieldNotFound {
        var oc = chain("ENJ", true);
        int mkt = oc.mkt.get().orderId;
        trader.handleExecReport(report(ExecType.FILL, mkt, "ENJ", 100, 10));
        // report() gives this call a new ExecID, yet the market order's filled size must stay 100,
        // not 200.
        trader.handleExecReport(report(ExecType.FILL, mkt, "ENJ", 100, 10)); // the same fill again
        trader.handleExecReport(report(ExecType.FILL, 7, "ENJ", 100, 10)); // unknown order id
        // A ClOrdID that is not a number must be ignored.
        trader.handleExecReport(report(ExecType.FILL, "ext-1", "ENJ")); // not one of our ids
        // A rejection for an id just past the first limit must change nothing.
        trader.handleExecReport(report(ExecType.REJECTED, oc.lmt.get().orderId + 1, "ENJ", 0, 0));
        assertEquals(1, sent.size());
        assertEquals(100, oc.mkt.get().filledSize());

        // Once the chain is not tradable, even its own limit's fill sends nothing and is not
        // counted.
        oc.isTradable.set(false);
        trader.handleExecReport(report(ExecType.FILL, oc.lmt.get().orderId, "ENJ", 100, 10.05));
        assertEquals(1, sent.size());
        assertEquals(0, oc.lmt.get().filledSize());
    }

    @Test
    void closingCancelsOnePendingStageAndItsCancelFlattensTheEntry() throws FieldNotFound {
        var oc = chain("ENJ", true);
        trader.handleExecReport(report(ExecType.FILL, oc.mkt.get().orderId, "ENJ", 100, 10));
        trader.handleImbalance("ENJ", 5);
        // Neither imbalance update may stop the long chain.
        trader.handleImbalance("ENJ", 20_000);
        assertTrue(oc.isTradable.get());
        trader.handleExecReport(report(ExecType.FILL, oc.lmt.get().orderId, "ENJ", 100, 10.05));
        trader.handleExecReport(report(ExecType.FILL, oc.lmtEntry.get().orderId, "ENJ", 100, 10));
        // The exit has filled 40 of its 100, so 60 remain to flatten later.
        trader.handleExecReport(report(ExecType.PARTIAL_FILL, oc.lmtExit.get().orderId, "ENJ", 40, 10.05));
        sent.clear();

        trader.tryToCloseActiveOrders();
        // Only the pending exit is cancelled; it already has a cancel id, so the second call sends
        // nothing.
        trader.tryToCloseActiveOrders(); // the exit already has a cancel id: nothing more to send
        assertFalse(oc.isTradable.get());
        assertEquals(1, sent.size());
        var cancel = assertInstanceOf(OrderCancelRequest.class, sent.get(0));
        // The cancel names the exit's order id as OrigClOrdID and its own cancel id as ClOrdID.
        assertEquals(Integer.toString(oc.lmtExit.get().orderId), cancel.getOrigClOrdID().getValue());
        assertEquals(Long.toString(oc.lmtExit.get().cancelId.get()), cancel.getClOrdID().getValue());

        // The cancel's report arrives under the cancel id and triggers a market sell for the 100 −
        // 40 = 60 left.
        trader.handleExecReport(report(ExecType.CANCELED, (int) oc.lmtExit.get().cancelId.get(), "ENJ", 0, 0));
        assertEquals(OrdType.MARKET, sent.get(1).getChar(OrdType.FIELD));
        assertSent(Side.SELL, 0, 60);
    }

    @Test
    void cancelOfAPartlyFilledFirstLimitClosesOnlyWhatIsLeft() throws FieldNotFound {
        var oc = chain("C.PRN", false);
        trader.handleExecReport(report(ExecType.FILL, oc.mkt.get().orderId, "C.PRN", 100, 29.80));
        trader.handleExecReport(report(ExecType.PARTIAL_FILL, oc.lmt.get().orderId, "C.PRN", 30, 29.75));
        trader.tryToCloseActiveOrders();
        trader.handleExecReport(report(ExecType.CANCELED, (int) oc.lmt.get().cancelId.get(), "C.PRN", 0, 0));
        // The short's first limit bought 30 of 100, so the market buy flattens only 70.
        assertSent(Side.BUY, 0, 70);
    }

    private ImbalanceTrader.OrderChain chain(String symbol, boolean isLong) {
        var oc = new ImbalanceTrader.OrderChain(symbol);
        oc.isTradable.set(true);
        oc.imbalance.set(isLong ? 30_000 : -30_000);
        // The market order gets a fresh id from the trader, so reports can find it.
        oc.mkt.set(new ImbalanceTrader.MktOrder(symbol, isLong, trader.nextOrderId(), 100));
        trader.orders.put(symbol, oc);
        return oc;
    }

    private void assertSent(char side, double price, double size) throws FieldNotFound {
        Message last = sent.get(sent.size() - 1);
        assertEquals(side, last.getChar(Side.FIELD));
        assertEquals(size, last.getDouble(OrderQty.FIELD));
        // A price of 0 skips the price check, which suits market orders.
        if (price > 0) {
            assertEquals(price, last.getDouble(quickfix.field.Price.FIELD));
        }
    }

    private Message report(char execType, int orderId, String symbol, double lastQty, double lastPx) {
        // The order id goes out as a decimal string, the form the trader's ids take in ClOrdID.
        var r = report(execType, Integer.toString(orderId), symbol);
        r.set(new LastQty(lastQty));
        r.set(new LastPx(lastPx));
        return r;
    }

    private ExecutionReport report(char execType, String clOrdId, String symbol) {
        var r = new ExecutionReport();
        String[] parts = symbol.split("\\.");
        r.set(new Symbol(parts[0]));
        if (parts.length > 1) {
            r.set(new SymbolSfx(parts[1]));
        }
        r.set(new ClOrdID(clOrdId));
        r.set(new ExecID("e" + ++execId));
        r.set(new ExecType(execType));
        r.set(new OrderQty(100));
        r.set(new LastQty(100));
        r.set(new LastPx(10));
        r.set(new LeavesQty(0));
        return r;
    }
}
