/*
 * Builds column-level field mapping for a join component with exactly two input tables: one whose
 * line style is "lookup" and one main table. The mapping combines three sources. First,
 * lookup-to-output column pairs from P_LOOKUP_COLS when P_USE_LOOKUP_COLS is true. Second, output
 * columns matched by name back to main and lookup columns. Third, join keys from P_JOIN_KEY, which
 * give each lookup key column the outputs of its main key column. The result is merged with the
 * parent's mapping, and the node is not a dataset.
 */
package org.talend.studio.lineage.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.config.Config;
import org.talend.studio.runtimelog.FieldMapper;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

public class JoinComponentNode extends ComponentNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinComponentNode.class);

    public JoinComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }

    @Override
    public void updateFieldMapping() {
        super.updateFieldMapping();
        // Runs after the parent's update, so it overrides any dataset flag the parent set.
        setDataSet(false);
        Map<TableColumn, Set<TableColumn>> mappingData = new HashMap<>();
        // With any other number of inputs, only a warning is logged and fieldMapping comes from
        // the parent's mapping alone.
        if (getInputTables().size() == 2) {
            // Any failure, such as bad JSON, is logged. The entries collected before it are still
            // merged below.
            try {
                Table mainTable = null;
                Table lookupTable = null;
                for (Table t : getInputTables()) {
                    // The null-safe equals treats a missing line style as main. If neither table
                    // is "lookup", lookupTable stays null and the later table becomes main.
                    if (StringUtils.equals(t.getLineStyle(), "lookup")) {
                        lookupTable = t;
                    } else {
                        mainTable = t;
                    }
                }
                Set<TableColumn> mappedCols;
                // The same variable is reused later to hold P_JOIN_KEY.
                String schema = getParamValue("P_LOOKUP_COLS");
                if (lookupTable != null) {
                    // map configured lookup columns to output columns
                    boolean useLookUpCol = Boolean.valueOf(getParamValue("P_USE_LOOKUP_COLS"));
                    if (useLookUpCol && schema != null) {
                        List<LookUpCol> lookUpCols = RuntimeLogUtil.log2Json(schema, LookUpCol.class);
                        for (LookUpCol lc : lookUpCols) {
                            // find from input table (lookup table)
                            TableColumn srcCol = lookupTable.getColumn(lc.getLookupColumn());
                            mappedCols = mappingData.get(srcCol);
                            if (mappedCols == null) {
                                mappedCols = new HashSet<>();
                                mappingData.put(srcCol, mappedCols);
                            }
                            // add mapped column to output table
                            for (Table t : getOutputTables()) {
                                // The lookup column is mapped to the same-named column in every
                                // output table; output tables without that column are skipped.
                                TableColumn mappedCol = t.getColumn(lc.getOutputColumn());
                                if (mappedCol != null) {
                                    mappedCols.add(mappedCol);
                                }
                            }
                        }
                    }
                }
                // Each output column is mapped from main and lookup columns of the same name. For
                // example, an output column "name" present in both inputs becomes a target of
                // both.
                if (mainTable != null) {
                    // output fields map to input fields
                    for (Table t : getOutputTables()) {
                        for (TableColumn mappedCol : t.getColumns()) {
                            TableColumn srcColMain = mainTable.getColumn(mappedCol.getName());
                            TableColumn srcColLookup = lookupTable == null ? null : lookupTable.getColumn(mappedCol.getName());
                            if (srcColMain != null) {
                                mappedCols = mappingData.get(srcColMain);
                                if (mappedCols == null) {
                                    mappedCols = new HashSet<>();
                                    mappingData.put(srcColMain, mappedCols);
                                }
                                mappedCols.add(mappedCol);
                            }
                            if (srcColLookup != null) {
                                mappedCols = mappingData.get(srcColLookup);
                                if (mappedCols == null) {
                                    mappedCols = new HashSet<>();
                                    mappingData.put(srcColLookup, mappedCols);
                                }
                                mappedCols.add(mappedCol);
                            }
                        }
                    }
                }
                // prepare join keys
                schema = getParamValue("P_JOIN_KEY");
                if (schema != null) {
                    // lookup key columns get the output columns of their main key columns
                    List<LookUpCol> joinKeys = RuntimeLogUtil.log2Json(schema, LookUpCol.class);
                    // For example, a key pairing main "cust_id" with lookup "id", where main
                    // "cust_id" maps to output "cust_id", also maps lookup "id" to output
                    // "cust_id".
                    for (LookUpCol jk : joinKeys) {
                        // find from input table (lookup table)
                        TableColumn srcCol = lookupTable.getColumn(jk.getLookupColumn());
                        TableColumn mappedCol = mainTable.getColumn(jk.getInputColumn());
                        if (mappedCol != null) {
                            Set<TableColumn> mappedOutputCols = mappingData.get(mappedCol);
                            if (mappedOutputCols != null) {
                                mappedCols = mappingData.get(srcCol);
                                if (mappedCols == null) {
                                    mappedCols = new HashSet<>();
                                    mappingData.put(srcCol, mappedCols);
                                }
                                mappedCols.addAll(mappedOutputCols);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("tJoin, can not parse lookup column", e);
            }
        } else {
            LOGGER.warn("tJoin, number of input tables: {} ", getInputTables().size());
        }

        // Runs on every path, including a wrong input count or a caught exception, and combines
        // this node's entries with the parent's mapping.
        fieldMapping = FieldMapper.mergeMapping(mappingData, super.getFiledMapping());
    }

}
