/*
 * Describes one database table in lineage. Only the name and columns are serialized to JSON;
 * schema, database, alias, line style and the valid flag are kept out by @JsonIgnore. addColumn
 * keeps column names unique by exact match and points each added column back at this table.
 * Qualified names join the non-blank database, schema and name parts. Equality and hashing use
 * only the name and the column list.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Table {

    @JsonProperty(value = "name")
    private String name;

    @JsonIgnore
    private String schema;

    @JsonIgnore
    private String dbName;

    @JsonIgnore
    private String alias;

    @JsonIgnore
    private String lineStyle;

    /**
     * Defaults to true; ELTOutputComponentNode sets it false when no column types are found, and
     * such tables are then filtered out.
     */
    @JsonIgnore
    private boolean valid = true;

    @JsonProperty(value = "columns")
    private List<TableColumn> columns = new ArrayList<>();

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        // Strips one pair of surrounding double quotes, so "\"t1\"" becomes "t1". A lone "\""
        // passes both tests and becomes an empty string.
        if (StringUtils.startsWith(alias, "\"") && StringUtils.endsWith(alias, "\"")) {
            this.alias = StringUtils.substring(alias, 1, alias.length() - 1);
        } else {
            this.alias = alias;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public String getLineStyle() {
        return lineStyle;
    }

    @JsonIgnore
    public void setLineStyle(String lineStyle) {
        this.lineStyle = lineStyle;
    }

    @JsonIgnore
    public String getSchema() {
        return schema;
    }

    @JsonIgnore
    public void setSchema(String schema) {
        this.schema = schema;
    }

    @JsonIgnore
    public String getDbName() {
        return dbName;
    }

    @JsonIgnore
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @JsonIgnore
    public Pair<Integer, Integer> getMinMaxColumnIndexPair() {
        // Without columns the pair is (-1, -1). With column indexes 3, 1 and 5 the pair is (1, 5).
        int minIndex = columns.isEmpty() ? -1 : Integer.MAX_VALUE;
        int maxIndex = -1;
        for (TableColumn tc : columns) {
            if (tc.getIndex() < minIndex) {
                minIndex = tc.getIndex();
            }
            if (tc.getIndex() > maxIndex) {
                maxIndex = tc.getIndex();
            }
        }

        return (Pair<Integer, Integer>) new ImmutablePair(minIndex, maxIndex);
    }

    public List<TableColumn> getColumns() {
        // Read-only view: changes must go through addColumn, clearColumns or setColumns.
        return Collections.unmodifiableList(columns);
    }

    public void clearColumns() {
        columns.clear();
    }

    /**
     * 
     * Get column by origin_name, if not found, return null
     * 
     * @param colName
     * @return
     */
    public TableColumn getColumnByOriginName(String colName) {
        if (columns != null && !columns.isEmpty()) {
            for (TableColumn col : columns) {
                // Null-safe: a null colName matches the first column whose origin name is also
                // null.
                if (org.apache.commons.lang3.StringUtils.equals(colName, col.getOrigin_name())) {
                    return col;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * 
     * Get column by name, if not found, return null
     * 
     * @param colName
     * @return
     */
    public TableColumn getColumn(String colName) {
        return getColumn(colName, true);
    }

    public TableColumn getColumn(String colName, boolean isCaseSensitive) {
        if (columns != null && !columns.isEmpty()) {
            for (TableColumn col : columns) {
                // The case-insensitive form is used for databases whose identifiers are not
                // case-sensitive, such as Oracle in ELTOutputComponentNode.
                if (isCaseSensitive ? StringUtils.equals(colName, col.getName())
                        : StringUtils.equalsIgnoreCase(colName, col.getName())) {
                    return col;
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * 
     * Contains a column by column name
     * 
     * @param colName
     * @return
     */
    public boolean containsColumn(String colName) {
        // A null name is never reported as contained, so addColumn appends columns with null names
        // without any duplicate check.
        if (columns != null && !columns.isEmpty() && colName != null) {
            for (TableColumn col : columns) {
                if (org.apache.commons.lang3.StringUtils.equals(colName, col.getName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public void addColumn(TableColumn column) {
        if (column == null) {
            return;
        }
        // The first column with a given name wins; later ones with the same name are ignored
        // without notice.
        if (containsColumn(column.getName())) {
            return;
        }
        columns.add(column);
        column.setTable(this);
    }

    public void setColumns(List<TableColumn> columns) {
        // The given list itself is kept, not copied, so later changes by the caller show here. A
        // null argument keeps the current columns, which are still re-linked to this table.
        if (columns != null)
            this.columns = columns;
        if (!this.columns.isEmpty()) {
            this.columns.forEach(c -> c.setTable(this));
        }
    }

    private String getLongName(String splitter) {
        StringBuilder sb = new StringBuilder();
        // Blank parts and their separators are skipped. Db "sales", schema "dbo" and name "orders"
        // give "sales.dbo.orders" with "." and "sales'.'dbo'.'orders" with "'.'"; with no db the
        // result is "dbo.orders".
        if (!org.apache.commons.lang3.StringUtils.isBlank(getDbName())) {
            sb.append(getDbName());
        }
        if (!org.apache.commons.lang3.StringUtils.isBlank(getSchema())) {
            if (sb.length() > 0) {
                sb.append(splitter);
            }
            sb.append(getSchema());
        }
        if (!org.apache.commons.lang3.StringUtils.isBlank(getName())) {
            if (sb.length() > 0) {
                sb.append(splitter);
            }
            sb.append(getName());
        }
        return sb.toString();
    }

    public String getTablePath() {
        return getLongName(".");
    }

    public String getTechnicalName() {
        return getLongName("'.'");
    }

    public String getTechnicalNameWithoutDatabase() {
        StringBuilder sb = new StringBuilder();

        if (!org.apache.commons.lang3.StringUtils.isBlank(getSchema())) {
            sb.append(getSchema());
        }
        if (!org.apache.commons.lang3.StringUtils.isBlank(getName())) {
            if (sb.length() > 0) {
                sb.append("'.'");
            }
            sb.append(getName());
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Schema and database are ignored, so same-named tables in different schemas with equal
        // columns are equal. Because columns can change, a table's hash can change while it sits
        // in a HashSet.
        return Objects.hash(name, columns);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Table))
            return false;
        Table that = (Table) o;
        // getColumns views compare element by element in order, so the same columns in a different
        // order are not equal.
        return StringUtils.equals(getName(), that.getName()) && Objects.equals(getColumns(), that.getColumns());
    }

    @Override
    public String toString() {
        // With no columns the output is just "{name=orders}"; otherwise ",columns=[...]" is added
        // before the closing brace.
        StringBuffer sb = new StringBuffer("{name=" + getName());
        if (getColumns() != null && !getColumns().isEmpty()) {
            sb.append(",");
            sb.append("columns=");
            sb.append(getColumns().toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
