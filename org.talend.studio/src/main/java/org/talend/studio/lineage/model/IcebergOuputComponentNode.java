/*
 * Lineage node for an Iceberg output component that reports tables only when
 * P_USE_INSERT_OVERWRITE is true. In that mode the source is either the tables parsed from a
 * custom query (P_USE_A_CUSTOM_QUERY) or the table named by P_SOURCE_TABLE_NAME, and the target is
 * the table named by P_TABLE. Field mapping then pairs same-named columns of input and output
 * tables. Without insert overwrite, getFiledMapping and getDBTables defer to the parent and
 * initTables adds nothing.
 */
package org.talend.studio.lineage.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.studio.config.Config;
import org.talend.studio.lineage.utils.SQLParser;
import org.talend.studio.runtimelog.RuntimeLog;

public class IcebergOuputComponentNode extends InOutComponentNode {

    public IcebergOuputComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }

    /**
     * Boolean.parseBoolean gives false for null or any value other than "true" in any case, so a
     * missing parameter turns the mode off.
     */
    private boolean useInsertOverwrite() {
        return Boolean.parseBoolean(getParamValue("P_USE_INSERT_OVERWRITE"));
    }

    private boolean isCustomQuery() {
        return Boolean.parseBoolean(getParamValue("P_USE_A_CUSTOM_QUERY"));
    }

    private Set<Table> getInputDBTables() {
        Set<Table> ret = new HashSet<>();
        if (useInsertOverwrite()) {
            if (isCustomQuery()) {
                // This calls the override below, which also copies schema column types onto the
                // parsed input tables.
                SQLParser.QueryTables qt = parseQuery();
                if (qt != null && !qt.inputTables.isEmpty()) {
                    ret.addAll(qt.inputTables);
                }
            } else {
                Table inputTable = new Table();
                inputTable.setName(getParamValue("P_SOURCE_TABLE_NAME"));
                // getSchema yields an empty list, so this table and the output table are created
                // without columns.
                inputTable.setColumns(getSchema());
                ret.add(inputTable);
            }
        }
        return ret;
    }

    private Set<Table> getOutputDBTables() {
        Set<Table> ret = new HashSet<>();
        if (useInsertOverwrite()) {
            Table outputTable = new Table();
            outputTable.setName(getParamValue("P_TABLE"));
            outputTable.setColumns(getSchema());
            ret.add(outputTable);
        }
        return ret;
    }

    /**
     * Fills the inherited input and output table lists that getFiledMapping reads back through
     * getInputTables and getOutputTables.
     */
    @Override
    protected void initTables() {
        if (useInsertOverwrite()) {
            addInputTables(getInputDBTables());
            addOutputTables(getOutputDBTables());
        }
    }

    /**
     * Returns a new empty list whatever the parameters, so setColumnType finds nothing to copy.
     */
    private List<TableColumn> getSchema() {
        List<TableColumn> schemaColumns = new ArrayList<>();
        if (useInsertOverwrite()) {
            // no schema columns are collected yet
        }
        return schemaColumns;
    }

    /**
     * For each schema column, copies the Talend type, type, precision and length onto the column
     * of the same name in the parsed table.
     */
    private void setColumnType(Table t) {
        List<TableColumn> schemaColumns = getSchema();
        for (TableColumn col : schemaColumns) {
            TableColumn tabCol = t.getColumn(col.getName());
            tabCol.setTalend_type(col.getTalend_type());
            tabCol.setType(col.getType());
            tabCol.setPrecision(col.getPrecision());
            tabCol.setLength(col.getLength());
        }
    }

    @Override
    protected SQLParser.QueryTables parseQuery() {
        SQLParser.QueryTables qt = super.parseQuery();
        if (qt != null && !qt.inputTables.isEmpty() && useInsertOverwrite()) {
            for (Table t : qt.inputTables) {
                setColumnType(t);
            }
        }
        return qt;

    }

    @Override
    public void updateFieldMapping() {
        super.updateFieldMapping();
        // Marks the node as a dataset whether or not the parent found both input and output
        // tables.
        setDataSet(true);

    }

    @Override
    public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
        if (!useInsertOverwrite()) {
            return super.getFiledMapping();
        }

        Map<TableColumn, Set<TableColumn>> mappingData = new HashMap<>();
        for (Table iTable : getInputTables()) {
            for (TableColumn srcCol : iTable.getColumns()) {
                Set<TableColumn> dstCols = mappingData.get(srcCol);
                if (dstCols == null) {
                    dstCols = new HashSet<>();
                    mappingData.put(srcCol, dstCols);
                }
                for (Table ot : getOutputTables()) {
                    dstCols.add(ot.getColumn(srcCol.getName()));
                }
            }
        }
        return mappingData;
    }

    @Override
    protected List<Table> getDBTables() {
        if (useInsertOverwrite()) {
            List<Table> ret = new ArrayList<>();
            ret.addAll(getInputDBTables());
            ret.addAll(getOutputDBTables());
            return ret;
        }

        return super.getDBTables();
    }

}
