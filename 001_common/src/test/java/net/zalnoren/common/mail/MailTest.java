/*
 * Checks SummaryMailer and MailUtils, the mailer against a GreenMail SMTP server started on a free
 * port before each test. Entries are gathered by subject and sent, and one mail per subject must
 * arrive with repeated entries counted. A send with nothing pending must send nothing, and a later
 * entry must go out on its own. The MailUtils part covers address parsing, message summaries and
 * address formatting.
 */
package net.zalnoren.common.mail;

import static org.junit.jupiter.api.Assertions.*;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class MailTest {

    private GreenMail smtp;

    @BeforeEach
    void startSmtp() {
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    private JavaMailSenderImpl sender(int port) {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("127.0.0.1");
        sender.setPort(port);
        return sender;
    }

    @Test
    void summaryMailerSendsOneMailPerSubjectWithCounts() throws Exception {
        SummaryMailer mailer = new SummaryMailer();
        SimpleMailMessage template = new SimpleMailMessage();
        template.setFrom("mailer@localhost");
        template.setTo("admin@localhost");
        mailer.setMailMessage(template);
        mailer.setMailSender(sender(smtp.getSmtp().getPort()));
        // The same text added twice under one subject must appear once in the body, prefixed by
        // its count, as "2repeated".
        mailer.addToSummary("first", "repeated");
        mailer.addToSummary("first", "repeated");
        mailer.addToSummary("first", "once");
        mailer.addToSummary("second", "other");
        mailer.sendSummaryMessages();

        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(2, received.length);
        // Delivery order between the two subjects isn't fixed, so the first mail is picked by
        // subject.
        MimeMessage first = "first".equals(received[0].getSubject()) ? received[0] : received[1];
        String text = GreenMailUtil.getBody(first);
        assertTrue(text.contains("2repeated") && text.contains("1once"), text);

        // Nothing was added since the last send, so this call must send no mail, and the third
        // mail holds only the later entry.
        mailer.sendSummaryMessages();
        mailer.addToSummary("second", "again");
        mailer.sendSummaryMessages();
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        // The pause gives any wrongly sent extra mail time to arrive, so the count of 3 also
        // proves none was sent.
        Thread.sleep(200);
        received = smtp.getReceivedMessages();
        assertEquals(3, received.length);
        assertEquals("second", received[2].getSubject());
        assertTrue(GreenMailUtil.getBody(received[2]).endsWith("1again"));

        // Nothing is expected to listen on port 1, and sendSummaryMessages must not throw when
        // delivery fails.
        mailer.setMailSender(sender(1));
        mailer.addToSummary("third", "lost");
        mailer.sendSummaryMessages();
    }

    @Test
    void mailUtils() throws Exception {
        MailUtils utils = new MailUtils();
        // Only the first address of the list is returned, without its display name.
        assertEquals("a@x.org", utils.parseFirstEmail("Anna <a@x.org>, b@y.org"));
        assertThrows(AddressException.class, () -> utils.parseFirstEmail(""));

        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress("from@x.org"));
        message.setRecipients(Message.RecipientType.TO, "to@y.org");
        message.setSubject("Subject line");
        String summary = utils.extractSummary(message);
        assertTrue(summary.contains("from@x.org") && summary.contains("to@y.org") && summary.contains("Subject line"), summary);

        InternetAddress[] addresses = InternetAddress.parse("Anna <a@x.org>, b@y.org");
        // The InternetAddress[] overload joins bare addresses with no separator, while the
        // Address[] one keeps display names and separates with a comma and space.
        assertEquals("a@x.orgb@y.org", utils.toString(addresses));
        assertEquals("Anna <a@x.org>, b@y.org", utils.toString(new Address[] {addresses[0], addresses[1]}));
        assertThrows(IllegalArgumentException.class, () -> utils.toString(null));
    }
}
