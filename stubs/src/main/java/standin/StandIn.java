// Stand-in for the two hosts the service talks to and that this machine lacks: TWS / IB Gateway
// (market data, over the line protocol of the ApiController stand-in) and a broker's FIX 4.4
// acceptor (QuickFIX/J, settings in broker.cfg). Both share one book of per-symbol bid, ask,
// volume and imbalance, loaded from a CSV (symbol,bid,ask,volume,imbalance) and changed by lines
// typed on standard input: "SYMBOL FIELD VALUE", FIELD one of bid, ask, volume, imbalance.
// Symbols are keyed as IB spells them ("C PRN"); FIX sends that as 55=C 65=PRN, the service's
// own key is "C.PRN": all three reach the same entry.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import quickfix.Acceptor;
import quickfix.DefaultMessageFactory;
import quickfix.FieldNotFound;
import quickfix.IncorrectTagValue;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.SocketAcceptor;
import quickfix.UnsupportedMessageType;
import quickfix.field.AvgPx;
import quickfix.field.ClOrdID;
import quickfix.field.CumQty;
import quickfix.field.CxlRejResponseTo;
import quickfix.field.ExecID;
import quickfix.field.ExecType;
import quickfix.field.LastPx;
import quickfix.field.LastQty;
import quickfix.field.LeavesQty;
import quickfix.field.MsgType;
import quickfix.field.OrdStatus;
import quickfix.field.OrdType;
import quickfix.field.OrderID;
import quickfix.field.OrderQty;
import quickfix.field.OrigClOrdID;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.field.SymbolSfx;
import quickfix.field.Text;
import quickfix.fix44.ExecutionReport;
import quickfix.fix44.MessageCracker;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.OrderCancelReject;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

public class StandIn extends MessageCracker implements quickfix.Application {

    public static class Quote {
        public double bid;
        public double ask;
        public long volume;
        public long imbalance;
    }

    public static class Order {
        public final String orderId;
        public final String symbol;
        public final String suffix;
        public final char side;
        public final boolean market;
        final SessionID session;
        public String clOrdId;
        public double qty;
        public double price;
        public double cumQty;
        public char status = OrdStatus.NEW;

        Order(String orderId, NewOrderSingle m, SessionID session) throws FieldNotFound {
            this.orderId = orderId;
            this.symbol = m.getSymbol().getValue();
            this.suffix = m.isSetSymbolSfx() ? m.getSymbolSfx().getValue() : null;
            this.side = m.getSide().getValue();
            this.market = m.getOrdType().getValue() == OrdType.MARKET;
            this.session = session;
            this.clOrdId = m.getClOrdID().getValue();
            this.qty = m.getOrderQty().getValue();
            this.price = m.isSetPrice() ? m.getPrice().getValue() : 0;
        }

        String key() {
            return suffix == null ? symbol : symbol + " " + suffix;
        }

        boolean resting() {
            return !market && status == OrdStatus.NEW;
        }

        boolean marketable(Quote q) {
            return side == Side.BUY ? q.ask > 0 && q.ask <= price : q.bid > 0 && q.bid >= price;
        }
    }

    private record Subscriber(PrintWriter out, String reqId) {
    }

    private static final List<String> FIELDS = List.of("bid", "ask", "volume", "imbalance");

    private final Map<String, Quote> book = new HashMap<>();
    /** Every order by its current ClOrdID (a cancel or replace moves it to the request's). */
    public final Map<String, Order> orders = new HashMap<>();
    private final Map<String, List<Subscriber>> subscribers = new HashMap<>();
    private final String idPrefix = Long.toString(System.currentTimeMillis(), 36) + "-";
    private final AtomicLong lastId = new AtomicLong();
    private Acceptor acceptor;
    private ServerSocket tws;

    public static void main(String[] args) throws Exception {
        var standIn = new StandIn(Path.of(args[0]));
        standIn.start(Path.of(args[1]), Integer.parseInt(args[2]));
        System.out.println("Stand-in ready. Type SYMBOL FIELD VALUE (bid, ask, volume, imbalance).");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                standIn.type(line);
            }
        }
    }

    public StandIn(Path bookCsv) throws IOException {
        for (String line : Files.readAllLines(bookCsv)) {
            String[] f = line.split(",");
            if (f.length == 5 && !"symbol".equals(f[0])) {
                Quote q = quote(f[0]);
                q.bid = Double.parseDouble(f[1]);
                q.ask = Double.parseDouble(f[2]);
                q.volume = Long.parseLong(f[3]);
                q.imbalance = Long.parseLong(f[4]);
            }
        }
    }

    public void start(Path fixSettings, int twsPort) throws Exception {
        acceptor = new SocketAcceptor(this, new MemoryStoreFactory(), new SessionSettings(fixSettings.toString()),
                new DefaultMessageFactory());
        acceptor.start();
        tws = new ServerSocket();
        tws.setReuseAddress(true);
        tws.bind(new InetSocketAddress("localhost", twsPort));
        new Thread(this::acceptTws, "tws-accept").start();
    }

    public void stop() throws IOException {
        acceptor.stop(true);
        tws.close();
    }

    /** A typed line "SYMBOL FIELD VALUE": changes the book, tells subscribers, fills crossed limits. */
    public synchronized void type(String line) {
        String[] p = line.trim().split("\\s+");
        String field = p.length < 3 ? "" : p[p.length - 2].toLowerCase();
        if (!FIELDS.contains(field) || !p[p.length - 1].matches("-?[0-9.]+")) {
            System.out.println("Usage: SYMBOL FIELD VALUE, FIELD one of " + FIELDS);
            return;
        }
        String key = key(String.join(" ", Arrays.copyOf(p, p.length - 2)));
        double value = Double.parseDouble(p[p.length - 1]);
        Quote q = quote(key);
        switch (field) {
            case "bid" -> q.bid = value;
            case "ask" -> q.ask = value;
            case "volume" -> q.volume = (long) value;
            default -> q.imbalance = (long) value;
        }
        subscribers.getOrDefault(key, List.of()).forEach(s -> tick(s, field, q));
        orders.values().stream().filter(o -> o.resting() && o.key().equals(key) && o.marketable(q)).toList()
                .forEach(o -> fill(o, o.price));
    }

    private static String key(String symbol) {
        return symbol.trim().replace('.', ' ');
    }

    private Quote quote(String symbol) {
        return book.computeIfAbsent(key(symbol), k -> new Quote());
    }

    // ---- TWS side

    private void acceptTws() {
        try {
            while (true) {
                Socket s = tws.accept();
                new Thread(() -> serveTws(s), "tws-client").start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void serveTws(Socket s) {
        PrintWriter out = null;
        try (s; var in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("TWS << " + line);
                String[] p = line.split(" ", 6);
                synchronized (this) {
                    if ("REQ".equals(p[0])) {
                        var subscriber = new Subscriber(out, p[1]);
                        subscribers.computeIfAbsent(key(p[5]), k -> new ArrayList<>()).add(subscriber);
                        Quote q = quote(p[5]);
                        FIELDS.forEach(f -> tick(subscriber, f, q));
                    } else if ("CANCEL".equals(p[0])) {
                        PrintWriter client = out;
                        subscribers.values().forEach(l -> l.removeIf(x -> x.out == client && x.reqId.equals(p[1])));
                    }
                }
            }
        } catch (IOException closed) {
            // the service disconnected
        }
        PrintWriter client = out;
        synchronized (this) {
            subscribers.values().forEach(l -> l.removeIf(x -> x.out == client));
        }
    }

    /** Volume goes out in hundreds, as IB sends it. */
    private static void tick(Subscriber s, String field, Quote q) {
        s.out.println(switch (field) {
            case "bid" -> "PRICE " + s.reqId + " BID " + q.bid;
            case "ask" -> "PRICE " + s.reqId + " ASK " + q.ask;
            case "volume" -> "SIZE " + s.reqId + " VOLUME " + q.volume / 100.0;
            default -> "SIZE " + s.reqId + " AUCTION_IMBALANCE " + q.imbalance;
        });
    }

    // ---- FIX side

    @Override
    public synchronized void onMessage(NewOrderSingle m, SessionID session) throws FieldNotFound {
        Order o = new Order(idPrefix + lastId.incrementAndGet(), m, session);
        orders.put(o.clOrdId, o);
        send(report(o, ExecType.NEW, 0, 0), o);
        Quote q = quote(o.key());
        double marketPrice = o.side == Side.BUY ? q.ask : q.bid;
        if (o.market && marketPrice <= 0) {
            o.status = OrdStatus.REJECTED;
            var r = report(o, ExecType.REJECTED, 0, 0);
            r.set(new Text("No price for " + o.key()));
            send(r, o);
        } else if (o.market || o.marketable(q)) {
            fill(o, o.market ? marketPrice : o.price);
        }
    }

    @Override
    public synchronized void onMessage(OrderCancelRequest m, SessionID session) throws FieldNotFound {
        Order o = openOrder(m, CxlRejResponseTo.ORDER_CANCEL_REQUEST, session);
        if (o != null) {
            String orig = o.clOrdId;
            o.status = OrdStatus.CANCELED;
            moveTo(o, m.getClOrdID().getValue());
            var r = report(o, ExecType.CANCELED, 0, 0);
            r.set(new OrigClOrdID(orig));
            send(r, o);
        }
    }

    @Override
    public synchronized void onMessage(OrderCancelReplaceRequest m, SessionID session) throws FieldNotFound {
        Order o = openOrder(m, CxlRejResponseTo.ORDER_CANCEL_REPLACE_REQUEST, session);
        if (o != null) {
            String orig = o.clOrdId;
            moveTo(o, m.getClOrdID().getValue());
            if (m.isSetPrice()) {
                o.price = m.getPrice().getValue();
            }
            if (m.isSetOrderQty()) {
                o.qty = m.getOrderQty().getValue();
            }
            var r = report(o, ExecType.REPLACED, 0, 0);
            r.set(new OrigClOrdID(orig));
            send(r, o);
            if (o.marketable(quote(o.key()))) {
                fill(o, o.price);
            }
        }
    }

    /** The resting order that a cancel or replace names, or null once it is answered with a reject. */
    private Order openOrder(Message m, char responseTo, SessionID session) throws FieldNotFound {
        String orig = m.getString(OrigClOrdID.FIELD);
        Order o = orders.get(orig);
        if (o != null && o.resting()) {
            return o;
        }
        var r = new OrderCancelReject(new OrderID(o == null ? "NONE" : o.orderId), new ClOrdID(m.getString(ClOrdID.FIELD)),
                new OrigClOrdID(orig), new OrdStatus(o == null ? OrdStatus.REJECTED : o.status),
                new CxlRejResponseTo(responseTo));
        r.set(new Text(o == null ? "Unknown order " + orig : "Order " + orig + " is not open"));
        Session.lookupSession(session).send(r);
        return null;
    }

    private void moveTo(Order o, String clOrdId) {
        orders.remove(o.clOrdId);
        o.clOrdId = clOrdId;
        orders.put(clOrdId, o);
    }

    private void fill(Order o, double price) {
        double lastQty = o.qty - o.cumQty;
        o.cumQty = o.qty;
        o.status = OrdStatus.FILLED;
        send(report(o, ExecType.FILL, lastQty, price), o);
    }

    private ExecutionReport report(Order o, char execType, double lastQty, double lastPx) {
        var r = new ExecutionReport(new OrderID(o.orderId), new ExecID(idPrefix + lastId.incrementAndGet()),
                new ExecType(execType), new OrdStatus(o.status), new Side(o.side),
                new LeavesQty(o.status == OrdStatus.NEW ? o.qty - o.cumQty : 0), new CumQty(o.cumQty),
                new AvgPx(o.cumQty > 0 ? lastPx : 0));
        r.set(new ClOrdID(o.clOrdId));
        r.set(new Symbol(o.symbol));
        if (o.suffix != null) {
            r.set(new SymbolSfx(o.suffix));
        }
        r.set(new OrderQty(o.qty));
        if (!o.market) {
            r.set(new Price(o.price));
        }
        r.set(new LastQty(lastQty));
        r.set(new LastPx(lastPx));
        return r;
    }

    private static void send(Message report, Order o) {
        Session.lookupSession(o.session).send(report);
    }

    @Override
    public void onCreate(SessionID sessionId) {
    }

    @Override
    public void onLogon(SessionID sessionId) {
        System.out.println("FIX logon " + sessionId);
    }

    @Override
    public void onLogout(SessionID sessionId) {
        System.out.println("FIX logout " + sessionId);
    }

    @Override
    public void toAdmin(Message message, SessionID sessionId) {
        print("FIX >> ", message);
    }

    @Override
    public void fromAdmin(Message message, SessionID sessionId) {
        print("FIX << ", message);
    }

    @Override
    public void toApp(Message message, SessionID sessionId) {
        print("FIX >> ", message);
    }

    @Override
    public void fromApp(Message message, SessionID sessionId)
            throws FieldNotFound, IncorrectTagValue, UnsupportedMessageType {
        print("FIX << ", message);
        crack(message, sessionId);
    }

    private static void print(String direction, Message message) {
        if (!message.getHeader().getOptionalString(MsgType.FIELD).orElse("").equals(MsgType.HEARTBEAT)) {
            System.out.println(direction + message.toString().replace('\u0001', '|'));
        }
    }
}
