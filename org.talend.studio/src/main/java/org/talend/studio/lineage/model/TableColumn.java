/*
 * Describes one table column as bound from JSON, with all its attributes kept as strings, plus an
 * owning Table and a position index that Jackson ignores. Those two are left unset by
 * deserialization and change only through their setters. Besides accessors, the class builds a
 * table-qualified name, copies itself, and derives a QRI node from a table's QRI. It defines
 * equality and hashing over the string attributes plus the owning table's name.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.codec.binary.StringUtils;
import org.talend.studio.qri.QRIBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class TableColumn {

    @JsonProperty("name")
    private String name;

    @JsonProperty("origin_name")
    private String origin_name;

    @JsonProperty("talend_type")
    private String talend_type;

    @JsonProperty("nullable")
    private String nullable;

    @JsonProperty("precision")
    private String precision;

    @JsonProperty("iskey")
    private String iskey;

    @JsonProperty("pattern")
    private String pattern;

    @JsonProperty("length")
    private String length;

    @JsonProperty("type")
    private String type;

    /**
     * After deserialization this stays null until setTable is called, and while it is null
     * getNamePrefixedWithTable returns the bare column name.
     */
    @JsonIgnore
    private Table table;

    /**
     * This is 0 after deserialization. copy() carries it over, but it takes no part in equals,
     * hashCode or toString.
     */
    @JsonIgnore
    private int index;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrigin_name() {
        return this.origin_name;
    }

    public void setOrigin_name(String origin_name) {
        this.origin_name = origin_name;
    }

    public String getTalend_type() {
        return this.talend_type;
    }

    public void setTalend_type(String talend_type) {
        this.talend_type = talend_type;
    }

    public String getNullable() {
        return this.nullable;
    }

    public void setNullable(String nullable) {
        this.nullable = nullable;
    }

    public String getPrecision() {
        return this.precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getIskey() {
        return this.iskey;
    }

    public void setIskey(String iskey) {
        this.iskey = iskey;
    }

    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getLength() {
        return this.length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonIgnore
    public Table getTable() {
        
        return table;
    }

    @JsonIgnore
    public void setTable(Table table) {
        this.table = table;
    }

    @JsonIgnore
    public int getIndex() {
        return this.index;
    }

    @JsonIgnore
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Column "id" in table "customers" gives "customers.id", and with no table it gives just "id".
     * A table whose name is null gives "null.id", since String.format prints null as text.
     */
    public String getNamePrefixedWithTable() {
        if (table == null) {
            return getName();
        } else {
            return String.format("%s.%s", table.getName(), getName());
        }
    }

    /**
     * Shallow copy of every field, including index, so the result equals the original.
     */
    public TableColumn copy() {
        TableColumn col = new TableColumn();
        col.setIndex(this.getIndex());
        col.setIskey(this.getIskey());
        col.setLength(this.getLength());
        col.setName(this.getName());
        col.setNullable(this.getNullable());
        col.setOrigin_name(this.getOrigin_name());
        col.setPattern(this.getPattern());
        col.setPrecision(this.getPrecision());
        // The new column points at the same Table instance, so both columns share one owning
        // table.
        col.setTable(this.getTable());
        col.setTalend_type(this.getTalend_type());
        col.setType(this.getType());

        return col;
    }

    /**
     * Starts at 7, and for each non-null attribute multiplies by 31 and adds that attribute's
     * hash, in the same field order that equals checks. Null attributes are skipped, not mixed in
     * as 0. Index is left out, matching equals.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        if (this.nullable != null) {
            hash = 31 * hash + this.nullable.hashCode();
        }
        if (this.precision != null) {
            hash = 31 * hash + this.precision.hashCode();
        }
        if (this.length != null) {
            hash = 31 * hash + this.length.hashCode();
        }
        if (this.iskey != null) {
            hash = 31 * hash + this.iskey.hashCode();
        }
        if (this.name != null) {
            hash = 31 * hash + this.name.hashCode();
        }
        if (this.origin_name != null) {
            hash = 31 * hash + this.origin_name.hashCode();
        }
        if (this.talend_type != null) {
            hash = 31 * hash + this.talend_type.hashCode();
        }
        if (this.pattern != null) {
            hash = 31 * hash + this.pattern.hashCode();
        }
        if (this.type != null) {
            hash = 31 * hash + this.type.hashCode();
        }
        // Only the table's name is hashed, which keeps this consistent with equals, since equals
        // compares tables by name. A table with a null name adds nothing, so it hashes like no
        // table at all.
        if (this.table != null) {
            if (this.table.getName() != null) {
                hash = 31 * hash + this.table.getName().hashCode();
            }
        }
        return hash;
    }

    /**
     * Two columns are equal when all nine string attributes match, with two nulls counting as a
     * match, and their tables match by name. Index is ignored, so the same column at different
     * positions compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TableColumn)) {
            return false;
        }
        TableColumn that = (TableColumn) o;

        if (!StringUtils.equals(this.getNullable(), that.getNullable())) {
            return false;
        }
        if (!StringUtils.equals(this.getPrecision(), that.getPrecision())) {
            return false;
        }
        if (!StringUtils.equals(this.getLength(), that.getLength())) {
            return false;
        }
        if (!StringUtils.equals(this.getIskey(), that.getIskey())) {
            return false;
        }
        if (!StringUtils.equals(this.getName(), that.getName())) {
            return false;
        }
        if (!StringUtils.equals(this.getOrigin_name(), that.getOrigin_name())) {
            return false;
        }
        if (!StringUtils.equals(this.getTalend_type(), that.getTalend_type())) {
            return false;
        }
        if (!StringUtils.equals(this.getPattern(), that.getPattern())) {
            return false;
        }
        if (!StringUtils.equals(this.getType(), that.getType())) {
            return false;
        }
        // Null against non-null is unequal. Two distinct Table objects count as equal when their
        // names match, including when both names are null.
        if (this.getTable() == null) {
            if (that.getTable() != null) {
                return false;
            }
        } else if (that.getTable() == null) {
            return false;
        } else if (!StringUtils.equals(this.getTable().getName(), that.getTable().getName())) {
            return false;
        }
        return true;
    }

    /**
     * Derives the column's QRI from a copy of the table's QRI builder, appending this column's
     * name as the resource part.
     */
    public QRIBuilder newFieldNodeQRI(QRIBuilder tableNodeQRI) {
        return tableNodeQRI.copy().withResourcePart(this.getName());
    }

    @Override
    public String toString() {
        // The name is always printed, even when null. The table name and each attribute follow
        // only when non-null, in a fixed order, e.g. {name=id,tableName=customers,isKey=true}.
        // Index is never shown.
        StringBuffer sb = new StringBuffer("{name=" + this.getName());
        if (this.table != null) {
            sb.append(",");
            sb.append("tableName=");
            sb.append(this.table.getName());
        }
        if (this.getIskey() != null) {
            sb.append(",");
            sb.append("isKey=");
            sb.append(this.getIskey());
        }
        if (this.getTalend_type() != null) {
            sb.append(",");
            sb.append("talendType=");
            sb.append(this.getTalend_type());
        }
        if (this.getType() != null) {
            sb.append(",");
            sb.append("type=");
            sb.append(this.getType());
        }
        if (this.getNullable() != null) {
            sb.append(",");
            sb.append("nullable=");
            sb.append(this.getNullable());
        }
        if (this.getOrigin_name() != null) {
            sb.append(",");
            sb.append("originName=");
            sb.append(this.getOrigin_name());
        }
        if (this.getPattern() != null) {
            sb.append(",");
            sb.append("pattern=");
            sb.append(this.getPattern());
        }
        if (this.getPrecision() != null) {
            sb.append(",");
            sb.append("precision=");
            sb.append(this.getPrecision());
        }
        if (this.getLength() != null) {
            sb.append(",");
            sb.append("length=");
            sb.append(this.getLength());
        }
        sb.append("}");
        return sb.toString();
    }
}
