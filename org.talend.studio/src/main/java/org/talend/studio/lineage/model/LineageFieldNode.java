/*
 * A lineage node bound to one table column, which it keeps out of JSON. It collects the node's
 * columns that share that column's name, and narrows them to the data table's columns when the
 * table has any.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageFieldNode extends LineageNode {

    @JsonIgnore
    private TableColumn column;

    public TableColumn getColumn() {
        return column;
    }

    /**
     * The bound column must be set before this is called if getColumns() has entries. Names are
     * compared with StringUtils.equals, so two null names count as equal.
     */
    @JsonIgnore
    public Set<TableColumn> getSameNameColumns() {
        Set<TableColumn> ret = new HashSet<TableColumn>();
        if (null != this.getColumns()) {
            for (TableColumn col : this.getColumns()) {
                if (StringUtils.equals(col.getName(), this.column.getName())) {
                    ret.add(col);
                }
            }
        }
        // An empty or missing data table leaves every name match in place rather than filtering
        // the result to nothing.
        if ((getDataTable() != null) && (!getDataTable().getColumns().isEmpty())) {
            return ret.stream().filter(c -> getDataTable().containsColumn(c.getName())).collect(Collectors.toSet());
        } else {
            return ret;
        }
    }

    public void setColumn(TableColumn column) {
        this.column = column;
    }

    /**
     * A null argument gives false. Otherwise the result comes from TableColumn.equals on the bound
     * column.
     */
    public boolean match(TableColumn col) {
        if (col == null)
            return false;
        return column.equals(col);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        // The column part is appended only when a column is bound.
        if (this.getColumn() != null) {
            sb.append(",{");
            sb.append("column=");
            sb.append(this.getColumn());
            sb.append("}");
        }
        return sb.toString();
    }

}
