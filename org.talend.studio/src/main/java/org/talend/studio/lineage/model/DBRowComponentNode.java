/*
 * Lineage for a component that runs a SQL statement, with tables taken from parsing its query.
 * parseQuery here also gives every parsed column a Talend type. getDBTables, generateNodes and
 * updateFieldMapping each parse again. updateFieldMapping builds a schema-based mapping, merges in
 * the column mapping derived from the query, and then snapshots the component's input tables into
 * originalInputTables. getDBTables uses that snapshot to drop query input tables that share a name
 * with a component input. Resource nodes are produced only when the query writes to at least one
 * table.
 */
package org.talend.studio.lineage.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.config.Config;
import org.talend.studio.lineage.utils.SQLParser;
import org.talend.studio.runtimelog.FieldMapper;
import org.talend.studio.runtimelog.RuntimeLog;

public class DBRowComponentNode extends  InOutComponentNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBRowComponentNode.class);

    /**
     * Filled only by initTables at the end of updateFieldMapping, so before that call getDBTables
     * excludes nothing. It is a set and only grows.
     */
    protected Set<Table> originalInputTables = new HashSet<>();

    public DBRowComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
        parseColumnValueMapping = true;
    }

    @Override
    protected List<Table> getDBTables() {
        List<Table> ret = new ArrayList<>();
        SQLParser.QueryTables qt = parseQuery();
        // If parsing fails or the query writes no table, no DB tables are reported.
        if (qt == null || qt.outputTables.isEmpty()) {
            return ret;
        }
        ret.addAll(filterOutputTableFromInputTables(qt.inputTables, qt.outputTables));
        ret.addAll(qt.outputTables);
        Set<Table> excludeTables = new HashSet<>();
        // Matching is by name only, null-safe through StringUtils.equals. Only the first query
        // table with that name is excluded for each original input.
        for (Table inputTable: originalInputTables) {
            for (Table dbInputTable: qt.inputTables) {
                if (StringUtils.equals(dbInputTable.getName(), inputTable.getName())) {
                    excludeTables.add(dbInputTable);
                    break;
                }
            }
        }
        if (!excludeTables.isEmpty()) {
            ret.removeAll(excludeTables);
        }
        return ret;
    }


    @Override
    public List<LineageNode> newResourceNodes(int nodeId, LineageNode parentNode) {
        List<LineageNode> ret = new ArrayList<>();
        // This is the same condition getDBTables checks, so a query with no output table yields no
        // nodes and the superclass is not called.
        if (!generateNodes()) {
            return ret;
        }
        return super.newResourceNodes(nodeId, parentNode);
    }

    protected boolean generateNodes() {
        SQLParser.QueryTables qt = parseQuery();
        if (qt == null || qt.outputTables.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    protected void initTables() {
        originalInputTables.addAll(getInputTables());
    }

    @Override
    public void updateFieldMapping() {
        // FieldMapper gets true as its second argument exactly when getMapperData returns null.
        fieldMapper = new FieldMapper(getMapperData(), getMapperData() == null);
        this.fieldMapping = fieldMapper.mapping(this.inputTables, this.outputTables);
        SQLParser.QueryTables qt = parseQuery();
        // The node becomes a dataset only when the query writes a table; otherwise the flag is
        // left unchanged.
        if (qt != null && !qt.outputTables.isEmpty()) {
            setDataSet(true);
        }
        if (qt != null && !qt.getColumnMapping().isEmpty()) {
            Map<TableColumn, Set<TableColumn>> enrichedMapping = enrichMapping(qt);
            // When the schema mapping is null, the query mapping is used alone instead of merged.
            if (this.fieldMapping == null) {
                this.fieldMapping = enrichedMapping;
            } else {
                this.fieldMapping = FieldMapper.mergeMapping(this.fieldMapping, enrichedMapping);
            }
        }
        // Runs last, so the snapshot holds the input tables as they stand after mapping.
        initTables();
    }

    /**
     * Each parsed source column is resolved by table name, first against the component's own input
     * tables and then against the query's input tables. Targets are resolved against the query's
     * output tables. For example, a parsed entry t1.id → {t2.id} is keyed by the component's t1 id
     * column when the component has an input named t1. Entries whose source cannot be resolved are
     * dropped.
     */
    protected Map<TableColumn, Set<TableColumn>> enrichMapping(SQLParser.QueryTables qt) {
        Map<TableColumn, Set<TableColumn>> ret = new HashMap<>();
        for (Map.Entry<TableColumn, Set<TableColumn>> entry: qt.getColumnMapping().entrySet()) {
            TableColumn srcCol = null;
            for (Table inputTable: getInputTables()) {
                if (StringUtils.equals(inputTable.getName(), entry.getKey().getTable().getName())) {
                    srcCol = inputTable.getColumn(entry.getKey().getName());
                    break;
                }
            }
            if (srcCol == null) {
                for (Table inputTable: qt.inputTables) {
                    if (StringUtils.equals(inputTable.getName(), entry.getKey().getTable().getName())) {
                        srcCol = inputTable.getColumn(entry.getKey().getName());
                        break;
                    }
                }
            }
            if (srcCol != null) {
                Set<TableColumn> mappedCols = ret.get(srcCol);
                if (mappedCols == null) {
                    mappedCols = new HashSet<>();
                    ret.put(srcCol, mappedCols);
                }
                for (TableColumn tc: entry.getValue()) {
                    for (Table outputTable: qt.outputTables) {
                        if (StringUtils.equals(outputTable.getName(), tc.getTable().getName())) {
                            TableColumn dstCol = outputTable.getColumn(tc.getName());
                            mappedCols.add(dstCol);
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
        return fieldMapping;
    }

    @Override
    protected SQLParser.QueryTables parseQuery(){
        SQLParser.QueryTables qt =  super.parseQuery();
        if (qt != null) {
            setDefaultTypeForDBTableColumn(qt.inputTables);
            setDefaultTypeForDBTableColumn(qt.outputTables);
        }
        return qt;
    }

    /**
     * Each column takes the Talend type of the first linked column found among the component's
     * input and output tables, looked up by origin name first and then by plain name. Because the
     * linked tables sit in a HashSet, which one wins when several match is not fixed. A column
     * left without a type becomes "String".
     */
    protected void setDefaultTypeForDBTableColumn(List<Table> tables) {
        Set<Table> linkedTables = new HashSet<>(getInputTables());
        linkedTables.addAll(getOutputTables());

        for (Table t : tables) {
            for (TableColumn tc : t.getColumns()) {
                for (Table linkedTable : linkedTables) {
                    TableColumn linkedCol = linkedTable.getColumnByOriginName(tc.getName());
                    if (linkedCol == null) {
                        linkedCol = linkedTable.getColumn(tc.getName());
                    }
                    if (linkedCol != null && !StringUtils.isEmpty(linkedCol.getTalend_type())) {
                        tc.setTalend_type(linkedCol.getTalend_type());
                        break;
                    }
                }

                if (StringUtils.isEmpty(tc.getTalend_type())) {
                    tc.setTalend_type("String");
                }
            }
        }
    }

    @Override
    public Set<TableColumn> getColumns() {
        Set<TableColumn> list = new HashSet<>();
        Set<TableColumn> outCols = getColumnsFromTables(outputTables);
        Set<TableColumn> inCols = getColumnsFromTables(inputTables);
        if (outCols != null && !outCols.isEmpty()) {
            list.addAll(outCols);
        }
        if (inCols != null && !inCols.isEmpty()) {
            list.addAll(inCols);
        }
        return list;
    }

}
