/*
 * Collects texts reported under a subject, counting how often each text repeats, and later sends
 * one mail per subject listing each distinct text with its count. addToSummary fills the nested
 * map and buildSummaryMessages drains it, both synchronized on the instance; sendSummaryMessages
 * then sends the built messages outside that lock. The template message and the sender must be set
 * through their setters before anything is sent.
 */
package net.zalnoren.common.mail;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.zalnoren.common.exception.ZalnoRenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

public class SummaryMailer {
    private static final Logger logger;
    static Class summaryMailerClass;
    /**
     * Maps each subject to an inner map from text to its Integer count; the counts are cleared
     * after each build, but the subject keys stay.
     */
    private Map summaries;
    private SimpleMailMessage mailMessage;
    private JavaMailSender mailSender;
    /**
     * Public and mutable, read here and by MailUtils, which can also rewrite it; when true, the
     * build and send loops stop after their first item and addToSummary skips its early returns.
     */
    public static boolean flag = false;

    public SummaryMailer() {
        this.summaries = new HashMap();
    }

    public void setMailMessage(SimpleMailMessage mailMessage) {
        this.mailMessage = mailMessage;
    }

    public SimpleMailMessage getMailMessage() {
        return this.mailMessage;
    }

    public void setMailSender(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    public JavaMailSender getMailSender() {
        return this.mailSender;
    }

    public synchronized void addToSummary(String subject, String text) {
        boolean flag = SummaryMailer.flag;
        // The first report of a subject creates its inner map with count 1, a new text under a
        // known subject starts at 1, and a repeat adds one, so reporting the same pair three times
        // leaves a count of 3.
        if (this.summaries.get(subject) == null) {
            Map newCounts = new HashMap();
            newCounts.put(text, new Integer(1));
            this.summaries.put(subject, newCounts);
            if (!flag) {
                return;
            }

            ZalnoRenException.a = !ZalnoRenException.a;
        }

        Map counts = (Map)this.summaries.get(subject);
        if (counts.get(text) == null) {
            counts.put(text, new Integer(1));
            if (!flag) {
                return;
            }
        }

        int count = ((Integer)counts.get(text)).intValue() + 1;
        counts.put(text, new Integer(count));
    }

    private synchronized List buildSummaryMessages() {
        boolean flag = SummaryMailer.flag;
        List messages = new LinkedList();
        if (this.summaries == null) {
            return messages;
        } else {
            Set entries = this.summaries.entrySet();
            Iterator entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
                Entry entry = (Entry)entryIterator.next();
                if (entry.getKey() != null || flag) {
                    String subject = (String)entry.getKey();
                    if (entry.getValue() != null || flag) {
                        Map counts = (Map)entry.getValue();
                        String text = null;
                        // Lines are numbered from 1 within each subject, in HashMap iteration
                        // order, which is unspecified.
                        int number = 1;
                        Set countEntries = counts.entrySet();
                        Iterator countIterator = countEntries.iterator();

                        while(countIterator.hasNext()) {
                            Entry countEntry = (Entry)countIterator.next();
                            String line = (String)countEntry.getKey();
                            Integer count = (Integer)countEntry.getValue();
                            if (text == null) {
                                // Each line joins its number, the count and the text; later lines
                                // are appended after a separator.
                                text = number++ + decipher("") + count + decipher("") + line;
                                if (!flag) {
                                    continue;
                                }
                            }

                            text = text + decipher("") + number++ + decipher("") + count + decipher("") + line;
                            if (flag) {
                                break;
                            }
                        }

                        // A subject whose counts an earlier build already cleared yields no text
                        // and therefore no message.
                        if (text != null) {
                            // The copy constructor starts from the configured template, so sender,
                            // recipients and other fields come from it, and only the subject and
                            // text change per message.
                            SimpleMailMessage message = new SimpleMailMessage(this.mailMessage);
                            message.setSubject(subject);
                            message.setText(text);
                            messages.add(message);
                        }

                        // Clearing happens here, before any send, so the counts behind a message
                        // that later fails to send are lost rather than retried.
                        counts.clear();
                        if (flag) {
                            return messages;
                        }
                    }
                }
            }

            return messages;
        }
    }

    public void sendSummaryMessages() {
        // Building runs under the instance lock but sending does not, so addToSummary callers are
        // not blocked during mail delivery.
        List messages = this.buildSummaryMessages();
        Iterator iterator = messages.iterator();

        while(iterator.hasNext()) {
            SimpleMailMessage message = (SimpleMailMessage)iterator.next();

            try {
                this.mailSender.send(message);
            } catch (MailException e) {
                logger.error(decipher(""), e);
            }

            if (flag) {
                break;
            }
        }

    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }

    static {
        // Stores the SummaryMailer class object in summaryMailerClass on first use, then creates
        // the logger for it.
        logger = LoggerFactory.getLogger(summaryMailerClass == null ? (summaryMailerClass = SummaryMailer.class) : summaryMailerClass);
    }

    // XOR-decodes an obfuscated string literal with a five-value rolling key.
    private static String decipher(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean checkEnd;
        if (length == 1) {
            checkEnd = false;
        } else {
            checkEnd = true;
        }

        while(true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(chars);
                }

                checkEnd = false;
                continue;
            }

            int key;
            switch(index % 5) {
            case 0:
                key = 101;
                break;
            case 1:
                key = 117;
                break;
            case 2:
                key = 74;
                break;
            case 3:
                key = 45;
                break;
            default:
                key = 86;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
        }
    }
}
