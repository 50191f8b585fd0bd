/*
 * Tests ActionLogInfo, its wrapper and the log4j pieces around it. An in-memory appender is
 * attached to the action logger and to the wrapper class's logger before each test and removed
 * after, so one list collects events from both. The tests check required constructor fields, that
 * the static log methods send the ActionLogInfo itself as the message, that the wrapper logs and
 * notifies each listener, that a configured renderer writes XML, and that the error handler
 * throws.
 */
package net.zalnoren.common.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.zalnoren.common.logging.log4j.LoggingException;
import net.zalnoren.common.logging.log4j.XStreamLogInfoRenderer;
import net.zalnoren.common.logging.log4j.helpers.ExceptionThrowingErrorHandler;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActionLogInfoTest {

    /** Keeps the events logged to the loggers it is added to. */
    static class Events extends AppenderSkeleton {
        /**
         * The raw events are kept, so tests can read both the message object and the rendered
         * text.
         */
        final List<LoggingEvent> events = new ArrayList<>();

        protected void append(LoggingEvent event) {
            events.add(event);
        }

        public void close() {
        }

        /**
         * Events are stored, not formatted, so no layout is needed.
         */
        public boolean requiresLayout() {
            return false;
        }
    }

    private final Events events = new Events();
    /**
     * A fixed date keeps every constructed info identical between runs.
     */
    private final Date requested = new Date(1500000000000L);

    @BeforeEach
    void listen() {
        Logger.getLogger(ActionLogInfo.LOGGER_NAME).addAppender(events);
        Logger.getLogger(ActionLogInfoWrapper.class).addAppender(events);
        // Root at INFO lets INFO events through to both loggers, which inherit the level.
        Logger.getRootLogger().setLevel(Level.INFO);
    }

    @AfterEach
    void stopListening() {
        // Loggers are static and outlive the test, so the appender must be removed or later tests
        // would feed this list.
        Logger.getLogger(ActionLogInfo.LOGGER_NAME).removeAppender(events);
        Logger.getLogger(ActionLogInfoWrapper.class).removeAppender(events);
    }

    @Test
    void constructionChecksAndToString() {
        // Each call leaves one required value blank or null (product, address, requestor, type,
        // action, date), and each must be refused.
        assertThrows(IllegalArgumentException.class, () -> new ActionLogInfo(" ", "1.2.3.4", "req", "type", "act", requested));
        assertThrows(IllegalArgumentException.class, () -> new ActionLogInfo("prod", "", "req", "type", "act", requested));
        assertThrows(IllegalArgumentException.class, () -> new ActionLogInfo("prod", "1.2.3.4", null, "type", "act", requested));
        assertThrows(IllegalArgumentException.class, () -> new ActionLogInfo("prod", "1.2.3.4", "req", " ", "act", requested));
        assertThrows(IllegalArgumentException.class, () -> new ActionLogInfo("prod", "1.2.3.4", "req", "type", "", requested));
        assertThrows(IllegalArgumentException.class, () -> new ActionLogInfo("prod", "1.2.3.4", "req", "type", "act", null));
        // Order: product, address, requestor, session, type, target, action, date, params,
        // response code, response message, a second date, extra info.
        ActionLogInfo info = new ActionLogInfo("prod", "1.2.3.4", "req", "sess", "type", "target", "act", requested,
                "params", "200", "OK", requested, "info");
        String text = info.toString();
        for (String value : new String[] {"prod", "1.2.3.4", "req", "sess", "type", "target", "act", "params", "200", "OK"}) {
            assertTrue(text.contains(value), value + " in " + text);
        }
        // No installation id is passed, yet one is set.
        assertNotNull(info.getInstallationId());
    }

    @Test
    void staticLogMethodsWriteToTheActionLogger() {
        ActionLogInfo.log("prod", "1.2.3.4", "req", "type", "act", requested);
        ActionLogInfo.log("prod", "1.2.3.4", "req", "sess", "type", "target", "act", requested, "params");
        ActionLogInfo.log(new ActionLogInfo("other", "1.2.3.4", "req", "type", "act", requested));
        assertEquals(3, events.events.size());
        // The message of the event is the ActionLogInfo itself, so its fields can be read back.
        ActionLogInfo second = (ActionLogInfo) events.events.get(1).getMessage();
        assertEquals("sess", second.getSessionId());
        assertEquals("target", second.getTarget());
        assertEquals("params", second.getParamInfo());
        assertEquals("other", ((ActionLogInfo) events.events.get(2).getMessage()).getProductName());
    }

    @Test
    void wrapperLogsAndNotifiesItsListeners() throws Exception {
        ActionLogInfoWrapper wrapper = new ActionLogInfoWrapper();
        wrapper.afterPropertiesSet();
        // afterPropertiesSet logs one event by itself, before any action is logged.
        assertEquals(1, events.events.size());
        wrapper.log("prod", "1.2.3.4", "req", "sess", "type", "target", "act", requested, "params");
        assertEquals(2, events.events.size());

        List<ActionLogInfoEvent> heard = new ArrayList<>();
        // Both listeners add to the same list, so one logged action yields two entries, one per
        // listener.
        wrapper.setEventListeners(new ActionLogInfoListener[] {heard::add, heard::add});
        wrapper.afterPropertiesSet();
        wrapper.log("prod", "1.2.3.4", "req", "sess", "type", "target", "act", requested, "params", "500", "failed",
                requested, "info");
        // Per the counts, the second afterPropertiesSet added no event; only the log call added
        // one.
        assertEquals(3, events.events.size());
        assertEquals(2, heard.size());
        ActionLogInfo info = heard.get(0).getActionLogInfo();
        // The event names the wrapper as its source.
        assertSame(wrapper, heard.get(0).getSource());
        assertEquals("act", info.getAction());
        assertEquals("500", info.getResponseCode());
        assertEquals("failed", info.getResponseMessage());
    }

    @Test
    void rendererWritesTheInfoAsXml() {
        Properties config = new Properties();
        // The key log4j.renderer.<class> makes log4j render ActionLogInfo messages with the
        // XStream renderer.
        config.setProperty("log4j.renderer." + ActionLogInfo.class.getName(), XStreamLogInfoRenderer.class.getName());
        PropertyConfigurator.configure(config);
        ActionLogInfo.log("prod", "1.2.3.4", "req", "type", "act", requested);
        String xml = events.events.get(0).getRenderedMessage();
        // Rendering writes the info as XML with an actionLogInfo root and one element per field.
        assertTrue(xml.startsWith("<actionLogInfo>"), xml);
        assertTrue(xml.contains("<productName>prod</productName>") && xml.contains("<sourceIpAddress>1.2.3.4</sourceIpAddress>")
                && xml.contains("<action>act</action>"), xml);
    }

    @Test
    void errorHandlerThrows() {
        ExceptionThrowingErrorHandler handler = new ExceptionThrowingErrorHandler();
        Exception cause = new Exception("cause");
        // Every error overload throws LoggingException; the message is kept and, where given, the
        // cause as well.
        assertEquals("plain", assertThrows(LoggingException.class, () -> handler.error("plain")).getMessage());
        LoggingException withCause = assertThrows(LoggingException.class, () -> handler.error("coded", cause, 1));
        assertSame(cause, withCause.getCause());
        assertEquals("coded", withCause.getMessage());
        // The last argument, the logging event, may be null.
        assertSame(cause, assertThrows(LoggingException.class, () -> handler.error("event", cause, 1, null)).getCause());
    }
}
