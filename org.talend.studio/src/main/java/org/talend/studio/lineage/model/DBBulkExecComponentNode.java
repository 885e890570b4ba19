/*
 * Builds lineage for a bulk-load component. It reuses the parent's file nodes, if a bulk file is
 * set, and adds a dataset node for the target table, which is built from the "table", "db" and
 * "schema" properties. Each file node gets that table node as its output node. The file side maps
 * input columns onto themselves, the table side is built separately, and updateFieldMapping merges
 * the two. The table's columns come from the P_SCHEMA custom info entry and are completed with the
 * columns of the node's input and output tables.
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
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.runtimelog.FieldMapper;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;
import org.talend.studio.runtimelog.SchemaColum;

public class DBBulkExecComponentNode extends DBOutputBulkComponentNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBBulkExecComponentNode.class);

    public DBBulkExecComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }

    @Override
    public List<QRIBuilder> newResourceNodeQRIs() {
        // Starts from the parent's QRIs, so any file QRIs come first. One data-asset QRI follows
        // per table path, for example db "sales", schema "dbo", table "orders" gives
        // "sales.dbo.orders".
        List<QRIBuilder> ret = super.newResourceNodeQRIs();
        List<Table> tables = getDBTables();
        for (Table t : tables) {
            QRIBuilder builder = newDataAssetNodeQRI().withResourcePart(t.getTablePath());
            ret.add(builder);
        }

        return ret;
    }

    @Override
    public List<LineageNode> newResourceNodes(int nodeId, LineageNode parentNode) {
        List<LineageNode> ret = new ArrayList<>();
        // File nodes are built only when a bulk file is configured; otherwise the result holds
        // only table nodes.
        if (!StringUtils.isEmpty(getBulkFile())) {
            List<LineageNode> fileNodes = super.newResourceNodes(nodeId, parentNode);
            if (!fileNodes.isEmpty()) {
                // Reassigns the file nodes to the first upstream DBOutputBulkComponentNode, so the
                // file shows as written by that node; with no such input the nodes are left as the
                // parent built them.
                ComponentNode dbOutputBulkNode = getInputNodes().stream()
                        .filter(n -> n instanceof DBOutputBulkComponentNode).findFirst().orElse(null);
                if (dbOutputBulkNode != null) {
                    for (LineageNode node : fileNodes) {
                        node.setComponentNode(dbOutputBulkNode);
                    }
                }
                ret.addAll(fileNodes);
                // The id advances once for the whole group of file nodes, so the first table node
                // gets nodeId + 1.
                nodeId++;
            }
        }

        List<Table> tables = getDBTables();
        for (Table t : tables) {
            QRIBuilder builder = newDataAssetNodeQRI().withResourcePart(t.getTablePath());
            if (IProducer.isDevMode()) {
                LOGGER.info("Table QRI: " + builder.toClearString());
            }
            // A null node is skipped without using up an id, so the next table reuses the same
            // nodeId.
            LineageNode n = newNode(String.valueOf(nodeId), getLabel(getMatchedConfig().getResourceNodeLabel(), t), builder,
                    LineageNodeType.DATASET, null);
            if (n == null)
                continue;

            n.setDataTable(t);
            n.addFieldMapping(getFiledMappingForDbNode());

            if (parentNode != null) {
                n.getMetadata().setAssetId(parentNode.getMetadata().getId());
            }

            // getDBTables yields at most one table, so ret holds only file nodes here. Each one
            // gets the file-side mapping and links to the table node; with no input tables, the
            // table itself becomes the file's data table.
            if (!ret.isEmpty()) {
                for (LineageNode node : ret) {
                    if (getInputTables().isEmpty()) {
                        node.setDataTable(t);
                    }
                    node.addFieldMapping(getFiledMappingForFileNode());
                    node.addOutputNode(n);
                }
            }

            ret.add(n);
            nodeId++;
        }
        return ret;
    }

    @Override
    public void updateFieldMapping() {
        setDataSet(true);
        Map<TableColumn, Set<TableColumn>> fileNodeMapping = getFiledMappingForFileNode();
        Map<TableColumn, Set<TableColumn>> dbNodeMapping = getFiledMappingForDbNode();
        // File-side and table-side mappings are computed independently and combined; either side
        // may be null when there are no input tables or no table.
        fieldMapping = FieldMapper.mergeMapping(fileNodeMapping, dbNodeMapping);
    }

    protected Map<TableColumn, Set<TableColumn>> getFiledMappingForFileNode() {
        if (getInputTables().isEmpty()) {
            // Null, not an empty map, signals "no input tables" to callers such as addFieldMapping
            // and the merge above.
            return null;
        }
        FieldMapper mapper = new FieldMapper(null, true);
        return mapper.mapping(getInputTables(), getInputTables());
    }

    protected Map<TableColumn, Set<TableColumn>> getFiledMappingForDbNode() {
        FieldMapper mapper = new FieldMapper(null, true);
        List<Table> dbTables = getDBTables();
        // Only the first table is used; mapping it onto itself gives the identity mapping of its
        // columns, and there is no mapping when the "table" property is empty.
        Map<TableColumn, Set<TableColumn>> tableMappings = dbTables.isEmpty() ? null
                : mapper.mapping(dbTables.get(0), dbTables.get(0));

        // Without input tables the table's own identity mapping is the result; otherwise it is
        // dropped in favour of the input-table identity mapping chained with the parent's field
        // mapping.
        if (getInputTables().isEmpty()) {
            return tableMappings;
        }

        List<Map<TableColumn, Set<TableColumn>>> mappingsList = new ArrayList<>();
        Map<TableColumn, Set<TableColumn>> mappings = mapper.mapping(getInputTables(), getInputTables());
        if (mappings != null) {
            mappingsList.add(mappings);
        }

        if (super.getFiledMapping() != null && !super.getFiledMapping().isEmpty()) {
            mappingsList.add(super.getFiledMapping());
        }

        return FieldMapper.directMapping(mappingsList);
    }

    @Override
    protected List<Table> getDBTables() {
        List<Table> ret = new ArrayList<>();
        // Rebuilt from properties on every call, so each caller gets fresh Table and column
        // objects. The schema is set only for connectors that ScriptHelper reports as
        // schema-based.
        if (!StringUtils.isEmpty(getPropertyValue("table"))) {
            Table t = new Table();
            t.setDbName(getPropertyValue("db"));
            if (ScriptHelper.isSchemaDB(getConnectorType())) {
                t.setSchema(getPropertyValue("schema"));
            }
            t.setName(getPropertyValue("table"));
            ret.add(t);
            addColumnsToTable(t);
        }
        return ret;
    }

    protected void addColumnsToTable(Table t) {
        List<SchemaColum> columns = RuntimeLogUtil.log2Json(getCustomInfo().get("P_SCHEMA"), SchemaColum.class);

        if (columns != null && columns.size() > 0) {
            for (SchemaColum col : columns) {
                // Columns of type "id_Dynamic" are not added to the table.
                if (col.getTalendType() != null && col.getTalendType().equals("id_Dynamic")) {
                    continue;
                }
                TableColumn tc = new TableColumn();
                tc.setName(col.getName());
                tc.setTalend_type(col.getTalendType());
                tc.setTable(t);
                t.addColumn(tc);
            }
        }

        // use input and output columns info to complete the table columns
        Set<TableColumn> list = new HashSet<>();
        // Columns from both sides go into one HashSet. If input and output each have a column with
        // the same name, set iteration order decides which copy is added.
        Set<TableColumn> outCols = getColumnsFromTables(outputTables);
        Set<TableColumn> inCols = getColumnsFromTables(inputTables);
        if (outCols != null && !outCols.isEmpty()) {
            list.addAll(outCols);
        }
        if (inCols != null && !inCols.isEmpty()) {
            list.addAll(inCols);
        }

        list.forEach(c -> {
            if (!t.containsColumn(c.getName())) {
                // Copies are added so this table owns its own column objects; addColumn points
                // each copy at t.
                t.addColumn(c.copy());
            }
        });
    }

    @Override
    public Set<TableColumn> getColumns() {
        Set<TableColumn> list = new HashSet<>();
        // The result is the union of the freshly built table's columns and the parent's columns,
        // deduplicated by TableColumn equality.
        list.addAll(getColumnsFromTables(new HashSet<>(getDBTables())));
        list.addAll(super.getColumns());
        return list;
    }
}
