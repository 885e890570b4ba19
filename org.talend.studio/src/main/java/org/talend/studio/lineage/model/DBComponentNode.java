/*
 * Derives the database tables behind a lineage component node and turns them into dataset nodes,
 * QRIs, column sets and column-to-column mappings. The tables come from the first SQL query
 * parameter present, or else from the node's db, schema and table properties. getDBTables is the
 * hub. It calls parseQuery, which fills prepared-statement placeholders, hands the SQL to
 * SQLParser and stores the result in lastQueryTables, and then calls updateColumns to align column
 * metadata with the node's input and output tables. QRI matching, resource node creation, field
 * mapping and column listing each call getDBTables afresh, so each one re-parses the query and may
 * update the two fields it writes.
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
import org.talend.studio.IProducer;
import org.talend.studio.config.Config;
import org.talend.studio.config.FormatAndParamNames;
import org.talend.studio.lineage.utils.SQLParser;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.qri.QRIResourceType;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

public class DBComponentNode extends ComponentNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBComponentNode.class);

    public static final String DATABASE_DB = "db";

    public static final String DATABASE_SCHEMA = "schema";

    public static final String DATABASE_TABLE = "table";

    /**
     * Set to true only inside getDBTables, for an input node whose query yields more than one
     * table. Nothing here resets it, so once set it stays true for later calls, including the
     * check in getFiledMapping.
     */
    private boolean isMultiInputDataSet = false;

    /**
     * Holds the result of the most recent successful parse. It is left unchanged when parseQuery
     * returns null, so updateColumns and addQueryLineageColumnMappings then read the earlier
     * result.
     */
    private SQLParser.QueryTables lastQueryTables;

    /**
     * 是否要分析查询语句的字段映射关系
     * true - 分析，在组件sql中分析逻辑
     * false - 不分析
     */
    protected boolean parseColumnValueMapping;

    /**
     * Keys are probed in this order, and the first one present supplies the SQL even when its
     * value is empty.
     */
    public static final String[] DATABASE_QUERY_PARAM_KEYS = new String[] { "P_QUERY",
            "P_configuration.dataSet.sqlQuery", "P_SQL_QUERY", "P_query" };

    public static final String[] PREPARED_QUERY_PARAM_KEYS = new String[] { "P_SET_PREPAREDSTATEMENT_PARAMETERS" };

    /**
     * The first key takes its placeholder values from the custom info. The second takes them from
     * the JSON in the PREPARED_QUERY_PARAM_KEYS parameter.
     */
    public static final String[] USE_PREPARED_STATEMENT_KEYS = new String[] { "P_configuration.usePreparedStatement",
            "P_USE_PREPAREDSTATEMENT" };

    public DBComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {

        super(customInfo, connectorKind, matchedConfig, logs);
    }

    @Override
    public QRIResourceType getQRIResourceType() {
        return super.getQRIResourceType();
    }

    @Override
    protected String getQRIResourceContainer() {
        return super.getQRIResourceContainer();
    }

    @Override
    protected String getQRIResourcePath() {
        throw new RuntimeException("not implemented");
    }

    /**
     * Builds the QRI prefix shared by every table of this node from its type, subtype and
     * container, leaving out any part that is null. Callers append each table's path as the
     * resource part.
     */
    @Override
    protected QRIBuilder newDataAssetNodeQRI() {
        QRIBuilder builder = new QRIBuilder();
        QRIResourceType type = getQRIResourceType();
        if (type != null) {
            builder.withResourceType(type);
        }
        String subType = getQRIResourceSubType();
        if (subType != null) {
            builder.withResourceSubType(subType);
        }
        String container = getQRIResourceContainer();
        if (container != null) {
            builder.withResourceContainer(container);
        }

        return builder;
    }

    @Override
    public QRIBuilder newResourceNodeQRI() {
        throw new RuntimeException("not implemented");
    }

    @Override
    protected String getResourceNodeLabel() {
        throw new RuntimeException("not implemented");
    }

    @Override
    protected String getTableNodeLabel() {
        throw new RuntimeException("not implemented");
    }

    /**
     * Two DB nodes match when their sets of table QRIs are equal, so order and duplicates do not
     * matter. Both sides re-parse their queries to build those sets.
     */
    @Override
    public boolean matchResourceNodeQRI(ComponentNode cn) {
        if (!(cn instanceof DBComponentNode)) {
            return false;
        }

        Set<QRIBuilder> qris = new HashSet<>(this.newResourceNodeQRIs());
        Set<QRIBuilder> thatQris = new HashSet<>(((DBComponentNode) cn).newResourceNodeQRIs());
        return qris.equals(thatQris);
    }

    @Override
    public boolean matchResourceNodeQRI(QRIBuilder qri) {
        List<QRIBuilder> qris = this.newResourceNodeQRIs();
        return qris.contains(qri);
    }

    /**
     * Compares the string form of each table QRI, so a QRI in text form can be matched without
     * building it.
     */
    @Override
    public boolean matchResourceNodeQRI(String qri) {
        List<QRIBuilder> qris = this.newResourceNodeQRIs();
        for (QRIBuilder q : qris) {
            if (StringUtils.equals(q.toString(), qri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one QRI per table from getDBTables, in list order. The list is empty when there is
     * neither a query nor a table property.
     */
    public List<QRIBuilder> newResourceNodeQRIs() {
        List<QRIBuilder> ret = new ArrayList<>();
        List<Table> tables = this.getDBTables();
        for (Table t : tables) {
            QRIBuilder builder = this.newDataAssetNodeQRI().withResourcePart(t.getTablePath());

            ret.add(builder);
        }

        return ret;
    }

    public boolean isMultiInputDataSet() {
        return this.isMultiInputDataSet;
    }

    /**
     * 解析查询语句，将查询语句中的表字段格式化，并用来初始化表实例
     *
     * @return 查询语句中的表实例
     */
    protected SQLParser.QueryTables parseQuery() {
        // sql stays null when no query key is present. StringUtils handles null in the checks
        // below, so the method then returns null.
        String sql = null;
        for (String param : DATABASE_QUERY_PARAM_KEYS) {
            if (containsParam(param)) {
                sql = getParamValue(param);
                break;
            }
        }

        // skip java SQL
        if (StringUtils.startsWith(sql, "{")) {
            return null;
        }

        // Only the first key whose flag parses as true, ignoring case, is acted on; the break
        // below stops the loop there. When neither flag is true, the SQL is parsed with its
        // placeholders as they are.
        for (String usePrepared : USE_PREPARED_STATEMENT_KEYS) {
            // 如果是准备语句，则填充参数
            if (containsParam(usePrepared) && Boolean.parseBoolean(getParamValue(usePrepared))) {
                List<PreparedParamValue> paramValues = null;
                if (StringUtils.equals(usePrepared, USE_PREPARED_STATEMENT_KEYS[0])) {
                    // TCK
                    paramValues = RuntimeLogUtil.getPreparedParamValuesTCK(this.getCustomInfo());
                } else {
                    for (String param : PREPARED_QUERY_PARAM_KEYS) {
                        if (this.containsParam(param)) {
                            String preparedParamValues = this.getParamValue(param);
                            if (!StringUtils.isEmpty(preparedParamValues)) {
                                paramValues = RuntimeLogUtil.log2Json(preparedParamValues, PreparedParamValue.class);
                                break;
                            }
                        }
                    }
                }
                // When no values are found, the placeholders stay in the SQL. Values are sorted
                // before the fill, so the fill relies on that order.
                if (paramValues != null) {
                    PreparedParamValue.sort(paramValues);

                    // 填充准备语句
                    sql = SQLParser.fillPreparedStatement(sql, paramValues);
                }

                break;
            }
        }

        if (!StringUtils.isEmpty(sql)) {
            // Turns every square bracket into a double quote, so [dbo].[orders] becomes
            // "dbo"."orders" before parsing.
            sql = sql.replaceAll("[\\[\\]]", "\"");

            SQLParser.QueryTables qt = SQLParser.parseAllTablesWithLineage(sql, this.parseColumnValueMapping);
            lastQueryTables = qt;

            // 填充database
            for (Table t : qt.inputTables) {
                fillDatabaseAndSchema(t);
            }
            // 填充database
            for (Table t : qt.outputTables) {
                fillDatabaseAndSchema(t);
            }
            return qt;
        }

        return null;
    }

    /**
     * For a database without schemas, a table whose db name is empty and whose schema is sales
     * ends up with db sales and schema null, giving the database.table form. Applying it twice
     * gives the same result, which matters because getDBTables runs it again on tables already
     * filled in parseQuery.
     */
    protected void fillDatabaseAndSchema(Table t) {
        // 填充database
        String db = this.getPropertyValue(DATABASE_DB);
        if (!StringUtils.isEmpty(db)) {
            t.setDbName(db);
        }
        // 填充 schema
        if (ScriptHelper.isSchemaDB(this.getQRIResourceSubType())) {
            String schema = this.getPropertyValue(DATABASE_SCHEMA);
            if (!StringUtils.isEmpty(schema)) {
                t.setSchema(schema);
            }
        } else {
            // 对于没有schema的数据库，用schema填充空的db，拓扑需要的是 database.table
            if (StringUtils.isEmpty(t.getDbName())) {
                t.setDbName(t.getSchema());
            }

            t.setSchema(null);
        }
    }

    /**
     * 解析表格
     */
    protected List<Table> getDBTables() {
        List<Table> ret = new ArrayList<>();
        SQLParser.QueryTables qt = this.parseQuery();

        // Query tables take priority. The db, schema and table properties are used only when the
        // query yields no input tables, for example when there is no query or it starts with a
        // brace.
        if (qt != null && !qt.inputTables.isEmpty()) {
            ret.addAll(qt.filterInputAliasTables());

            // A query joining orders and customers in an input node gives two tables and sets the
            // flag. Output nodes never set it.
            if (this.isInput() && ret.size() > 1) {
                this.isMultiInputDataSet = true;
            }

            // 填充database
            for (Table t : ret) {
                fillDatabaseAndSchema(t);
            }
        } else if (!StringUtils.isEmpty(this.getPropertyValue(DATABASE_TABLE))) {
            Table t = new Table();

            t.setDbName(this.getPropertyValue(DATABASE_DB));
            // Reads the literal schema key, which is the same value as DATABASE_SCHEMA.
            if (ScriptHelper.isSchemaDB(this.getConnectorType())) {
                t.setSchema(this.getPropertyValue("schema"));
            }
            t.setName(this.getPropertyValue(DATABASE_TABLE));

            ret.add(t);
        }

        // Runs on every path. With an empty list it takes the multi-table branch and does nothing.
        updateColumns(ret);

        return ret;
    }

    /**
     * 更新字段类型信息
     */
    private void updateColumns(List<Table> ret) {
        // 表字段类名信息记录
        Set<Table> tables = new HashSet<>(this.getInputTables());
        // The union of the node's input and output tables, with duplicates removed by Table
        // equality. Only the multi-table branch uses it.
        tables.addAll(this.getOutputTables());

        // With a single table, its columns are rebuilt from the copy() of every input and then
        // every output table column. The exception is a table reached through a CTE that already
        // has parsed columns; that table keeps its SQL-derived columns.
        if (ret.size() == 1) {
            Table t = ret.get(0);

            // 经 cte 追溯到的表保留sql解析出的字段
            boolean keepTracedColumns = !t.getColumns().isEmpty() && lastQueryTables != null
                    && lastQueryTables.tablesReachedViaCte.contains(t.getName());

            if (!keepTracedColumns) {
                t.clearColumns();
                for (TableColumn col : getColumnsFromTables(this.inputTables)) {
                    t.addColumn(col.copy());
                }

                for (TableColumn col : getColumnsFromTables(this.outputTables)) {
                    t.addColumn(col.copy());
                }

                // StringUtils.isEmpty covers both null and an empty name, and either one falls
                // back to the table property.
                if (StringUtils.isEmpty(t.getName())) {
                    t.setName(this.getPropertyValue(DATABASE_TABLE));
                }
            }
        } else {
            // With several tables, no columns are added or removed. Only the type, talend type,
            // length and precision are copied onto columns whose names match. When a name appears
            // in more than one node table, the last one visited wins, and the visit order of a
            // HashSet is not specified.
            for (Table ot : tables) {
                for (Table t : ret) {
                    for (TableColumn col : ot.getColumns()) {
                        TableColumn dbCol = t.getColumn(col.getName());
                        if (dbCol != null) {
                            // 在这里可以获取更完整的字段类型信息
                            dbCol.setTalend_type(col.getTalend_type());
                            dbCol.setType(col.getType());
                            dbCol.setLength(col.getLength());
                            dbCol.setPrecision(col.getPrecision());
                        }
                    }
                }
            }
        }
    }

    /**
     * Overrides the table entry in the parameter map with this table's name, so each table of the
     * node gets its own label from the same format.
     */
    protected String getLabel(FormatAndParamNames fp, Table t) {
        Map<String, String> paramValuesMap = this.getParamValueMap(this);
        paramValuesMap.put(DATABASE_TABLE, t.getName());
        return getCombinedValue(paramValuesMap, fp, this.getMatchedConfig(), false, this.getQRIResourceType());
    }

    @Override
    public List<LineageNode> newResourceNodes(int nodeId, LineageNode parentNode) {
        List<LineageNode> ret = new ArrayList<>();
        List<Table> tables = this.getDBTables();

        for (Table t : tables) {
            QRIBuilder builder = this.newDataAssetNodeQRI().withResourcePart(t.getTablePath());

            if (IProducer.isDevMode()) {
                LOGGER.info("Table QRI: " + builder.toClearString());
            }

            // The id increases only for kept nodes, so the ids stay consecutive. Starting at 5
            // with three tables and the second one skipped, the nodes get 5 and 6.
            LineageNode n = newNode(String.valueOf(nodeId), getLabel(this.getMatchedConfig().getResourceNodeLabel(), t), builder,
                    LineageNodeType.DATASET, null);

            // 合并时忽略的表，可能为空
            if (n == null) {
                continue;
            }

            n.setDataTable(t);

            if (parentNode != null) {
                // Links each table node to the parent's metadata id as its asset.
                n.getMetadata().setAssetId(parentNode.getMetadata().getId());
            }

            ret.add(n);
            nodeId++;
        }

        return ret;
    }

    @Override
    public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
        List<Table> dataTables = this.getDBTables();
        Map<TableColumn, Set<TableColumn>> mappingData = new HashMap<>();

        // 多输入组件其字段是可以直接映射
        if (this.isMultiInputDataSet) {
            // Each table column gets an entry, even one with an empty set when no output column
            // has the same name.
            for (Table t : dataTables) {
                for (TableColumn srcCol : t.getColumns()) {
                    Set<TableColumn> mappedCols = mappingData.get(srcCol);
                    if (mappedCols == null) {
                        mappedCols = new HashSet<>();
                        mappingData.put(srcCol, mappedCols);
                    }

                    for (Table ot : this.getOutputTables()) {
                        TableColumn mappedCol = ot.getColumn(srcCol.getName(), false);
                        if (mappedCol != null) {
                            mappedCols.add(mappedCol);
                        }
                    }
                }
            }

            // 返回前合并 query sql 血缘映射
            addQueryLineageColumnMappings(mappingData);
            return mappingData;
        } else {
            if (dataTables != null && !dataTables.isEmpty()) {
                // input and table
                if (!this.getInputTables().isEmpty()) {
                    for (Table inputTable : this.getInputTables()) {
                        for (TableColumn srcCol : inputTable.getColumns()) {
                            Set<TableColumn> mappedCols = mappingData.get(srcCol);
                            if (mappedCols == null) {
                                mappedCols = new HashSet<>();
                                mappingData.put(srcCol, mappedCols);
                            }

                            for (Table dt : dataTables) {
                                // Looks up by origin name first and then by name. Every input
                                // column gets an entry, even when nothing matches.
                                TableColumn mappedCol = dt.getColumn(srcCol.getOrigin_name(), false);
                                if (mappedCol == null) {
                                    // 字段引用比别名短的情况
                                    mappedCol = dt.getColumn(srcCol.getName(), false);
                                }

                                if (mappedCol != null) {
                                    mappedCols.add(mappedCol);
                                }
                            }
                        }
                    }
                }

                // table and output
                if (!this.getOutputTables().isEmpty()) {
                    // Works from each output column back to a source column in each table, using
                    // origin name first and then name. Unmatched output columns are skipped, so
                    // unlike the input side this adds no empty sets.
                    for (Table inputTable : dataTables) {
                        for (Table dt : this.getOutputTables()) {
                            for (TableColumn dstCol : dt.getColumns()) {
                                TableColumn srcCol = inputTable.getColumn(dstCol.getOrigin_name(), false);
                                if (srcCol == null) {
                                    srcCol = inputTable.getColumn(dstCol.getName(), false);
                                }

                                if (srcCol == null) {
                                    continue;
                                }

                                Set<TableColumn> mappedCols = mappingData.get(srcCol);
                                if (mappedCols == null) {
                                    mappedCols = new HashSet<>();
                                    mappingData.put(srcCol, mappedCols);
                                }
                                mappedCols.add(dstCol);
                            }
                        }
                    }
                }

                addQueryLineageColumnMappings(mappingData);
                return mappingData;
            }
        }

        // Reached only when getDBTables returns no tables.
        return super.getFiledMapping();
    }

    /**
     * 将 query 中「原始/数据源列 → query 查询输出列」的边并入 mappingData。
     */
    private void addQueryLineageColumnMappings(Map<TableColumn, Set<TableColumn>> mappingData) {
        // Needs both a parsed query and output tables. Each source column from the query mapping
        // is linked to the output-table columns named like its query output column. For an edge
        // from amt to total, an output column named total receives amt.
        if (lastQueryTables == null || this.getOutputTables().isEmpty()) {
            return;
        }
        for (java.util.Map.Entry<TableColumn, Set<TableColumn>> entry : lastQueryTables.getColumnMapping().entrySet()) {
            TableColumn realSrcCol = entry.getKey();
            for (TableColumn queryOutCol : entry.getValue()) {
                for (Table ot : this.getOutputTables()) {
                    TableColumn mappedCol = ot.getColumn(queryOutCol.getName(), false);
                    if (mappedCol != null) {
                        // computeIfAbsent adds to any set already built above, so the query edges
                        // are merged into it rather than replacing it.
                        mappingData.computeIfAbsent(realSrcCol, k -> new HashSet<>()).add(mappedCol);
                    }
                }
            }
        }
    }

    @Override
    public Set<TableColumn> getColumns() {
        List<Table> dataTables = this.getDBTables();

        if (dataTables != null && !dataTables.isEmpty()) {
            Set<TableColumn> list = new HashSet<>();

            // The tables pass through a HashSet first, so duplicate tables and duplicate columns
            // are each counted once. A node with no tables falls back to the superclass.
            list.addAll(this.getColumnsFromTables(new HashSet<>(dataTables)));

            return list;
        } else {
            return super.getColumns();
        }
    }
}
