/*
 * Keeps a set of symbols and at most one top-of-book subscription per symbol on the shared
 * ApiController. start subscribes the symbols not yet subscribed, stop cancels them all, and
 * confChanged swaps the set and resubscribes only if the component was running. Each
 * subscription's handler forwards ask and bid price ticks to ImbalanceTrader under the dotted key
 * and ignores every other callback. Every public method is synchronized on the component.
 */
package rsp;

import com.ib.client.Decimal;
import com.ib.client.TickAttrib;
import com.ib.client.TickType;
import com.ib.controller.ApiController;
import com.mndb.model.Config;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Follows live quotes of a set of symbols (keyed as C.PRN, requested from IB as C PRN) and hands
 * their ask and bid to ImbalanceTrader.
 */
@Component
public class LiveMarketDataComponent {

    private static final Logger log = LogManager.getLogger(LiveMarketDataComponent.class);
    private final InteractiveBrokerApiComponent interactiveBrokerApiComponent;
    private final ImbalanceTrader imbalanceTrader = ImbalanceTrader.Instance;
    /**
     * Insertion order is kept, so requests go out in the order the symbols were added, and a
     * repeated symbol is stored once.
     */
    private final Set<String> symbols = new LinkedHashSet<>();
    /**
     * Keyed by the dotted symbol; the handler is what cancelTopMktData needs to end a
     * subscription.
     */
    private final Map<String, ApiController.ITopMktDataHandler> subscriptions = new HashMap<>();
    private boolean running;

    public LiveMarketDataComponent(final InteractiveBrokerApiComponent interactiveBrokerApiComponent) {
        this.interactiveBrokerApiComponent = interactiveBrokerApiComponent;
    }

    public synchronized void addSymbol(String symbol) {
        // Normalizes to the dotted key, so "C PRN" becomes "C.PRN", and both spellings collapse to
        // one entry.
        symbols.add(symbol.replaceAll(" PR", ".PR"));
    }

    public synchronized void start() {
        // connected() does nothing when already connected, so calling start again only subscribes
        // symbols that are new.
        interactiveBrokerApiComponent.connected();
        running = true;
        for (String symbol : symbols) {
            // Skips symbols already subscribed, so a second start does not request the same quotes
            // twice.
            if (!subscriptions.containsKey(symbol)) {
                log.info("Live market data for {}", symbol);
                var handler = handler(symbol);
                subscriptions.put(symbol, handler);
                // Converts the key back to IB's spaced form, so "C.PRN" is requested as "C PRN".
                interactiveBrokerApiComponent.api.reqTopMktData(
                        interactiveBrokerApiComponent.buildContract(symbol.replaceAll("\\.PR", " PR")), "", false, false, handler);
            }
        }
    }

    public synchronized void stop() {
        running = false;
        // Cancels each handler and then forgets them all, so the next start resubscribes every
        // symbol. The symbol set itself is kept.
        subscriptions.values().forEach(interactiveBrokerApiComponent.api::cancelTopMktData);
        subscriptions.clear();
    }

    public synchronized void confChanged(Config config) {
        // Captured before stop() resets running; otherwise a running component would never
        // restart.
        boolean wasRunning = running;
        stop();
        // The new list replaces the old set rather than merging with it, so symbols left out stop
        // getting quotes.
        symbols.clear();
        config.symbols().forEach(this::addSymbol);
        if (wasRunning) {
            start();
        }
    }

    private ApiController.ITopMktDataHandler handler(String symbol) {
        return new ApiController.ITopMktDataHandler() {
            @Override
            public void tickPrice(TickType tickType, double price, TickAttrib attribs) {
                // The handler captured the dotted symbol, so ticks reach ImbalanceTrader under the
                // same key the set uses. Only ASK and BID prices are passed on.
                if (tickType == TickType.ASK) {
                    log.info("Live quote {} ASK {}", symbol, price);
                    imbalanceTrader.handleQuoteAsk(symbol, price);
                }
                if (tickType == TickType.BID) {
                    log.info("Live quote {} BID {}", symbol, price);
                    imbalanceTrader.handleQuoteBid(symbol, price);
                }
            }

            @Override
            public void tickSize(TickType tickType, Decimal size) {
            }

            @Override
            public void tickString(TickType tickType, String value) {
            }

            @Override
            public void tickSnapshotEnd() {
            }

            @Override
            public void marketDataType(int marketDataType) {
            }

            @Override
            public void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions) {
            }
        };
    }
}
