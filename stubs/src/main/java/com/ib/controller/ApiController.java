// Stand-in for the IB Java API's com.ib.controller.ApiController (no registry reached here serves
// the IB API). Written from the project's calls only. It connects over TCP to the TWS stand-in
// (standin.StandIn) and speaks a plain line protocol:
//   sent:     "CLIENT clientId", "REQ reqId secType exchange currency symbol", "CANCEL reqId"
//   received: "PRICE reqId TICKTYPE value", "SIZE reqId TICKTYPE value"
// A reader thread hands each tick to the handler of its request.
package com.ib.controller;

import com.ib.client.Contract;
import com.ib.client.Decimal;
import com.ib.client.TickAttrib;
import com.ib.client.TickType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiController {

    public interface ITopMktDataHandler {
        void tickPrice(TickType tickType, double price, TickAttrib attribs);

        void tickSize(TickType tickType, Decimal size);

        void tickString(TickType tickType, String value);

        void tickSnapshotEnd();

        void marketDataType(int marketDataType);

        void tickReqParams(int tickerId, double minTick, String bboExchange, int snapshotPermissions);
    }

    private final Map<Integer, ITopMktDataHandler> handlers = new ConcurrentHashMap<>();
    private final AtomicInteger lastReqId = new AtomicInteger();
    private Socket socket;
    private PrintWriter out;

    public synchronized void connect(String host, int port, int clientId) {
        try {
            socket = new Socket(host, port);
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot reach TWS at " + host + ":" + port, e);
        }
        out.println("CLIENT " + clientId);
        Socket s = socket;
        Thread reader = new Thread(() -> read(s), "ib-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void disconnect() {
        handlers.clear();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    /**
     * genericTickList, snapshot and regulatorySnapshot are ignored in this stub, which always
     * streams; the IB API's ApiController asks TWS for a one-time snapshot when snapshot is true.
     */
    public synchronized void reqTopMktData(Contract contract, String genericTickList, boolean snapshot,
                                           boolean regulatorySnapshot, ITopMktDataHandler handler) {
        int reqId = lastReqId.incrementAndGet();
        handlers.put(reqId, handler);
        out.println(String.join(" ", "REQ", Integer.toString(reqId), contract.secType, contract.exchange,
                contract.currency, contract.symbol));
    }

    public synchronized void cancelTopMktData(ITopMktDataHandler handler) {
        handlers.entrySet().removeIf(e -> {
            if (e.getValue() != handler) {
                return false;
            }
            if (out != null) {
                out.println("CANCEL " + e.getKey());
            }
            return true;
        });
    }

    /**
     * This stub only ever calls tickPrice and tickSize, so tickSnapshotEnd, tickString,
     * marketDataType and tickReqParams are never invoked here, unlike the IB API.
     */
    private void read(Socket s) {
        try (var in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] p = line.split(" ");
                ITopMktDataHandler handler = handlers.get(Integer.parseInt(p[1]));
                if (handler == null) {
                    continue;
                }
                try {
                    if ("PRICE".equals(p[0])) {
                        handler.tickPrice(TickType.valueOf(p[2]), Double.parseDouble(p[3]), new TickAttrib());
                    } else {
                        handler.tickSize(TickType.valueOf(p[2]), Decimal.get(Double.parseDouble(p[3])));
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException ignored) {
            // closed by disconnect() or by TWS
        }
    }
}
