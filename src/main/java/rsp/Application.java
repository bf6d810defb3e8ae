/*
 * Runs a Spring Boot REST service that ties together FIX order sending, top-of-book market data
 * and the shared ImbalanceTrader singleton. /start-imbalance reads symbols from export.csv, gives
 * each a VolImb and subscribes one market-data handler per symbol. Until the trader is started,
 * those handlers record volume and auction imbalance in volImbMap. At 15:50:01,
 * calcImbalanceAndVolume ranks the symbols by imbalance as a share of volume and opens a market
 * order for each of the top ones. It then sets started, after which imbalance ticks go straight to
 * the trader. At 15:59:57, active orders are closed; the other endpoints connect, disconnect or
 * toggle simulation.
 */
package rsp;

import com.ib.client.Decimal;
import com.ib.client.TickAttrib;
import com.ib.client.TickType;
import com.ib.controller.ApiController;
import com.mndb.model.Config;
import com.mndb.model.Order;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import quickfix.ConfigError;

@EnableAsync
@SpringBootApplication
@RestController
@EnableScheduling
public class Application {

    private static final Logger log = LogManager.getLogger(Application.class);
    private final FixApiConnector fixApiConnector;
    private final LiveMarketDataComponent marketDataComponent;
    private final InteractiveBrokerApiComponent interactiveBrokerApiComponent;
    /**
     * Same singleton that FixApiConnector.post() wires to itself as delegate, so orders sent
     * through it go out on the FIX session.
     */
    private final ImbalanceTrader imbalanceTrader = ImbalanceTrader.Instance;
    /**
     * Rebuilt on each /start-imbalance before any subscription is made; afterwards the callbacks
     * only read entries and update their atomic values, and calcImbalanceAndVolume reads them.
     */
    private final Map<String, VolImb> volImbMap = new HashMap<>();

    /**
     * One clock shared by every symbol's handler, so the first simulated VOLUME tick past the
     * five-minute mark, for any symbol, resets it for all.
     */
    private long simulateImbalanceChangeTime = System.currentTimeMillis();

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @RequestMapping("/")
    public String index() {
        return "";

    }

    /**
     * Goes through the deprecated orderRequest, which picks the message type from the order's
     * action and drops the order if the session is not logged on.
     */
    @PostMapping("/order")
    public void order(@RequestBody Order order) {
        fixApiConnector.orderRequest(order);
    }


    /**
     * Identical to /order; both call the same connector method.
     */
    @PostMapping("/order-v2")
    public void orderV2(@RequestBody Order order) {
        fixApiConnector.orderRequest(order);
    }

    /**
     * Starts a fresh initiator and waits two seconds for logon; if logon has not completed by
     * then, newOrder logs and sends nothing. Sends a size-1 market buy with id "1", with symbol
     * and exchange defaulting to MFM and NYSP. The session stays open two more seconds before
     * logout.
     */
    @PostMapping("/order-test")
    public void orderTest(@RequestBody Map<String, String> data) throws ConfigError, IOException {
        fixApiConnector.connect();
        try {
            Thread.sleep(2_000);
        } catch (Exception ignored) {
        }
        fixApiConnector.newOrder(Order.MktOrder(
                "1",
                "buy",
                data.getOrDefault("symbol","MFM"),
                1,
                data.getOrDefault("ex","NYSP"),
                null));
        try {
            Thread.sleep(2_000);
        } catch (Exception ignored) {
        }
        fixApiConnector.disconnect();
    }

    /**
     * Limit-order variant that takes its id from the trader's counter; a non-numeric size or price
     * throws NumberFormatException before anything is sent, but after the connect.
     */
    @PostMapping("/order-lmt-test")
    public void orderLmtTest(@RequestBody Map<String,String> data) throws ConfigError, IOException {
        fixApiConnector.connect();
        try {
            Thread.sleep(2_000);
        } catch (Exception ignored) {
        }
        fixApiConnector.newOrder(
                Order.LmtOrder(
                        Integer.toString(imbalanceTrader.nextOrderId()),
                        "buy",
                        data.getOrDefault("symbol","MFM"),
                        Integer.parseInt(data.getOrDefault("size","1")),
                        Double.parseDouble(data.getOrDefault("price", "1")),
                        data.getOrDefault("ex", "NYSP"),
                        null,
                        true)
        );
        try {
            Thread.sleep(2_000);
        } catch (Exception ignored) {
        }
        fixApiConnector.disconnect();
    }

    /**
     * The simulate flag is read only in the VOLUME branch of the handlers, which runs only while
     * the trader is not started.
     */
    @PostMapping("/start-simulation")
    public void startSimulation() {
        imbalanceTrader.simulate.set(true);
    }

    @PostMapping("/stop-simulation")
    public void stopSimulation() {
        imbalanceTrader.simulate.set(false);
    }

    @PostMapping("/force-close")
    public void forceClose() {
        imbalanceTrader.tryToCloseActiveOrders();
    }

    /**
     * Needs ./export.csv with one symbol per line; the file must be read before connecting and
     * subscribing.
     */
    @PostMapping("/start-imbalance")
    public void startImbalance() throws ConfigError, IOException {
        volImbMap.clear();
        Set<String> symbols = new HashSet<>();
        int maxCount = 498;
        int currentCount = 1;

        try (Scanner sc = new Scanner(new File("./export.csv"))) {
            while (sc.hasNextLine()) {
                var symbol = sc.nextLine();
                symbols.add(symbol.replaceAll(" PR", ".PR"));
                if (!(currentCount++ <= maxCount)) {
                    break;
                }
            }
        } catch (FileNotFoundException fnf) {
            // Rethrown as is; by now volImbMap has already been cleared and nothing is connected.
            throw fnf;
        }

        // Every symbol starts with volume and imbalance at zero, so calcImbalanceAndVolume skips
        // it until ticks arrive.
        volImbMap.putAll(symbols.stream().collect(Collectors.toMap(s -> s, s -> new VolImb())));
        fixApiConnector.connect();
        interactiveBrokerApiComponent.connected();

        var listeners = new HashMap<String, ApiController.ITopMktDataHandler>();

        for (String symbol : symbols) {
            listeners.put(symbol, new ApiController.ITopMktDataHandler() {
                // Captures the symbol so each handler knows which VolImb entry and ticker it
                // reports for.
                public final String ticker = symbol;

                @Override
                public void tickPrice(TickType tickType, double price, TickAttrib attribs) {
                    if(tickType == TickType.ASK) {
                        log.info("Symbol {} tickPrice {} ASK", ticker, price);
                    }
                    if(tickType == TickType.BID) {
                        log.info("Symbol {} tickPrice {} BID", ticker, price);
                    }
                }

                @Override
                public void tickSize(TickType tickType, Decimal size) {
                    if(imbalanceTrader.started.get()) {
                        if(tickType == TickType.AUCTION_IMBALANCE) {
                            imbalanceTrader.handleImbalance(ticker, size.value().doubleValue());
                        }
                    } else {
                        if (tickType == TickType.VOLUME) {
                            // Reported size is scaled by 100, e.g. a size of 1234 is stored as
                            // 123400.
                            long volume = size.multiply(Decimal.get(100)).longValue();
                            log.info("Market data symbol {} type {} value {}", ticker, tickType, volume);
                            VolImb v = volImbMap.get(ticker);
                            if (v != null) {
                                v.volume.set(volume);
                                if (imbalanceTrader.simulate.get()) {
                                    // While simulating, a ticker in the first list gets an
                                    // imbalance equal to its volume and one in the second list
                                    // gets the negated volume. Others keep whatever the imbalance
                                    // branch below stored.
                                    if ("ENJ".equalsIgnoreCase(ticker) ||
                                            "SHO.PRI".equalsIgnoreCase(ticker) ||
                                            "C.PRN".equalsIgnoreCase(ticker) ||
                                            "C PRN".equalsIgnoreCase(ticker) ||
                                            "C-N".equalsIgnoreCase(ticker) ||
                                            "ENO".equalsIgnoreCase(ticker) ||
                                            "UNH".equalsIgnoreCase(ticker) ||
                                            "WFC".equalsIgnoreCase(ticker)
                                    ) {
                                        v.imbalance.set(volume);
                                    } else if ("UNH".equalsIgnoreCase(ticker) ||
                                            "BAC".equalsIgnoreCase(ticker) ||
                                            "FBTC".equalsIgnoreCase(ticker)
                                    ) {
                                        v.imbalance.set(-1 * volume);
                                    }
                                    // every five minutes the simulated imbalance may flip its sign
                                    if (System.currentTimeMillis() > simulateImbalanceChangeTime + 300_000) {
                                        simulateImbalanceChangeTime = System.currentTimeMillis();
                                        // Parity of the current millisecond decides, so about half
                                        // the checks flip the sign, and only for the ticker whose
                                        // tick crossed the mark.
                                        if (simulateImbalanceChangeTime % 2 == 0) {
                                            v.imbalance.set(-1 * v.imbalance.get());
                                        }
                                    }
                                }
                            }
                        }


                        // Not an else branch of the VOLUME check, so it is tested on every tick
                        // while not started.
                        if (tickType == TickType.AUCTION_IMBALANCE) {
                            log.info("Market data symbol {} type {} value {}", ticker, tickType, size.value().doubleValue());
                            VolImb v = volImbMap.get(ticker);
                            long imbalance = size.value().longValue();
                            if (v != null) {
                                // Values from -10 to 10 are ignored and the previous imbalance
                                // stays; this matches the same threshold used by the filter in
                                // calcImbalanceAndVolume.
                                if (imbalance < -10 || imbalance > 10) {
                                    v.imbalance.set(imbalance);
                                }
                            }
                        }
                    }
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
            });
            // Subscribes with the handler just created for this symbol.
            interactiveBrokerApiComponent.api.reqTopMktData(interactiveBrokerApiComponent.buildContract(symbol.replaceAll("\\.PR"," PR")), "225,236,233", false, false, listeners.get(symbol));
        }
    }

    @PostMapping("/force-find-imbalance-stocks")
    public void forceCalcImbalanceStocks() {
        // Runs the same selection immediately; each call replaces the order chains of the selected
        // symbols and sends each of them a new market order.
        calcImbalanceAndVolume();
    }

    @PostMapping("/stop-imbalance")
    public void stopImbalance() {
        fixApiConnector.disconnect();
        interactiveBrokerApiComponent.disconnected();
        // Clearing started sends any later ticks back to the collecting mode of the handlers.
        imbalanceTrader.started.set(false);
        marketDataComponent.stop();
    }

    @PostMapping("/start")
    public void start() throws ConfigError, IOException {
        marketDataComponent.start();
        fixApiConnector.connect();
    }

    @PostMapping("/stop")
    public void stop() {
        marketDataComponent.stop();
        fixApiConnector.disconnect();
    }

    @PostMapping("/start-fix")
    public void startFix() throws ConfigError, IOException {
        fixApiConnector.connect();
    }

    @PostMapping("/stop-fix")
    public void stopFix() {
        fixApiConnector.disconnect();
    }

    @PostMapping("/config")
    public void config(@RequestBody Config config) {
        marketDataComponent.confChanged(config);
    }

    @PostMapping("/restart")
    public void restart() throws IOException {
        // Launches ./restart.sh under nohup from the working directory, writing stdout and stderr
        // to restart-log.txt, and returns without waiting for it.
        new ProcessBuilder("nohup", "bash", "./restart.sh").redirectOutput(ProcessBuilder.Redirect.to(new File("restart-log.txt"))).redirectErrorStream(true).start();
    }

    /**
     * One worker thread with a queue of 100; with ThreadPoolTaskExecutor's default abort policy, a
     * task arriving while the queue is full is rejected with an exception.
     */
    @Bean(name = "marketExecutor")
    public Executor marketExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(1);
        executor.setMaxPoolSize(1);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("market-");
        executor.initialize();
        return executor;
    }

    /**
     * Spring cron with seconds: fires daily at 15:59:57, server time.
     */
    @Scheduled(cron = "57 59 15 * * *")
    public void schedule() {
        imbalanceTrader.tryToCloseActiveOrders();
    }

    /**
     * Fires daily at 15:50:01, server time.
     */
    @Scheduled(cron = "1 50 15 * * *")
    public void calcImbalanceAndVolume() {
        var filtered = volImbMap.entrySet().stream().filter(e -> {
                    VolImb vi = e.getValue();
                    // A positive volume is required so the percentage below never divides by zero.
                    return vi.volume.get() > 0 && Math.abs(vi.imbalance.get()) > 10;
                })
                .map(e -> {
                    VolImb vi = e.getValue();
                    // Example: imbalance -5000 and volume 200000 give 5000 / 200000 * 100 = 2.5.
                    double percent = (Math.abs(vi.imbalance.get()) * 1.0 / vi.volume.get()) * 100.0;
                    return Map.entry(e.getKey(), percent);
                })
                .sorted((e1, e2) -> Double.compare(e2.getValue(), e1.getValue()))
                .limit(45).toList();
        log.info("Filtered stocks are {}", filtered);
        filtered.forEach(e -> {
            marketDataComponent.addSymbol(e.getKey());
            VolImb vi = volImbMap.get(e.getKey());
            log.info("Tradable symbol will be {} with imbalance percent {}% imbalance {} and volume {}",
                    e.getKey(), e.getValue(), vi.imbalance.get(), vi.volume.get());
            var oc = new ImbalanceTrader.OrderChain(e.getKey());
            // Replaces any existing chain for the symbol.
            imbalanceTrader.orders.put(e.getKey(), oc);
            oc.isTradable.set(true);
            oc.volume.set(vi.volume.get());
            oc.imbalance.set(vi.imbalance.get());
            // Goes long when the imbalance is above 10; since the filter removed magnitudes of 10
            // or less, any other value is below -10 and produces a short order.
            oc.mkt.set(new ImbalanceTrader.MktOrder(e.getKey(),vi.imbalance.get() > 10, imbalanceTrader.nextOrderId(), imbalanceTrader.defaultSize));
            var mktOrder = oc.mkt.get();
            imbalanceTrader.delegate.newOrder(Order.MktOrder(
                    Integer.toString(mktOrder.orderId),
                    mktOrder.isLong() ? "buy" : "sell_short",
                    mktOrder.symbol,
                    mktOrder.size,
                    imbalanceTrader.destination,
                    null));

        });
        // Started is set only after all orders are sent; from then on the handlers pass imbalance
        // ticks to handleImbalance instead of updating volImbMap.
        marketDataComponent.start();
        imbalanceTrader.started.set(true);
    }

    public Application(final FixApiConnector fixApiConnector,
                       final LiveMarketDataComponent marketDataComponent,
                       final InteractiveBrokerApiComponent interactiveBrokerApiComponent) {
        this.fixApiConnector = fixApiConnector;
        this.marketDataComponent = marketDataComponent;
        this.interactiveBrokerApiComponent = interactiveBrokerApiComponent;
    }


    /**
     * Per-symbol counters that market-data callbacks write and the scheduled ranking reads.
     */
    public static class VolImb {
        public final AtomicLong volume = new AtomicLong(0L);
        public final AtomicLong imbalance = new AtomicLong(0L);
    }

}
