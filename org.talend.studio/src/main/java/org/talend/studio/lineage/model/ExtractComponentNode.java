/*
 * Lineage for extract components that split one incoming field into several output columns;
 * updateFieldMapping always marks them as non-datasets. getFiledMapping builds a fresh map on each
 * call and branches on the exact connector type. JSON and XML extraction map the chosen source
 * column to the output columns named in the mapping parameter. Delimited, positional and regex
 * extraction map the P_FIELD column to every output column. Dynamic extraction maps each input
 * column to output columns of the same name. Any other type gets an empty map.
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
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

public class ExtractComponentNode extends ComponentNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractComponentNode.class);


    public ExtractComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }


    @Override
    public void updateFieldMapping() {
        setDataSet(false);
    }

    @Override
    public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
        Map<TableColumn, Set<TableColumn>> mappingData = new HashMap<>();
        if (StringUtils.equals(getConnectorType(), "tExtractJSONFields") ||
                StringUtils.equals(getConnectorType(), "tExtractXMLField")) {
            // Exactly one input table is required; otherwise a warning is logged and the map stays
            // empty.
            if (getInputTables().size() != 1) {
                LOGGER.warn("{}, input table size: {} ", getConnectorId(), getInputTables().size());
                return mappingData;
            }
            // The input tables are copied into a list only to take the first one.
            List<TableColumn> srcCols = new ArrayList<>(getInputTables()).get(0).getColumns();
            if (srcCols == null || srcCols.isEmpty()) {
                LOGGER.warn("{}, can not find src column", getConnectorId());
                return mappingData;
            }
            String readByValue = getParamValue("P_READ_BY");
            TableColumn srcCol = null;
            // The source column comes from P_JSONFIELD or P_XMLFIELD; when that is empty, the
            // first input column is used.
            String paramName = StringUtils.equals(getConnectorType(), "tExtractJSONFields") ? "P_JSONFIELD" : "P_XMLFIELD";
            String srcColName = getParamValue(paramName);
            if (StringUtils.isEmpty(srcColName)) {
                srcCol = srcCols.get(0);
            } else {
                srcCol = new ArrayList<>(getInputTables()).get(0).getColumn(srcColName);
            }
            if (srcCol != null) {

                Set<TableColumn> mappedCols = mappingData.get(srcCol);
                if (mappedCols == null) {
                    mappedCols = new HashSet<>();
                    mappingData.put(srcCol, mappedCols);
                }

                String mappingParamName = "P_MAPPING";
                // A P_READ_BY value of exactly "JSONPATH" switches to the JSONPath mapping table.
                if (StringUtils.equals(readByValue, "JSONPATH")) {
                    mappingParamName = "P_MAPPING_4_JSONPATH";
                }

                String mappingJson = getParamValue(mappingParamName);
                // The parameter is parsed as a JSON list of MappingItem, and each schemaColumn is
                // looked up in every output table. Names that match no column are skipped. For
                // example, items "name" and "age" against an output table holding both map the
                // source to {name, age}.
                List<MappingItem> mappingItems = RuntimeLogUtil.log2Json(mappingJson, MappingItem.class);
                for (MappingItem mi : mappingItems) {
                    for (Table t : getOutputTables()) {
                        TableColumn mappedCol = t.getColumn(mi.getSchemaColumn());
                        if (mappedCol != null) {
                            mappedCols.add(mappedCol);
                        }
                    }
                }
                return mappingData;
            } else {
                // The source column was named but not found, so control falls through to return
                // the empty map.
                LOGGER.warn("{}, src column is null", getConnectorId());
            }

        } else if (StringUtils.equals(getConnectorType(), "tExtractDelimitedFields") ||
                StringUtils.equals(getConnectorType(), "tExtractPositionalFields") ||
                StringUtils.equals(getConnectorType(), "tExtractRegexFields")) {
            String srcColName = getParamValue("P_FIELD");
            // Requires one input table and a non-null P_FIELD; otherwise a warning is logged with
            // the input count.
            if (getInputTables().size() == 1 && srcColName != null) {
                TableColumn srcCol = new ArrayList<>(getInputTables()).get(0).getColumn(srcColName);
                if (srcCol != null) {
                    Set<TableColumn> mappedCols = mappingData.get(srcCol);
                    if (mappedCols == null) {
                        mappedCols = new HashSet<>();
                        mappingData.put(srcCol, mappedCols);
                    }
                    for (Table t : getOutputTables()) {
                        // The single source field feeds all columns of every output table.
                        mappedCols.addAll(t.getColumns());
                    }
                } else {
                    LOGGER.warn("{}, can not find src column: {} ", getConnectorId(), srcColName);
                }
            } else {
                LOGGER.warn("{}, number of input tables: {} ", getConnectorId(), getInputTables().size());
            }

        } else if (StringUtils.equals(getConnectorType(), "tExtractDynamicFields")) {
            // For example, input column "id" maps to the "id" column of each output table. An
            // input with no same-named output still gets a key with an empty set.
            for (Table t : getInputTables()) {
                for (TableColumn srcCol : t.getColumns()) {
                    Set<TableColumn> mappedCols = mappingData.get(srcCol);
                    if (mappedCols == null) {
                        mappedCols = new HashSet<>();
                        mappingData.put(srcCol, mappedCols);
                    }
                    for (Table ot : getOutputTables()) {
                        TableColumn mappedCol = ot.getColumn(srcCol.getName());
                        if (mappedCol != null) {
                            mappedCols.add(mappedCol);
                        }
                    }
                }
            }
        }
        return mappingData;
    }
}
