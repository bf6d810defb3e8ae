/*
 * Acts as the QuickFIX/J application behind a single FIX initiator session, sending orders and
 * feeding session events and fills to the shared ImbalanceTrader. At bean creation, post() makes
 * this connector the trader's delegate, so orders the trader sends leave through newOrder.
 * connect() reloads /fix.conf and starts a new initiator. QuickFIX then calls onCreate and
 * onLogon, which store the session that every send method needs. Incoming application messages are
 * de-duplicated by sequence number and ExecID before execution reports reach the trader. Not
 * created under the test profile.
 */
package rsp;

import com.mndb.model.Order;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import quickfix.ConfigError;
import quickfix.DefaultMessageFactory;
import quickfix.DoNotSend;
import quickfix.FieldNotFound;
import quickfix.FileLogFactory;
import quickfix.FileStoreFactory;
import quickfix.IncorrectDataFormat;
import quickfix.IncorrectTagValue;
import quickfix.Initiator;
import quickfix.LogFactory;
import quickfix.Message;
import quickfix.MessageFactory;
import quickfix.MessageStoreFactory;
import quickfix.RejectLogon;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;
import quickfix.StringField;
import quickfix.ThreadedSocketInitiator;
import quickfix.UnsupportedMessageType;
import quickfix.field.ExecID;
import quickfix.field.MsgSeqNum;
import quickfix.field.MsgType;
import quickfix.field.PossDupFlag;
import quickfix.fix44.NewOrderSingle;
import quickfix.fix44.OrderCancelReplaceRequest;
import quickfix.fix44.OrderCancelRequest;

@Component
@Profile({"!test"})
public class FixApiConnector implements quickfix.Application, AppHandler {

    private static final Logger log = LogManager.getLogger(FixApiConnector.class);
    // Null until QuickFIX creates a session; disconnect and isLogon both allow for null.
    private Session defaultSession;
    private Initiator initiator;
    // Sequence number of the last application message that was not dropped as a duplicate; used
    // only for the PossDupFlag check.
    private int lastProcessedSeqNum = 0;
    // Holds every ExecID seen for the life of the bean; reconnecting does not clear it.
    private final Set<String> processedExecIds = new HashSet<>();

    private final ImbalanceTrader trader = ImbalanceTrader.Instance;

    @PostConstruct
    public void post() {
        trader.delegate = this;
    }

    public void connect() throws ConfigError, IOException {
        SessionSettings settings;
        try (var conf = getClass().getResourceAsStream("/fix.conf")) {
            // The assert only runs when assertions are enabled with -ea.
            assert conf != null;
            settings = new SessionSettings(conf);
        }
        MessageStoreFactory storeFactory = new FileStoreFactory(settings);
        LogFactory logFactory = new FileLogFactory(settings);
        MessageFactory messageFactory = new DefaultMessageFactory();
        // The previous initiator is stopped before it is replaced, so only one runs at a time.
        if (initiator != null) {
            initiator.stop();
        }
        initiator = new ThreadedSocketInitiator(this, storeFactory, settings, logFactory, messageFactory);
        initiator.start();
    }

    // Only requests a logout on the session; the initiator is not stopped here, and connect()
    // stops it later.
    public void disconnect() {
        if (null != defaultSession) {
            defaultSession.logout();
        }
    }

    public boolean isLogon() {
        return defaultSession != null && defaultSession.isLoggedOn();
    }


    public void onCreate(SessionID sessionID) {
        log.info("onCreate sessionID: {}", sessionID);
        defaultSession = Session.lookupSession(sessionID);
    }

    // Looks the session up again and tells the trader the order connection is up.
    public void onLogon(SessionID sessionID) {
        defaultSession = Session.lookupSession(sessionID);
        log.info("onLogon");
        trader.changeConnectionOfOrderProcessor(true);
    }

    // The session reference is kept, so isLogon reports false through isLoggedOn rather than
    // through null.
    public void onLogout(SessionID sessionID) {
        log.info("onLogout sessionID: {}", sessionID);
        trader.changeConnectionOfOrderProcessor(false);
    }

    // Strips tag 153 from outgoing NewOrderSingle messages; any exception, such as a missing
    // MsgType, is logged and the message still goes out.
    public void toAdmin(Message message, SessionID sessionID) {
        log.info("toAdmin message: {} sessionID: {}", message, sessionID);
        try {
            String msgType = message.getHeader().getString(MsgType.FIELD);
            if (msgType.equals(MsgType.ORDER_SINGLE)) {
                if (message.isSetField(153)) {
                    log.info("WARNING: Removing unsupported tag 153 from NewOrderSingle");
                    message.removeField(153);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    public void fromAdmin(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, RejectLogon {
        log.info("fromAdmin message: {} sessionID: {}", message, sessionID);
    }

    // Same tag 153 removal, applied to application messages before they are sent.
    public void toApp(Message message, SessionID sessionID) throws DoNotSend {
        log.info("toApp message: {} sessionID: {}", message, sessionID);
        try {
            String msgType = message.getHeader().getString(MsgType.FIELD);
            if (msgType.equals(MsgType.ORDER_SINGLE)) {
                if (message.isSetField(153)) {
                    log.info("WARNING: Removing unsupported tag 153 from NewOrderSingle");
                    message.removeField(153);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    public void fromApp(Message message, SessionID sessionID) throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue, UnsupportedMessageType {
        // Throws FieldNotFound if the header has no sequence number.
        final int msgSeqNum = message.getHeader().getInt(MsgSeqNum.FIELD);
        boolean possDupFlag = false;

        if (message.getHeader().isSetField(PossDupFlag.FIELD)) {
            possDupFlag = message.getHeader().getBoolean(PossDupFlag.FIELD);
        }

        // A resent message with PossDupFlag set is dropped when its number is at or below the last
        // processed one; e.g. with last 40, a resent 38 is ignored and a resent 41 is handled.
        if (possDupFlag && msgSeqNum <= lastProcessedSeqNum) {
            log.info("Дублирано съобщение с PossDupFlag. Игнориране.");
            return;
        }


        if (message.isSetField(ExecID.FIELD)) {
            String execId = message.getString(ExecID.FIELD);
            if (processedExecIds.contains(execId)) {
                log.info("Дублирано съобщение по ExecID. Игнориране. {}", execId);
                return;
            }
            // Recorded before handling, so a report whose handling throws is still treated as
            // seen.
            processedExecIds.add(execId);
        }


        if (MsgType.EXECUTION_REPORT.equals(message.getHeader().getString(MsgType.FIELD))) {
            try {
                trader.handleExecReport(message);
            } catch (Exception e) {
                // The error is only logged, so lastProcessedSeqNum below still advances.
                log.error(String.format("Error while handle execution %s", e.getMessage()), e);
            }
        }
        // Early returns above leave this value unchanged.
        lastProcessedSeqNum = msgSeqNum;
    }

    // Adds set(StringField), which passes the field to setField.
    public static class NewOrderSingleExtend extends NewOrderSingle {
        public void set(StringField field) {
            super.setField(field);
        }
    }

    public static class OrderCancelRequestExtend extends OrderCancelRequest {
        public void set(StringField field) {
            super.setField(field);
        }
    }


    // Dispatches on the action string; an unknown action sends nothing.
    @Deprecated
    public void orderRequest(Order order) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", order);
            return;
        }
        switch (order.getAction()) {
            case "single" -> defaultSession.send(order.toMktOrder());
            case "single-lmt" -> defaultSession.send(order.toLmtOrder());
            case "single-mdf" -> defaultSession.send(order.toMdfOrder());
            case "cancel-pending" -> defaultSession.send(order.toCancelPendingOrder());
        }
    }

    public void cancel(OrderCancelRequest cancel) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", cancel);
            return;
        }
        defaultSession.send(cancel);
    }

    // Also receives any Spring application event of this type, and sends it through the same logon
    // check.
    @EventListener(NewOrderSingleExtend.class)
    public void newOrder(NewOrderSingleExtend order) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", order);
            return;
        }
        defaultSession.send(order);
    }

    // Sends a cancel/replace request, or logs and drops it when not logged on.
    public void mdf(OrderCancelReplaceRequest mdf) {
        if (!isLogon()) {
            log.error("Not connected to FIX. Order will not be executed. Order details: {}", mdf);
            return;
        }
        defaultSession.send(mdf);
    }

}
