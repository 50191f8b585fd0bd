/*
 * Stand-in for the mapping engine that SymphoniaConverter drives; the engine is not served by any
 * registry. It holds only the members the converter calls: a definition file of "from=to" lines
 * is applied to the input as text replacements.
 */
package com.orion.mapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Mapper {

    private final Map<String, String> rules = new LinkedHashMap<String, String>();
    private final Map<String, VARIANT> options = new HashMap<String, VARIANT>();
    private final Map<String, String> globalVars = new HashMap<String, String>();
    private List<Error> errors = new ArrayList<Error>();
    private boolean stopped;

    /** Reads the "from=to" lines of a definition file; false when it can't be read. */
    public boolean LoadDefinition(String path) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        rules.clear();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                rules.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return true;
    }

    public boolean setOption(String name, VARIANT value) {
        options.put(name, value);
        return true;
    }

    /** Applies the definition's lines to the input; null, with an error recorded, when none matched. */
    public String Map(String input) {
        errors = new ArrayList<Error>();
        if (stopped) {
            stopped = false;
            errors.add(new Error(2, 2, "Mapper", "mapping stopped"));
            return null;
        }
        String output = input;
        boolean matched = false;
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            if (output.contains(rule.getKey())) {
                output = output.replace(rule.getKey(), rule.getValue());
                matched = true;
            }
        }
        if (!matched) {
            errors.add(new Error(2, 1, "Mapper", "no rule matches the input"));
            return null;
        }
        return output;
    }

    /** The errors of the last {@link #Map(String)}. */
    public List<Error> GetErrors() {
        return errors;
    }

    public void SetGlobalVarInitialValue(String name, String value) {
        globalVars.put(name, value);
    }

    public VARIANT GetGlobalVarFinalValue(String name) {
        String value = globalVars.get(name);
        return value == null ? new VARIANT() : new VARIANT(value);
    }

    /** Makes the next {@link #Map(String)} fail. */
    public void StopAllMappings() {
        stopped = true;
    }
}
