package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.apache.commons.codec.binary.StringUtils;

/**
 * JSON model of a mapper's input, output and variable tables. Null arrays are left out when
 * written, and unknown properties are ignored when read.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapperData {

    @JsonProperty("inputTables")
    private MapperTable[] inputTables;

    @JsonProperty("outputTables")
    private MapperTable[] outputTables;

    @JsonProperty("varsTables")
    private MapperTable[] varsTables;

    /**
     * Getter for inputTables.
     *
     * @return the inputTables
     */
    public MapperTable[] getInputTables() {
        return this.inputTables;
    }

    /**
     * Sets the inputTables.
     *
     * @param inputTables the inputTables to set
     */
    public void setInputTables(MapperTable[] inputTables) {
        this.inputTables = inputTables;
    }

    /**
     * Getter for outputTables.
     *
     * @return the outputTables
     */
    public MapperTable[] getOutputTables() {
        return this.outputTables;
    }

    /**
     * Sets the outputTables.
     *
     * @param outputTables the outputTables to set
     */
    public void setOutputTables(MapperTable[] outputTables) {
        this.outputTables = outputTables;
    }

    /**
     * Getter for varsTables.
     *
     * @return the varsTables
     */
    public MapperTable[] getVarsTables() {
        return this.varsTables;
    }

    /**
     * Sets the varsTables.
     *
     * @param varsTables the varsTables to set
     */
    public void setVarsTables(MapperTable[] varsTables) {
        this.varsTables = varsTables;
    }

    /**
     * Whether an input table with the given name exists.
     *
     * @param tableName
     */
    public boolean containInputTable(String tableName) {
        return getInputTable(tableName) != null;
    }

    /**
     * Whether an output table with the given name exists.
     *
     * @param tableName
     */
    public boolean containOutputTable(String tableName) {
        return getOutputTable(tableName) != null;
    }

    public MapperTable getInputTable(String tableName) {
        return getTable(tableName, inputTables);
    }

    public MapperTable getOutputTable(String tableName) {
        return getTable(tableName, outputTables);
    }

    /**
     * 
     * Get table by name from tables array.
     * 
     */
    public static MapperTable getTable(String tableName, MapperTable[] tables) {
        // A null or empty array gives null, the same result as no match. Callers cannot tell "no
        // tables" apart from "no table with that name".
        if (tables == null || tables.length == 0) {
            return null;
        }

        for (MapperTable mt : tables) {
            // This StringUtils.equals is null-safe, so a null tableName matches the first table
            // whose name is null. When names repeat, the first match wins. A null element in the
            // array throws NullPointerException.
            if (StringUtils.equals(tableName, mt.getName())) {
                return mt;
            }
        }
        return null;
    }

    /**
     * 
     * whether input tables contain dynamic column
     * 
     */
    public boolean inputTablesContainsDynamicEntry() {
        // A null inputTables array counts as having no dynamic entry. A null element throws.
        if (this.inputTables != null) {
            for (MapperTable t : this.inputTables) {
                if (t.containsDynamicEntry()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer("{");
        if (this.getInputTables() != null) {
            // The comma is added before every present field, including the first, so the output
            // begins "{,", e.g. "{,inputTables=[...]}".
            sb.append(",");
            sb.append("inputTables=");
            sb.append(Arrays.toString(getInputTables()));
        }

        if (this.getOutputTables() != null) {
            sb.append(",");
            sb.append("outputTables=");
            sb.append(Arrays.toString(getOutputTables()));
        }

        if (this.getVarsTables() != null) {
            sb.append(",");
            // The label is "varTables", not the JSON key "varsTables".
            sb.append("varTables=");
            sb.append(Arrays.toString(getVarsTables()));
        }
        sb.append("}");
        return sb.toString();
    }

}
