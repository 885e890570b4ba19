/*
 * Base for database components that read some tables and write others. Subclasses fill the input
 * and output tables in initTables, and updateFieldMapping runs that before parsing the query,
 * marking the node as a dataset when the parse has both inputs and outputs. newResourceNodes turns
 * each table from getDBTables into a dataset lineage node keyed by a QRI built from the table
 * path. linkNodes then joins input nodes to output nodes wherever the field mapping connects their
 * columns. filterTables and filterOutputTableFromInputTables are helpers subclasses use to prune
 * tables.
 */
package org.talend.studio.lineage.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.IProducer;
import org.talend.studio.config.Config;
import org.talend.studio.config.FormatAndParamNames;
import org.talend.studio.lineage.utils.SQLParser;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.runtimelog.RuntimeLog;

public abstract class InOutComponentNode extends DBComponentNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(InOutComponentNode.class);

    public InOutComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }

    /**
     * Must add tables through addInputTables and addOutputTables; updateFieldMapping calls it
     * before parseQuery.
     */
    protected abstract void initTables();

    /**
     * Marks as invalid each input table with no column among the mapping's keys, and each output
     * table with no column among its values. For example, with inputs A and B and keys only from
     * A, B is marked invalid. Tables are matched by path string and are only ever set to invalid
     * here, never back to valid.
     */
    protected void filterTables(SQLParser.QueryTables qt) {
        Map<TableColumn, Set<TableColumn>> colMapping = qt.getColumnMapping();
        boolean valid;
        for (Table t : qt.inputTables) {
            valid = false;
            for (TableColumn col : colMapping.keySet()) {
                if (StringUtils.equals(col.getTable().getTablePath(), t.getTablePath())) {
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                t.setValid(valid);
            }
        }

        for (Table t : qt.outputTables) {
            valid = false;
            for (Set<TableColumn> cols : colMapping.values()) {
                for (TableColumn col : cols) {
                    if (StringUtils.equals(col.getTable().getTablePath(), t.getTablePath())) {
                        valid = true;
                        break;
                    }
                }
                // Leaves the outer loop as soon as a matching column is found.
                if (valid) {
                    break;
                }
            }

            if (!valid) {
                t.setValid(valid);
            }
        }
    }

    @Override
    public void updateFieldMapping() {
        initTables();
        SQLParser.QueryTables qt = parseQuery();
        if (qt != null && !qt.inputTables.isEmpty() && !qt.outputTables.isEmpty()) {
            // The dataset flag is only ever set to true here; an earlier true value is not
            // cleared.
            setDataSet(true);
        }
    }

    @Override
    protected String getLabel(FormatAndParamNames fp, Table t) {
        return t.getName();
    }

    @Override
    public List<LineageNode> newResourceNodes(int nodeId, LineageNode parentNode) {
        List<LineageNode> ret = new ArrayList<>();
        List<Table> tables = getDBTables();
        for (Table t : tables) {
            QRIBuilder builder = newDataAssetNodeQRI().withResourcePart(t.getTablePath());
            if (IProducer.isDevMode()) {
                LOGGER.info("Table QRI: " + builder.toClearString());
            }

            LineageNode n = newNode(String.valueOf(nodeId), getLabel(null, t), builder, LineageNodeType.DATASET, null);
            if (n == null) {
                continue;
            }
            n.addInputTable(t);
            n.setDataTable(t);
            if (parentNode != null) {
                // Ties each dataset node to the parent node's asset id.
                n.getMetadata().setAssetId(parentNode.getMetadata().getId());
            }
            ret.add(n);
            nodeId++;
        }
        linkNodes(ret);
        return ret;
    }

    /**
     * setup link for input/output nodes
     */
    protected void linkNodes(List<LineageNode> nodes) {
        // Parses the query again on each call; links are made only when there are parsed inputs,
        // parsed outputs and a non-empty field mapping.
        SQLParser.QueryTables qt = parseQuery();

        if (qt != null && !qt.inputTables.isEmpty() && !qt.outputTables.isEmpty() && !getFiledMapping().isEmpty()) {
            Set<Map.Entry<TableColumn, Set<TableColumn>>> mappingEntries = getFiledMapping().entrySet();
            boolean containsSrcCol;
            for (LineageNode node : nodes) {
                // find node
                if (qt.inputTables.contains(node.getDataTable())) {
                    containsSrcCol = false;
                    for (Map.Entry<TableColumn, Set<TableColumn>> mappingEntry : mappingEntries) {
                        // Each mapping entry is tested separately; only entries whose source
                        // column this input node holds go on to the output nodes.
                        containsSrcCol = node.containsColumn(mappingEntry.getKey());
                        if (containsSrcCol) {
                            for (LineageNode dstNode : nodes) {
                                if (qt.outputTables.contains(dstNode.getDataTable())) {
                                    boolean mapped = false;
                                    for (TableColumn dstCol : mappingEntry.getValue()) {
                                        if (dstNode.containsColumn(dstCol)) {
                                            dstNode.addFieldMapping(mappingEntry.getKey(), dstCol);
                                            mapped = true;
                                        }
                                    }
                                    // Only a destination that this mapping entry maps a column
                                    // into is linked to the input node.
                                    if (mapped) {
                                        node.addOutputNode(dstNode);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty set of columns.
     */
    @Override
    public Set<TableColumn> getColumns() {
        // A new set on every call, so a caller that changes it does not affect this node or later
        // calls.
        Set<TableColumn> list = new HashSet<>();
        return list;
    }

    /**
     * filter out output table from input if contains same table
     */
    protected List<Table> filterOutputTableFromInputTables(List<Table> inputTables, List<Table> outputTables) {
        // Tables are matched by name, not by path, and input order is kept. For example, inputs
        // [orders, customers] with outputs [orders] give [customers].
        List<Table> ret = new ArrayList<>();
        for (Table iTable : inputTables) {
            boolean add = true;
            for (Table oTable : outputTables) {
                if (StringUtils.equals(iTable.getName(), oTable.getName())) {
                    add = false;
                    break;
                }
            }

            if (add) {
                ret.add(iTable);
            }
        }
        return ret;

    }
}
