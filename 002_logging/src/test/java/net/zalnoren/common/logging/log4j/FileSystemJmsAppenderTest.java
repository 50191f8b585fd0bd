/*
 * Tests that the appender forwards events already queued as files to a JMS topic. The test starts
 * an in-VM ActiveMQ broker, subscribes to the topic, writes two event files, then configures the
 * appender through JNDI and activates it. It expects both events in order, then waits for the
 * queue directory to empty. The finally block closes the appender, connection and broker in that
 * order.
 */
package net.zalnoren.common.logging.log4j;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemJmsAppenderTest {

    @TempDir
    File dir;

    @Test
    void publishesTheQueuedEventsToTheTopic() throws Exception {
        // The broker is in memory only, with no persistence or JMX, so the test leaves nothing
        // behind.
        BrokerService broker = new BrokerService();
        broker.setBrokerName("appender");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // With create=false the URL reaches the broker started above and does not start another.
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://appender?create=false");
        // ActiveMQ limits which classes an ObjectMessage may deserialize; without this the
        // LoggingEvent could not be read.
        factory.setTrustAllPackages(true);
        TopicConnection connection = factory.createTopicConnection();
        FileSystemJmsAppender appender = new FileSystemJmsAppender();
        try {
            connection.start();
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscription is not durable, so it must exist before the appender sends anything
            // or those messages are lost.
            TopicSubscriber subscriber = session.createSubscriber(session.createTopic("logs"));

            File queueDirectory = new File(dir, "queue");
            // Both files exist before activation, so the appender must send what it finds on
            // start.
            LoggingEventQueueTest.putEvent(queueDirectory, "1", "first");
            LoggingEventQueueTest.putEvent(queueDirectory, "2", "second");
            appender.setQueueDirectory(queueDirectory.getPath());
            appender.setErrorDirectory(new File(dir, "error").getPath());
            appender.setInitialContextFactoryName("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            appender.setProviderURL("vm://appender?create=false");
            appender.setTopicConnectionFactoryBindingName("ConnectionFactory");
            // ActiveMQ's JNDI context creates topic "logs" from the name "dynamicTopics/logs", the
            // same topic the subscriber listens on.
            appender.setTopicBindingName("dynamicTopics/logs");
            appender.setFileSystemPollingPeriod("50");
            appender.activateOptions();
            assertTrue(appender.isInOrder());

            for (String expected : new String[] {"first", "second"}) {
                // Waits up to 5 seconds per message; "first" must arrive before "second".
                Message message = subscriber.receive(5000);
                assertNotNull(message, expected);
                assertEquals(expected, ((LoggingEvent) ((ObjectMessage) message).getObject()).getMessage());
            }
            // A file may be deleted after its message is sent, so this waits up to about 100
            // rounds of 10 ms for the directory to empty.
            for (int i = 0; i < 100 && queueDirectory.list().length > 0; i++) {
                Thread.sleep(10);
            }
            assertTrue(appender.getLoggingEventQueue().isEmpty());
            assertEquals(0, queueDirectory.list().length);
        } finally {
            appender.close();
            connection.close();
            broker.stop();
        }
    }
}
