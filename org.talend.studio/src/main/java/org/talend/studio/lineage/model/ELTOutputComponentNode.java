/*
 * Lineage node for an ELT output component whose tables come from its parsed SQL, not from
 * properties. parseQuery filters the parsed input and output tables and looks up column types for
 * each in node parameters keyed "P_schema:input:..." or "P_schema:output:...". It drops every
 * table for which no types were found and applies the "db" and "schema" properties to output
 * tables. getFiledMapping and getDBTables each reparse and return results only when both sides
 * remain non-empty.
 */
package org.talend.studio.lineage.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.config.Config;
import org.talend.studio.lineage.utils.SQLParser;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

public class ELTOutputComponentNode extends InOutComponentNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ELTOutputComponentNode.class);

    public ELTOutputComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }

    @Override
    protected void initTables() {
    }

    @Override
    protected SQLParser.QueryTables parseQuery() {
        SQLParser.QueryTables qt = super.parseQuery();
        if (qt != null) {
            filterTables(qt);

            // Typing runs first because it can mark tables invalid; the lists are then rebuilt
            // without them.
            if (!qt.inputTables.isEmpty()) {
                for (Table t : qt.inputTables) {
                    setTableColumns(t, true);
                }
                qt.inputTables = new CopyOnWriteArrayList<>(
                        qt.inputTables.stream().filter(t -> t.isValid()).collect(Collectors.toList()));
            }
            if (!qt.outputTables.isEmpty()) {
                for (Table t : qt.outputTables) {
                    setTableColumns(t, false);
                    // Output tables take "db" and "schema" from properties when set. The column
                    // lookup above used the schema from the parsed SQL, because it ran before this
                    // override.
                    String db = getPropertyValue("db");
                    String schema = getPropertyValue("schema");
                    if (!StringUtils.isEmpty(db)) {
                        t.setDbName(db);
                    }
                    if (!StringUtils.isEmpty(schema)) {
                        t.setSchema(schema);
                    }
                }
                qt.outputTables = new CopyOnWriteArrayList<>(
                        qt.outputTables.stream().filter(t -> t.isValid()).collect(Collectors.toList()));
            }
        }

        return qt;
    }

    @SuppressWarnings("unchecked")
    private void setTableColumns(Table t, boolean isInput) {
        String prefix = isInput ? "input" : "output";
        // Up to four keys are tried and the first non-null one wins. For output table T in schema
        // S they are "P_schema:output:T", "P_schema:output:\"T\"", "P_schema:output:S.T" and
        // "P_schema:output:\"S.T\"".
        String mappings = getNodeParamValue("P_schema:" + prefix + ":" + t.getName());
        if (mappings == null)
            mappings = getNodeParamValue("P_schema:" + prefix + ":\"" + t.getName() + "\"");
        if (mappings == null) {
            mappings = getNodeParamValue(
                    "P_schema:" + prefix + ":" + t.getSchema() + "." + t.getName());
        }
        if (mappings == null) {
            mappings = getNodeParamValue(
                    "P_schema:" + prefix + ":\"" + t.getSchema() + "." + t.getName() + "\"");
        }

        List<TableColumn> cols = RuntimeLogUtil.log2Json(mappings, TableColumn.class);
        // An empty column list marks the table invalid, which makes parseQuery drop it.
        if (cols.isEmpty()) {
            LOGGER.info("ELTMap table column type not set for table: " + t.toString());
            t.setValid(false);
        }

        // Oracle column names are matched ignoring case, while other databases need an exact
        // match. Only columns already on the table receive a type; extra schema entries are
        // ignored.
        boolean isCaseSensitive = !ScriptHelper.isOracleDB(getConnectorType());
        for (TableColumn col : cols) {
            TableColumn tbCol = t.getColumn(col.getName(), isCaseSensitive);
            if (tbCol != null) {
                tbCol.setTalend_type(col.getTalend_type());
            }
        }
    }

    @Override
    public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
        Map<TableColumn, Set<TableColumn>> mappingData = new HashMap<>();
        SQLParser.QueryTables qt = parseQuery();
        // An empty map, not null, is returned unless both input and output tables survive the
        // filtering.
        if (qt != null && !qt.inputTables.isEmpty() && !qt.outputTables.isEmpty()) {
            return qt.getColumnMapping();
        }
        return mappingData;
    }

    @Override
    protected List<Table> getDBTables() {
        List<Table> ret = new ArrayList<>();
        SQLParser.QueryTables qt = parseQuery();
        if (qt != null && !qt.inputTables.isEmpty() && !qt.outputTables.isEmpty()) {
            // Inputs, as returned by filterOutputTableFromInputTables, come before the output
            // tables in the result.
            ret.addAll(filterOutputTableFromInputTables(qt.inputTables, qt.outputTables));
            ret.addAll(qt.outputTables);
        }
        return ret;
    }
}
