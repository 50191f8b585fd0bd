/*
 * Contract for producing string identifiers, failing with ProcessingException.
 */
package net.zalnoren.common.utils;

import net.zalnoren.common.exception.ProcessingException;

public interface IdGenerator {
    public String getId() throws ProcessingException;
}
