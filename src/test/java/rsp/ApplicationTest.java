/*
 * Drives the whole Spring Boot service through its HTTP endpoints and watches the effects in three
 * places: the captured log, the shared ImbalanceTrader singleton, and the orders StandIn records.
 * Each test gets a fresh StandIn and an empty order map. Each test ends by posting /stop-imbalance
 * and waiting for the FIX session to drop before StandIn stops, so the next test starts
 * disconnected. The service works asynchronously, so most checks poll through await. Quotes,
 * volumes and imbalances are injected with standIn.type.
 */
package rsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

import quickfix.field.OrdStatus;
import quickfix.field.Side;
import standin.StandIn;

/**
 * The service's jobs over HTTP, against the TWS and FIX broker stand-in of stubs/ on the ports that
 * application.properties and fix.conf name, with the book of stubs/book.csv and ./export.csv.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest {

    @Autowired
    private TestRestTemplate http;
    /**
     * The same singleton the running service uses, so its state outlives each test; that is why
     * setup clears orders.
     */
    private final ImbalanceTrader trader = ImbalanceTrader.Instance;
    private StandIn standIn;

    @BeforeEach
    void startStandIn() throws Exception {
        standIn = new StandIn(Path.of("stubs/book.csv"));
        // 7497 is the TWS-side port the market data connects to, while broker.cfg configures the
        // FIX side.
        standIn.start(Path.of("stubs/broker.cfg"), 7497);
        trader.orders.clear();
    }

    @AfterEach
    void stopAll() throws Exception {
        // post asserts a 2xx answer, so this call must succeed even when nothing was started.
        post("/stop-imbalance", null);
        await(() -> !trader.isConnectedOrderProcessor.get());
        standIn.stop();
    }

    @Test
    void ordersOfEachActionReachTheBrokerAndTheirReportsComeBack(CapturedOutput log) {
        post("/start-fix", null);
        await(trader.isConnectedOrderProcessor::get);
        // order() fixes size 100 and destination NYSP; price 0 suits a market order.
        post("/order", order("single", "901", null, "buy", "ENJ", 0));
        post("/order-v2", order("single-lmt", "902", null, "sell_short", "C.PRN", 40));
        await(() -> log.toString().contains("[FILL]: symbol ENJ orderId 901"));
        // The limit should rest at the broker as NEW at 40 before it is replaced.
        await(() -> brokerOrder("902", OrdStatus.NEW, 40));
        // Replaces 902 with 903 at 39; the broker then holds the order under the new id.
        post("/order", order("single-mdf", "903", "902", "sell_short", "C.PRN", 39));
        await(() -> brokerOrder("903", OrdStatus.NEW, 39));
        // The null side leaves side and symbol out of the body, so only the ids identify the order
        // to cancel.
        post("/order", order("cancel-pending", "904", "903", null, null, 0));
        // The cancel report is logged with the dotted symbol even though the body carried none.
        await(() -> log.toString().contains("[CANCEL]: symbol C.PRN orderId 904"));

        post("/stop-fix", null);
        await(() -> !trader.isConnectedOrderProcessor.get());
        post("/order", order("single", "905", null, "buy", "ENJ", 0));
        // Once FIX is down, the order is only logged, and the broker never receives 905.
        assertTrue(log.toString().contains("Not connected to FIX"));
        assertFalse(standIn.orders.containsKey("905"));
    }

    @Test
    void orderTestsConnectSendAndDisconnectEachTime(CapturedOutput log) {
        post("/start-fix", null); // a connect while logged on replaces the running initiator
        await(trader.isConnectedOrderProcessor::get);
        // The body names only a symbol; both order tests below log orderId 1.
        post("/order-test", Map.of("symbol", "ENJ"));
        await(() -> log.toString().contains("[FILL]: symbol ENJ orderId 1"));
        // NOPX is expected to come back rejected.
        post("/order-test", Map.of("symbol", "NOPX"));
        await(() -> log.toString().contains("[REJECTED] symbol NOPX order id 1 exec id"));
        post("/order-lmt-test", Map.of("symbol", "C.PRN", "size", "5", "price", "20"));
        await(() -> standIn.orders.values().stream().anyMatch(o -> "PRN".equals(o.suffix) && o.price == 20 && o.qty == 5));
        // Awaiting the disconnect proves an order test drops the FIX session by itself.
        await(() -> !trader.isConnectedOrderProcessor.get());
    }

    @Test
    void scanPicksBiggestImbalancesAndFillsDriveTheChain(CapturedOutput log) {
        scanAndPick(log);
        // BAC (imbalance 5) and C-N (no volume) are left out
        assertEquals(Set.of("ENJ", "SHO.PRI", "C.PRN", "WFC", "ENO", "FBTC", "UNH"), trader.orders.keySet());
        assertTrue(trader.started.get());
        var enj = trader.orders.get("ENJ");
        var preferred = trader.orders.get("C.PRN");
        await(() -> enj.lmt.get() != null && preferred.lmt.get() != null);
        assertEquals(24.57, enj.lmt.get().price.get()); // long: bought at the ask 24.52
        assertEquals(29.75, preferred.lmt.get().price.get()); // short: sold at the bid 29.80

        standIn.type("ENJ ask 24.70");
        await(() -> enj.ask.get() == 24.70); // live quotes reach the chain
        // With the bid at the first limit's 24.57, that sell fills, and a re-entry buy goes in at
        // the original 24.52, 0.05 below.
        standIn.type("ENJ bid 24.57");
        await(() -> enj.lmtEntry.get() != null);
        assertEquals(24.52, enj.lmtEntry.get().price.get());
        standIn.type("ENJ bid 24.40");
        // With the ask back at 24.52, the re-entry buy fills and an exit sell follows at 24.57.
        standIn.type("ENJ ask 24.52");
        await(() -> enj.lmtExit.get() != null);
        assertEquals(24.57, enj.lmtExit.get().price.get());

        post("/stop-imbalance", null);
        // Both flags are checked right after the post, with no await.
        assertFalse(trader.started.get() || trader.isConnectedMarketData.get());
    }

    @Test
    void imbalanceFlipStopsTheChainAndFlattensIt(CapturedOutput log) {
        scanAndPick(log);
        var wfc = trader.orders.get("WFC");
        await(() -> wfc.lmt.get() != null);
        // WFC's chain was short, so the flip is expected to flatten it with a market buy of the
        // full 100.
        standIn.type("WFC imbalance 50000");
        await(() -> buyMarketFilled("WFC"));
        assertFalse(wfc.isTradable.get());
    }

    @Test
    void forceCloseCancelsEachChainsFirstLimitAndFlattens(CapturedOutput log) {
        scanAndPick(log);
        await(() -> trader.orders.values().stream().allMatch(oc -> oc.lmt.get() != null));
        post("/force-close", null);
        // The broker keeps the suffix apart, so the C.PRN chain shows up as symbol C. Both short
        // chains are flattened by market buys.
        await(() -> buyMarketFilled("C") && buyMarketFilled("WFC"));
        // Each chain's first limit must have been given a cancel id.
        trader.orders.values().forEach(oc -> assertTrue(oc.lmt.get().cancelId.get() > 0));
    }

    @Test
    void simulationTakesImbalanceFromVolume(CapturedOutput log) {
        post("/start-simulation", null);
        post("/start-imbalance", null);
        await(() -> log.toString().contains("Market data symbol UNH type AUCTION_IMBALANCE"));
        standIn.type("BAC volume 400000");
        // Volume ticks keep being logged while simulating and, at 519, after simulation stops.
        await(() -> log.toString().contains("symbol BAC type VOLUME value 400000"));
        post("/stop-simulation", null);
        standIn.type("BAC volume 800000");
        await(() -> log.toString().contains("symbol BAC type VOLUME value 800000"));
        post("/force-find-imbalance-stocks", null);
        // The imbalance keeps -400000, taken while simulating, while volume moves on to the later
        // 800000.
        assertEquals(-400_000, trader.orders.get("BAC").imbalance.get());
        assertEquals(800_000, trader.orders.get("BAC").volume.get());
    }

    @Test
    void startImbalanceWithoutExportCsvAnswersAnError() throws Exception {
        Path csv = Path.of("export.csv"), away = Path.of("target/export.csv");
        // Moved and restored in finally, so later tests still find export.csv in the working
        // directory.
        Files.move(csv, away);
        try {
            assertTrue(http.postForEntity("/start-imbalance", null, String.class).getStatusCode().is5xxServerError());
        } finally {
            Files.move(away, csv);
        }
    }

    @Test
    void configChoosesTheSymbolsOfLiveMarketData() {
        // The chains are made by hand because no scan runs here, so quote ticks have somewhere to
        // land.
        var enj = new ImbalanceTrader.OrderChain("ENJ");
        var preferred = new ImbalanceTrader.OrderChain("C.PRN");
        trader.orders.putAll(Map.of("ENJ", enj, "C.PRN", preferred));
        post("/config", Map.of("symbols", new String[]{"ENJ"}));
        post("/start", null);
        await(() -> enj.bid.get() == 24.50 && trader.isConnectedOrderProcessor.get());

        // The spaced "C PRN" is normalized to C.PRN, and ENJ's subscription is dropped.
        post("/config", Map.of("symbols", new String[]{"C PRN"}));
        await(() -> preferred.bid.get() == 29.80);
        standIn.type("ENJ bid 24.60");
        standIn.type("C.PRN bid 29.90");
        await(() -> preferred.bid.get() == 29.90);
        // The ENJ tick sent after the config change must not arrive, so its bid stays 24.50.
        assertEquals(24.50, enj.bid.get());

        post("/stop", null);
        await(() -> !trader.isConnectedOrderProcessor.get());
        standIn.type("C PRN bid 30.00");
        // After /stop the tick must not arrive; this is checked at once, with no wait.
        assertEquals(29.90, preferred.bid.get());
    }

    private void scanAndPick(CapturedOutput log) {
        post("/start-imbalance", null);
        await(() -> log.toString().contains("Market data symbol UNH type AUCTION_IMBALANCE")
                && trader.isConnectedOrderProcessor.get());
        post("/force-find-imbalance-stocks", null);
    }

    private boolean buyMarketFilled(String symbol) {
        // Holds StandIn's monitor while scanning its recorded orders.
        synchronized (standIn) {
            return standIn.orders.values().stream().anyMatch(o -> o.market && o.symbol.equals(symbol)
                    && o.side == Side.BUY && o.status == OrdStatus.FILLED && o.qty == 100);
        }
    }

    private boolean brokerOrder(String clOrdId, char status, double price) {
        synchronized (standIn) {
            var o = standIn.orders.get(clOrdId);
            return o != null && o.status == status && o.price == price;
        }
    }

    private static Map<String, Object> order(String action, String id, String origId, String side, String symbol,
                                             double price) {
        // Copied into a HashMap because Map.of is immutable and rejects nulls. origId, side and
        // symbol are added only when given, so the JSON leaves the missing ones out.
        var order = new java.util.HashMap<String, Object>(Map.of("action", action, "id", id, "size", 100, "ex", "NYSP",
                "price", price));
        if (origId != null) {
            order.put("origId", origId);
        }
        if (side != null) {
            order.putAll(Map.of("side", side, "symbol", symbol));
        }
        return order;
    }

    private void post(String path, Object body) {
        assertTrue(http.postForEntity(path, body, String.class).getStatusCode().is2xxSuccessful(), path);
    }

    private static void await(BooleanSupplier condition) {
        // 150 tries of 100 ms give at most about 15 seconds. The last check runs once more, so a
        // condition still false fails the test.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
