/*
 * Turns a table column's Talend type into a field data type description that Jackson writes to
 * lineage JSON, with null fields left out and unknown fields ignored on read. newFieldDataType
 * keeps the column's raw type as originalType and calls convert. convert removes the id prefix,
 * maps the remaining type name onto a DataType and, for numeric types reported as DECIMAL, has
 * addLengthAndPrecision fill in scale and precision. The resulting props map becomes the
 * properties field.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FieldDataType {

    public static enum DataType {
        DATE, TIME, DATETIME, TIMESTAMP, STRING, DOUBLE, DECIMAL, INTEGER, BOOLEAN, BINARY, CUSTOM
    }

    /**
     * Holds the result of convert. props starts as an empty map so addLengthAndPrecision can put
     * into it directly; for non-decimal types it stays empty.
     */
    public static class DataTypeWithProps {
        public DataType dataType;
        public Map<String, Object> props = new HashMap<>();
    }

    @JsonIgnore
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldDataType.class);
    /**
     * Key in the properties map for the total digit count; DECIMAL_PROP_SCALE is the key for
     * digits after the point.
     */
    @JsonIgnore
    public static final String DECIMAL_PROP_PRECISION = "precision";
    @JsonIgnore
    public static final String DECIMAL_PROP_SCALE = "scale";

    @JsonIgnore
    private static String ID_PREFIX = "id_";

    @JsonProperty("type")
    private String type;

    @JsonProperty("originalType")
    private String originalType;

    @JsonProperty("properties")
    private Map<String, Object> properties;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static FieldDataType newFieldDataType(TableColumn col) {
        if (col == null) {
            return null;
        }
        FieldDataType fd = new FieldDataType();
        fd.setOriginalType(col.getType());
        DataTypeWithProps dp = convert(col);
        // convert never sets props to null, so every result gets a properties map, and an empty
        // map is still written under NON_NULL.
        if (dp.props != null) {
            fd.setProperties(dp.props);
        }
        fd.setType(dp.dataType.name());
        return fd;
    }

    /**
     * The column's length becomes the precision and the column's precision becomes the scale, with
     * defaults of 10 and 0 when the value is blank or the literal "null". For example, length "12"
     * and precision "2" give precision 12 and scale 2. A non-numeric value throws
     * NumberFormatException, which passes out through convert.
     */
    static void addLengthAndPrecision(DataTypeWithProps dt, TableColumn col) {
        int scale = 0, precision = 10;
        if (!(StringUtils.isBlank(col.getLength()) || StringUtils.equals(col.getLength(), "null"))) {
            precision = Integer.parseInt(col.getLength());
        }
        if (!(StringUtils.isBlank(col.getPrecision()) || StringUtils.equals(col.getPrecision(), "null"))) {
            scale = Integer.parseInt(col.getPrecision());
        }
        dt.props.put(DECIMAL_PROP_SCALE, scale);
        dt.props.put(DECIMAL_PROP_PRECISION, precision);
    }

    public static DataTypeWithProps convert(TableColumn col) {
        // StringUtils.remove removes every occurrence of the prefix, not only a leading one, and
        // returns null for a null type, which the next check handles. For example, "id_BigDecimal"
        // becomes "BigDecimal".
        String t = StringUtils.remove(col.getTalend_type(), ID_PREFIX);
        if (t == null) {
            LOGGER.info("FieldDataType, set default type, talend_type is null, col: {}", col);
            t = "String";
        }
        DataTypeWithProps dt = new DataTypeWithProps();
        // Byte, Character, Float, Long, Short and BigDecimal all become DECIMAL with scale and
        // precision. Double stays DOUBLE. Any other name, for example "List", becomes CUSTOM and
        // is logged. The col argument must be non-null.
        switch (t) {
        case "String":
            dt.dataType = DataType.STRING;
            return dt;
        case "Boolean":
            dt.dataType = DataType.BOOLEAN;
            return dt;
        case "Byte":
            dt.dataType = DataType.DECIMAL;
            addLengthAndPrecision(dt, col);
            return dt;
        case "Character":
            dt.dataType = DataType.DECIMAL;
            addLengthAndPrecision(dt, col);
            return dt;
        case "Date":
            dt.dataType = DataType.DATE;
            return dt;
        case "Double":
            dt.dataType = DataType.DOUBLE;
            return dt;
        case "Float":
            dt.dataType = DataType.DECIMAL;
            addLengthAndPrecision(dt, col);
            return dt;
        case "Integer":
            dt.dataType = DataType.INTEGER;
            return dt;
        case "byte[]":
            dt.dataType = DataType.BINARY;
            return dt;
        case "Long":
            dt.dataType = DataType.DECIMAL;
            addLengthAndPrecision(dt, col);
            return dt;
        case "Short":
            dt.dataType = DataType.DECIMAL;
            addLengthAndPrecision(dt, col);
            return dt;
        case "BigDecimal":
            dt.dataType = DataType.DECIMAL;
            addLengthAndPrecision(dt, col);
            return dt;
        default:
            LOGGER.info("Can not convert table column to FieldDataType, col: {}", col);
            dt.dataType = DataType.CUSTOM;
            return dt;
        }
    }

}
