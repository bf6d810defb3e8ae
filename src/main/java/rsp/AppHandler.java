package rsp;

import quickfix.fix44.OrderCancelRequest;

/**
 * Where ImbalanceTrader sends the orders of its chains: the FIX session.
 */
public interface AppHandler {

    void newOrder(FixApiConnector.NewOrderSingleExtend order);

    void cancel(OrderCancelRequest cancel);
}
