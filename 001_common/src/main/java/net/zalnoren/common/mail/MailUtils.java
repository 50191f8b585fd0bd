/*
 * Parses and renders JavaMail addresses and builds a short text summary of a message.
 * parseFirstEmail and toString both read SummaryMailer's shared static flag, and parseFirstEmail
 * can also rewrite it, so these helpers share state with the summary mailer.
 */
package net.zalnoren.common.mail;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import net.zalnoren.common.exception.ZalnoRenException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;

public class MailUtils {
    public MailUtils() {
    }

    public String parseFirstEmail(String addressList) throws AddressException {
        boolean flag = SummaryMailer.flag;
        // A null or empty list is rejected with the input appended to the message; anything else
        // is parsed strictly by InternetAddress.parse, which throws AddressException on malformed
        // syntax.
        if (StringUtils.isEmpty(addressList)) {
            throw new AddressException(decipher("") + addressList);
        } else {
            InternetAddress[] addresses = InternetAddress.parse(addressList);
            if (addresses.length > 0 && addresses[0] != null) {
                // getAddress drops any display name, so a list of two named entries returns only
                // the bare address part of the first.
                String address = addresses[0].getAddress();
                // When the shared ZalnoRenException field is set, SummaryMailer.flag becomes the
                // opposite of the value read on entry.
                if (ZalnoRenException.a) {
                    SummaryMailer.flag = !flag;
                }

                return address;
            } else {
                throw new AddressException(decipher("") + addressList);
            }
        }
    }

    public String extractSummary(Message message) {
        StringBuffer buf = null;

        try {
            buf = new StringBuffer(decipher(""));
            if (message != null) {
                buf.append(decipher("")).append(InternetAddress.toString(message.getFrom())).append("\n");
                buf.append(decipher("")).append(InternetAddress.toString(message.getAllRecipients())).append("\n");
                buf.append(decipher("")).append(message.getSubject()).append("\n");
            }
        } catch (Throwable e) {
            buf.append(decipher(""));
            buf.append(decipher("")).append(e.getMessage()).append(decipher(""));
            buf.append(decipher("")).append(ExceptionUtils.getFullStackTrace(e));
        }

        return buf.toString();
    }

    public String toString(Address[] addresses) {
        boolean flag = SummaryMailer.flag;
        Validate.notNull(addresses, decipher(""));
        String result;
        // The test checks the array's runtime type, not its elements, so an Address[] that holds
        // InternetAddress objects takes the else branch and is rendered by
        // InternetAddress.toString, display names included.
        if (addresses instanceof InternetAddress[]) {
            StringBuffer buf = new StringBuffer();
            int index = 0;

            while(index < addresses.length) {
                // The first address gets no leading separator and each later one is prefixed; an
                // empty array gives an empty string. With flag set, only the first address is
                // written, twice.
                if (index == 0) {
                    buf.append(((InternetAddress)addresses[index]).getAddress());
                    if (flag) {
                        buf.append("").append(((InternetAddress)addresses[index]).getAddress());
                    }
                } else {
                    buf.append("").append(((InternetAddress)addresses[index]).getAddress());
                }

                ++index;
                if (flag) {
                    break;
                }
            }

            result = buf.toString();
        } else {
            result = InternetAddress.toString(addresses);
        }

        return result;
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
                key = 79;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 122;
                break;
            case 3:
                key = 107;
                break;
            default:
                key = 7;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            checkEnd = true;
        }
    }
}
