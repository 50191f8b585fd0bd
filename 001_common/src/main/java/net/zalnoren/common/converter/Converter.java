/*
 * Contract for turning an input string into output, with a way to abort.
 */
package net.zalnoren.common.converter;

import net.zalnoren.common.exception.ProcessingException;

public interface Converter {

    public String convert(String input) throws ProcessingException;

    public void stopConversion();
}
