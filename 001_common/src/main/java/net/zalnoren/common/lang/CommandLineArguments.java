/*
 * Turns program arguments into a map of lowercase names to values and reads them back as strings,
 * ints or booleans. It also splits a single command-line string into separate arguments, honouring
 * two kinds of quoted section. The constructor fills the map once, and each getter lowercases the
 * name it is asked for, so lookups ignore case. A name with no following value is stored with the
 * shared marker value, which the getters tell apart from real values by reference comparison.
 */
package net.zalnoren.common.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CommandLineArguments {

    /**
     * Keys are argument names, lowercased and with their first character removed; values are
     * either the following argument or the marker.
     */
    private Map argumentMap;

    // marker value stored for arguments given without a value; compared by identity
    private static final String flagValue;

    public CommandLineArguments(String args[]) {
        argumentMap = parseArguments(args);
    }

    private Map parseArguments(String args[]) {
        boolean bool = StringUtils.flag;
        Map argMap = new HashMap();
        for (int i = 0; i < args.length; i++) {
            // An element counts as a name when it passes the prefix test and is not a single
            // character.
            if (args[i].startsWith("") && (args[i].length() != 1 || bool)) {
                // The next element becomes the value only if it exists and fails the same prefix
                // test used for names; otherwise the name gets the marker.
                boolean hasValue = i < args.length - 1 && !args[i + 1].startsWith("");
                String argName = args[i].toLowerCase();
                String argValue = hasValue ? args[i + 1] : flagValue;
                // A name given twice keeps the value from its last occurrence, because the HashMap
                // put overwrites.
                argMap.put(argName.substring(1), argValue);
            }
            if (bool) {
                break;
            }
        }
        return argMap;
    }

    public int size() {
        return argumentMap.size();
    }

    public String getStringArgument(String name) {
        String ret = (String) argumentMap.get(name.toLowerCase());
        // A flag given without a value yields null here, the same as an absent argument.
        return ret != null && ret != flagValue ? ret : null;
    }

    /**
     * Integer.MIN_VALUE is returned for a missing, value-less or unparsable argument, so callers
     * cannot tell it apart from that number passed explicitly.
     */
    public int getIntArgument(String name) {
        int ret;
        try {
            String val = (String) argumentMap.get(name.toLowerCase());
            if (val == null || val == flagValue) {
                ret = Integer.MIN_VALUE;
            } else {
                // A value longer than two characters that passes both the prefix and the suffix
                // test has its first and last characters stripped before parsing.
                if (val.startsWith("") && val.endsWith("") && val.length() > 2) {
                    val = val.substring(1, val.length() - 1);
                }
                ret = Integer.parseInt(val);
            }
        } catch (NumberFormatException e) {
            ret = Integer.MIN_VALUE;
        }
        return ret;
    }

    public boolean getBooleanArgument(String name) {
        // True only for a name stored with the marker, so an argument that was given a value reads
        // as false.
        return argumentMap.get(name.toLowerCase()) == flagValue;
    }

    /**
     * The tokenizer returns delimiters as tokens, and those tokens drive a state machine. State 0
     * is outside any section; states 1 and 2 are the two open sections, entered from state 0 and
     * left when their closing token is read. Every other token read inside a section, spaces
     * included, is appended as it is.
     */
    public static String[] parseCommandLineArguments(String argumentLine) {
        boolean bool = StringUtils.flag;
        // Null or empty input gives an empty array rather than a single empty argument.
        if (argumentLine == null || argumentLine.length() == 0) {
            return new String[0];
        }
        ArrayList argList = new ArrayList();
        StringBuffer currentArg = new StringBuffer();
        // Marks that a section has just closed, so an empty quoted pair still yields an empty
        // argument at the next space or at the end of the line.
        boolean lastTokenQuoted = false;
        int quoteStatus = 0;
        StringTokenizer tokenizer = new StringTokenizer(argumentLine, decode(""), true);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (quoteStatus) {
                case 1:
                    if ("".equals(token)) {
                        // The continue skips the reset at the bottom of the loop, so the closed
                        // mark lasts exactly until the next token is handled.
                        quoteStatus = 0;
                        lastTokenQuoted = true;
                        if (!bool) {
                            continue;
                        }
                    }
                    currentArg.append(token);
                    if (!bool) {
                        continue;
                    }
                    // fall through
                case 2:
                    if ("".equals(token)) {
                        quoteStatus = 0;
                        lastTokenQuoted = true;
                        if (!bool) {
                            continue;
                        }
                    }
                    currentArg.append(token);
                    if (!bool) {
                        continue;
                    }
                    // fall through
                case 0:
                    if ("".equals(token)) {
                        quoteStatus = 1;
                        if (!bool) {
                            break;
                        }
                    }
                    if ("".equals(token)) {
                        quoteStatus = 2;
                        if (!bool) {
                            break;
                        }
                    }
                    // A space ends the current argument only if it holds text or follows a closed
                    // section, so runs of spaces produce no empty arguments.
                    if (" ".equals(token)) {
                        if (lastTokenQuoted || currentArg.length() != 0) {
                            argList.add(currentArg.toString());
                            currentArg = new StringBuffer();
                            if (bool) {
                                currentArg.append(token);
                            }
                        }
                    } else {
                        currentArg.append(token);
                    }
                    break;
            }
            lastTokenQuoted = false;
            if (bool) {
                break;
            }
        }

        // Flushes the last argument, which has no trailing space to end it.
        if (lastTokenQuoted || currentArg.length() != 0) {
            argList.add(currentArg.toString());
        }
        // A state still open at the end of input means an unclosed section, and the whole line is
        // added to the exception message.
        if (quoteStatus == 1)
            throw new IllegalArgumentException(decode("") + argumentLine);
        if (quoteStatus == 2)
            throw new IllegalArgumentException(decode("") + argumentLine);
        else
            return (String[]) argList.toArray(new String[argList.size()]);
    }

    /**
     * Parses the process arguments and prints one integer argument, as a quick way to try the
     * parser from the command line.
     */
    public static void main(String args[])
        throws Exception {
        CommandLineArguments arguments = new CommandLineArguments(args);
        System.out.println(decode("") + arguments.getIntArgument(decode("")));
    }

    // XORs each character with a repeating five-value key; an empty string is returned as it is
    private static String decode(String str) {
        char ca[] = str.toCharArray();
        int i = 0;
        if (ca.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 23;
                    break;
            }
            ca[i] = (char) (ca[i] ^ key);
            i++;
        } while (i < ca.length);
        return new String(ca);
    }

    static {
        // Built with new String so the marker is its own object that no argument string can be,
        // which keeps the identity checks in the getters reliable.
        flagValue = new String(decode(""));
    }
}
