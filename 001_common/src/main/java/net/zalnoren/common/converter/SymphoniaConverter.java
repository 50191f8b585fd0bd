/*
 * Wraps a Mapper from com.orion.mapper: construction loads a mapping definition and sets an
 * output-validation option, and convert runs the mapping and turns a failed run into a
 * ProcessingException listing the mapper's errors. Global variables can be seeded before a run and
 * read back afterwards, and stopConversion halts mappings in progress.
 */
package net.zalnoren.common.converter;

import com.orion.mapper.Mapper;
import com.orion.mapper.VARIANT;

import java.util.Iterator;

import net.zalnoren.common.exception.ZalnoRenException;
import net.zalnoren.common.exception.ProcessingException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;

public class SymphoniaConverter implements Converter {

    protected Mapper mapper;

    private String definition;

    private final boolean validateOutput;

    /**
     * When true, convert reports only the first mapper error instead of all of them.
     */
    public static boolean firstErrorOnly;

    /**
     * Output validation is on by default.
     */
    public SymphoniaConverter(String definition) {
        this(definition, true);
    }

    /**
     * A definition that fails to load or configure makes the constructor throw
     * IllegalArgumentException.
     */
    public SymphoniaConverter(String definition, boolean validateOutput) {
        boolean previous = firstErrorOnly;
        this.mapper = new Mapper();
        this.definition = definition;
        this.validateOutput = validateOutput;
        this.init();
        if (ZalnoRenException.a) {
            firstErrorOnly = !previous;
        }
    }

    /**
     * Called from the constructor, so an override in a subclass runs before the subclass's own
     * fields are set. Either a failed definition load or a rejected option throws
     * IllegalArgumentException.
     */
    protected void init() {
        boolean previous = firstErrorOnly;
        if (!this.mapper.LoadDefinition(this.definition)) {
            throw new IllegalArgumentException(decode("") + this.definition);
        }
        if (this.validateOutput) {
            if (!this.mapper.setOption(decode(""), new VARIANT(true))) {
                throw new IllegalArgumentException(decode(""));
            }
        } else if (!this.mapper.setOption(decode(""), new VARIANT(false))) {
            throw new IllegalArgumentException(decode(""));
        }
        if (previous) {
            ZalnoRenException.a = !ZalnoRenException.a;
        }
    }

    /**
     * Rejects null or empty input. A null result from Map means failure, and the mapper's errors
     * are collected into one line each: severity, number, source and description.
     */
    public String convert(String input) throws ProcessingException {
        Validate.notEmpty(input, decode(""));
        String output = this.mapper.Map(input);
        if (output != null) {
            return output;
        }
        Iterator iterator = this.mapper.GetErrors().iterator();
        StringBuffer stringBuffer = new StringBuffer(decode(""));
        while (iterator.hasNext()) {
            com.orion.mapper.Error error = (com.orion.mapper.Error) iterator.next();
            stringBuffer.append(decode("")).append(error.GetSeverityLevel()).append(decode(""));
            stringBuffer.append(decode("")).append(error.GetErrorNumber()).append(decode(""));
            stringBuffer.append(decode("")).append(error.GetSource()).append(decode(""));
            stringBuffer.append(error.GetDescription()).append("\n");
            // With firstErrorOnly set, the loop stops after the first error. An empty error list
            // leaves only the message prefix.
            if (!firstErrorOnly) continue;
            break;
        }
        throw new ProcessingException(stringBuffer.toString());
    }

    /**
     * Converts the final VARIANT by its type code: 1 gives String, 2 Integer, 3 Double, 4 Boolean
     * and 5 the binary value, so type 2 with m_iValue 7 returns Integer 7. Any other code returns
     * null.
     */
    public Object getGlobalVarValue(String name) {
        VARIANT variant = this.mapper.GetGlobalVarFinalValue(name);
        switch (variant.m_vType) {
            case 1: {
                return variant.m_sValue;
            }
            case 2: {
                return new Integer(variant.m_iValue);
            }
            case 3: {
                return new Double(variant.m_dValue);
            }
            case 4: {
                return new Boolean(variant.m_blValue);
            }
            case 5: {
                return variant.m_binValue;
            }
        }
        return null;
    }

    /**
     * A blank name or value is silently ignored, leaving the variable's initial value as it was.
     */
    public void setGlobalVarValue(String name, String value) {
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
            this.mapper.SetGlobalVarInitialValue(name, value);
        }
    }

    public void stopConversion() {
        this.mapper.StopAllMappings();
    }

    public boolean isValidateOutput() {
        return this.validateOutput;
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String string) {
        // Uses the same rotating five-key XOR as the other classes, with this class's own key
        // values.
        char[] chars = string.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 125;
                    break;
                }
                case 1: {
                    key = 103;
                    break;
                }
                case 2: {
                    key = 110;
                    break;
                }
                case 3: {
                    key = 20;
                    break;
                }
                default: {
                    key = 16;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars);
    }
}
