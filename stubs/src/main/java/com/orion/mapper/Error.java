/*
 * Stand-in for an error of the mapping engine (see Mapper): only the getters SymphoniaConverter reads.
 */
package com.orion.mapper;

public class Error {
    private final int severityLevel;
    private final int errorNumber;
    private final String source;
    private final String description;

    public Error(int severityLevel, int errorNumber, String source, String description) {
        this.severityLevel = severityLevel;
        this.errorNumber = errorNumber;
        this.source = source;
        this.description = description;
    }

    public int GetSeverityLevel() {
        return severityLevel;
    }

    public int GetErrorNumber() {
        return errorNumber;
    }

    public String GetSource() {
        return source;
    }

    public String GetDescription() {
        return description;
    }
}
