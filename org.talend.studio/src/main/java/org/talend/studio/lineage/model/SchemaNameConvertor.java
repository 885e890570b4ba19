/*
 * Enumerates three case conversions for schema names, each carrying a display name and an int
 * code. getByValue maps a code back to a constant, and convertSchemaName applies the conversion.
 */
package org.talend.studio.lineage.model;

/**
 * Converts the case of table and column names.
 * 
 */
public enum SchemaNameConvertor {

    DEFAULT("DEFAULT", 0),

    UPPERCASE("UPPERCASE", 1),

    LOWERCASE("LOWERCASE", 2);

    private String name;

    private int value;

    private SchemaNameConvertor(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Any code other than 1 or 2, e.g. 0 or 7, falls back to DEFAULT.
     */
    public static SchemaNameConvertor getByValue(int value) {
        if (UPPERCASE.getValue() == value) {
            return UPPERCASE;
        } else if (LOWERCASE.getValue() == value) {
            return LOWERCASE;
        } else {
            return DEFAULT;
        }
    }

    /**
     * Null is returned unchanged, and DEFAULT returns the input as is. The case changes use the
     * default locale.
     */
    public String convertSchemaName(String name) {
        if (name != null) {
            if (getValue() == UPPERCASE.getValue()) {
                return name.toUpperCase();
            } else if (getValue() == LOWERCASE.getValue()) {
                return name.toLowerCase();
            }
        }
        return name;
    }
}
