/*
 * Contract for a source of generated strings, one per generate call.
 */
package net.zalnoren.common.utils;

public interface RandomStringGenerator {
    public String generate();
}
