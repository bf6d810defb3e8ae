/*
 * Holds the one ApiController used for market data and guards connecting with ImbalanceTrader's
 * shared isConnectedMarketData flag, so repeated connect calls open a single connection. Host,
 * port and client id come from the tws.* properties.
 */
package rsp;

import com.ib.client.Contract;
import com.ib.controller.ApiController;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The connection to TWS / IB Gateway that market data is requested through.
 */
@Component
public class InteractiveBrokerApiComponent {

    public final ApiController api = new ApiController();
    private final ImbalanceTrader trader = ImbalanceTrader.Instance;

    @Value("${tws.host}")
    private String host;
    @Value("${tws.port}")
    private int port;
    @Value("${tws.client-id}")
    private int clientId;

    public synchronized void connected() {
        // The flag is set only after api.connect returns, so a connect that throws leaves it false
        // and a later call tries again.
        if (!trader.isConnectedMarketData.get()) {
            api.connect(host, port, clientId);
            trader.isConnectedMarketData.set(true);
        }
    }

    public synchronized void disconnected() {
        api.disconnect();
        trader.isConnectedMarketData.set(false);
    }

    /**
     * Describes a US stock routed SMART in USD. The symbol is used as given, so callers must pass
     * IB's spaced form, such as "C PRN".
     */
    public Contract buildContract(String symbol) {
        var contract = new Contract();
        contract.symbol = symbol;
        contract.secType = "STK";
        contract.exchange = "SMART";
        contract.currency = "USD";
        return contract;
    }
}
