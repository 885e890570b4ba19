/*
 * Derives column-to-column lineage between tables and chains it across component graphs. A
 * FieldMapper instance holds two settings: a name-matching flag and optional mapper data, and
 * mapping(Table, Table) picks its strategy from them. Every mapping is a Map from a source
 * TableColumn to the set of target columns it feeds. The static helpers union such maps, look
 * columns up in them, chain several maps into one through intermediate columns, and build
 * MapperData whose output expressions name their source columns.
 */
package org.talend.studio.runtimelog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.MapperData;
import org.talend.studio.lineage.model.MapperTable;
import org.talend.studio.lineage.model.MapperTableEntry;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.lineage.model.TableColumn;

public class FieldMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldMapper.class);

    /**
     * Only consulted when name matching is off; when null, mapping falls back to comparing
     * table-prefixed column names.
     */
    protected MapperData mapperData;

    protected boolean nameMapping;

    public FieldMapper(MapperData mapperData, boolean nameMapping) {
        this(mapperData);
        this.nameMapping = nameMapping;
    }

    /**
     * Leaves nameMapping at its default of false, so mapping uses mapper data or prefixed names.
     */
    public FieldMapper(MapperData mapperData) {
        this.mapperData = mapperData;
    }

    /**
     * Get mapping result for a component node
     * 
     * @param srcNode
     *            source node
     * @param targetNode
     *            output node
     * @param mappings
     *            all of mapping
     */
    public static Set<TableColumn> getMappedColumnsForComponentNode(ComponentNode srcNode, ComponentNode targetNode,
            Map<TableColumn, Set<TableColumn>> mappings, boolean nameMatch) {
        // Union of targets reached from every source column, filtered to the target node's columns
        // at the end.
        Set<TableColumn> ret = new HashSet<>();
        Set<TableColumn> srcCols = srcNode.getColumns();
        for (TableColumn srcColumn : srcCols) {
            // By name, every key whose name equals the column's name contributes, compared
            // case-sensitively; otherwise only the exact key is looked up.
            if (nameMatch) {
                Set<Map.Entry<TableColumn, Set<TableColumn>>> entries = mappings.entrySet();
                for (Map.Entry<TableColumn, Set<TableColumn>> entry : entries) {
                    if (StringUtils.equals(srcColumn.getName(), entry.getKey().getName())) {
                        ret.addAll(entry.getValue());
                    }
                }
            } else {
                Set<TableColumn> mappedCols = mappings.get(srcColumn);
                if (mappedCols != null && !mappedCols.isEmpty()) {
                    ret.addAll(mappedCols);
                }
            }
        }
        // Drops mapped columns that the target node does not own, so mappings toward other nodes
        // are ignored.
        return ret.stream().filter(c -> targetNode.getColumns().contains(c)).collect(Collectors.toSet());
    }

    /**
     * Returns the value set held by the map itself, not a copy, so changing it changes the
     * mapping; null when nothing matches.
     */
    public static Set<TableColumn> getMappedColumns(TableColumn srcColumn, Map<TableColumn, Set<TableColumn>> mappings,
            boolean nameMatch) {
        if (nameMatch) {
            Set<Map.Entry<TableColumn, Set<TableColumn>>> entries = mappings.entrySet();
            for (Map.Entry<TableColumn, Set<TableColumn>> entry : entries) {
                if (StringUtils.equals(srcColumn.getName(), entry.getKey().getName())) {
                    return entry.getValue();
                }
            }
        }
        // Reached when name matching is off or no key shares the name; falls back to an exact key
        // lookup.
        return mappings.get(srcColumn);
    }

    /**
     * Delegates using this instance's name-matching flag.
     */
    public Set<TableColumn> getMappedColumns(TableColumn srcColumn, Map<TableColumn, Set<TableColumn>> mappings) {
        return getMappedColumns(srcColumn, mappings, isNameMatch());
    }

    /**
     * Never returns null: columns with no or empty mappings are skipped, giving an empty set at
     * worst.
     */
    public static Set<TableColumn> getMappedColumns(Collection<TableColumn> srcColumns,
            Map<TableColumn, Set<TableColumn>> mappings, boolean nameMatch) {
        Set<TableColumn> ret = new HashSet<>();
        for (TableColumn col : srcColumns) {
            Set<TableColumn> mappedCols = getMappedColumns(col, mappings, nameMatch);
            if (mappedCols != null && !mappedCols.isEmpty()) {
                ret.addAll(mappedCols);
            }
        }
        return ret;
    }

    @SafeVarargs
    public static Map<TableColumn, Set<TableColumn>> mergeMapping(Map<TableColumn, Set<TableColumn>>... mappings) {
        // A null varargs array yields null, while an array of only null maps yields an empty map.
        if (mappings == null) {
            return null;
        }
        Map<TableColumn, Set<TableColumn>> retMap = new HashMap<>();
        for (Map<TableColumn, Set<TableColumn>> mapping : mappings) {
            if (mapping != null) {
                // Each first-seen key gets a fresh copy of its value set, so later addAll calls
                // grow only the result, never the input maps. Example: {a->{b}} merged with
                // {a->{c}} gives {a->{b,c}}.
                mapping.forEach((k, v) -> {
                    if (retMap.containsKey(k)) {
                        if (!v.isEmpty()) {
                            retMap.get(k).addAll(v);
                        }
                    } else {
                        Set<TableColumn> retV = new HashSet<>(v);
                        retMap.put(k, retV);
                    }
                });
            }
        }
        return retMap;
    }

    public Map<TableColumn, Set<TableColumn>> mapping(Set<Table> inputTables, Set<Table> outputTables) {
        LOGGER.debug("inputTable: {}, outputTable: {}", inputTables, outputTables);
        // Returns null rather than an empty map when either side is missing or empty.
        if (inputTables == null || outputTables == null || inputTables.isEmpty() || outputTables.isEmpty()) {
            LOGGER.debug("inputTable or outputTable is null or empty!");
            return null;
        }

        Map<TableColumn, Set<TableColumn>> retMap = new HashMap<>();
        // Every input table is paired with every output table, and targets for the same source
        // column are unioned across pairs.
        for (Table inputTable : inputTables) {
            for (Table outputTable : outputTables) {
                Map<TableColumn, Set<TableColumn>> ret = mapping(inputTable, outputTable);
                if (ret != null && !ret.isEmpty()) {
                    Set<Map.Entry<TableColumn, Set<TableColumn>>> entries = ret.entrySet();
                    for (Map.Entry<TableColumn, Set<TableColumn>> entry : entries) {
                        Set<TableColumn> sets = retMap.get(entry.getKey());
                        if (sets != null) {
                            sets.addAll(entry.getValue());
                        } else {
                            // Stores the per-pair set directly; it is fresh from mapping(Table,
                            // Table), so later merges only touch result-owned sets.
                            retMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
        LOGGER.debug("mapping result: {}", retMap);

        return retMap;
    }

    /**
     * Returns null for a null table and otherwise a possibly empty map; the branch taken depends
     * on the name flag first and mapper data second.
     */
    public Map<TableColumn, Set<TableColumn>> mapping(Table inputTable, Table outputTable) {
        LOGGER.debug("inputTable: {}, outputTable: {}", inputTable, outputTable);
        if (inputTable == null || outputTable == null) {
            LOGGER.debug("inputTable or outputTable is null!");
            return null;
        }
        Map<TableColumn, Set<TableColumn>> retMap = new HashMap<>();
        // Name matching here ignores case, unlike the static lookups, which compare names exactly.
        if (isNameMatch()) {
            for (TableColumn srcCol : inputTable.getColumns()) {
                for (TableColumn dstCol : outputTable.getColumns()) {
                    if (StringUtils.equalsIgnoreCase(srcCol.getName(), dstCol.getName())) {
                        Set<TableColumn> dstCols = retMap.get(srcCol);
                        if (dstCols == null) {
                            dstCols = new HashSet<>();
                            retMap.put(srcCol, dstCols);
                        }
                        dstCols.add(dstCol);
                    }
                }
            }
        } else if (mapperData == null) {
            for (TableColumn srcCol : inputTable.getColumns()) {
                for (TableColumn dstCol : outputTable.getColumns()) {
                    if (StringUtils.equals(srcCol.getNamePrefixedWithTable(), dstCol.getNamePrefixedWithTable())) {
                        Set<TableColumn> dstCols = retMap.get(srcCol);
                        if (dstCols == null) {
                            dstCols = new HashSet<>();
                            retMap.put(srcCol, dstCols);
                        }
                        dstCols.add(dstCol);
                    }
                }
            }
        } else {
            // Both tables must be known to the mapper data by name; otherwise a warning is logged
            // and the empty map is returned.
            if (mapperData.containInputTable(inputTable.getName())
                    && mapperData.containOutputTable(outputTable.getName())) {
                MapperTable outTable = mapperData.getOutputTable(outputTable.getName());
                for (TableColumn srcCol : inputTable.getColumns()) {
                    for (MapperTableEntry mte : outTable.getMetadataTableEntries()) {
                        // A source column feeds an output entry when its table-prefixed name
                        // appears as a whole word in the entry's expression, matched literally via
                        // quoting. Example: "row1.id" matches "row1.id + 1" but not "row1.idx".
                        if (mte.getExpression() != null && Pattern.matches(
                                ".*\\b" + Pattern.quote(srcCol.getNamePrefixedWithTable()) + "\\b.*", mte.getExpression())) {
                            Set<TableColumn> dstCols = retMap.get(srcCol);
                            if (dstCols == null) {
                                dstCols = new HashSet<>();
                                retMap.put(srcCol, dstCols);
                            }
                            // The target is looked up in the output table by the entry's name.
                            dstCols.add(outputTable.getColumn(mte.getName()));
                        }
                    }
                }
            } else {
                LOGGER.warn("input table: {} or output table: {} not found in mapper data: {}", inputTable.getName(),
                        outputTable.getName(), mapperData);
            }
        }
        LOGGER.debug("mapping result: {}", retMap);
        return retMap;
    }

    /**
     * Cross product: each source column maps to every destination column, with no name or position
     * check.
     */
    public static Map<TableColumn, Set<TableColumn>> createColumnMappings(Table srcTable, Table dstTable) {
        Map<TableColumn, Set<TableColumn>> retMap = new HashMap<>();
        for (TableColumn srcCol : srcTable.getColumns()) {
            for (TableColumn dstCol : dstTable.getColumns()) {
                Set<TableColumn> dstCols = retMap.get(srcCol);
                if (dstCols == null) {
                    dstCols = new HashSet<>();
                    retMap.put(srcCol, dstCols);
                }
                dstCols.add(dstCol);
            }
        }
        return retMap;
    }

    /**
     * Pairs columns by position: column i of each input table maps to column i of each output
     * table.
     */
    public static Map<TableColumn, Set<TableColumn>> createColumnMappings(Set<Table> inputTables,
            Set<Table> outputTables, boolean byIndex) {
        Map<TableColumn, Set<TableColumn>> retMap = new HashMap<>();
        for (Table srcTable : inputTables) {
            for (Table dstTable : outputTables) {
                for (TableColumn srcCol : srcTable.getColumns()) {
                    // Takes the position of the first equal column in the source list.
                    int colIndex = srcTable.getColumns().indexOf(srcCol);
                    // Source positions beyond the destination's size are skipped. Example: three
                    // source columns against two destination columns leave the third unmapped.
                    if (colIndex >= 0 && colIndex < dstTable.getColumns().size()) {
                        TableColumn dstCol = dstTable.getColumns().get(colIndex);
                        Set<TableColumn> dstCols = retMap.get(srcCol);
                        if (dstCols == null) {
                            dstCols = new HashSet<>();
                            retMap.put(srcCol, dstCols);
                        }
                        dstCols.add(dstCol);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * The only place the instance methods read the name flag.
     */
    protected boolean isNameMatch() {
        return this.nameMapping;
    }

    public boolean match(TableColumn srcCol, TableColumn dstCol) {
        return match(srcCol, dstCol, isNameMatch());
    }

    /**
     * By name compares exactly; otherwise relies on TableColumn equality.
     */
    public static boolean match(TableColumn srcCol, TableColumn dstCol, boolean nameMatch) {
        return nameMatch ? StringUtils.equals(srcCol.getName(), dstCol.getName()) : srcCol.equals(dstCol);
    }

    /**
     * Use {@link ComponentNode#getFiledMapping()} to direct mapping, skip intermediate dataset
     */
    public static Map<TableColumn, Set<TableColumn>> directMapping(ComponentNode startNode) {
        List<Map<TableColumn, Set<TableColumn>>> mappings = new ArrayList<>();
        collectFieldMapping(startNode, null, mappings);
        return directMapping(mappings);
    }

    /**
     * Use {@link ComponentNode#getFiledMapping()} to direct mapping, skip intermediate dataset
     */
    public static Map<TableColumn, Set<TableColumn>> directMapping(ComponentNode startNode, ComponentNode endNode) {
        List<Map<TableColumn, Set<TableColumn>>> mappings = new ArrayList<>();
        collectFieldMapping(startNode, endNode, mappings);
        return directMapping(mappings);
    }

    /**
     * Keeps the path's node order, which directMapping needs to chain each mapping into the next,
     * and skips nodes with no field mapping.
     */
    private static void collectFieldMapping(ComponentNode startNode, ComponentNode endNode,
            List<Map<TableColumn, Set<TableColumn>>> mappings) {
        List<ComponentNode> nodes = new ArrayList<>();
        collectFieldMappingNodes(startNode, endNode, nodes);
        for (ComponentNode n : nodes) {
            if (n.getFiledMapping() != null && !n.getFiledMapping().isEmpty()) {
                mappings.add(n.getFiledMapping());
            }
        }
    }

    /**
     * Depth-first search along output nodes that leaves in nodes the path from start to end and
     * returns true once the end is reached.
     */
    private static boolean collectFieldMappingNodes(ComponentNode startNode, ComponentNode endNode,
            List<ComponentNode> nodes) {
        if (startNode == null) {
            return false;
        }
        // Added before the checks so the end node itself is part of the path.
        nodes.add(startNode);

        // The end counts as reached either on equality, or when both nodes are valid datasets that
        // match by resource QRI.
        if (endNode != null && (startNode.equals(endNode) || (startNode.isValid() && startNode.isDataSet()
                && endNode.isValid() && endNode.isDataSet() && startNode.matchResourceNodeQRI(endNode)))) {
            return true;
        }
        List<ComponentNode> nextNodes = startNode.getOutputNodes();

        // With a null end node no call returns true, so every branch is removed again and only the
        // start node remains.
        for (ComponentNode n : nextNodes) {
            boolean ret = collectFieldMappingNodes(n, endNode, nodes);
            if (ret) {
                return ret;
            }
            // drop the nodes of the branch that did not reach the end node
            int index = nodes.indexOf(n);
            for (int i = nodes.size() - 1; i >= index; i--) {
                nodes.remove(i);
            }
        }
        return false;
    }

    /**
     * Chains the mappings in order: each column of the first mapping is mapped to the columns it reaches in the
     * last mapping.
     */
    public static Map<TableColumn, Set<TableColumn>> directMapping(List<Map<TableColumn, Set<TableColumn>>> mappings) {
        // Null for null or empty input; one mapping is returned as the same instance, not a copy.
        if (mappings == null || mappings.isEmpty()) {
            return null;
        }
        if (mappings.size() == 1) {
            return mappings.get(0);
        }

        Map<TableColumn, Set<TableColumn>> retMap = new HashMap<>();

        // Only keys of the first mapping are followed, and a key whose chain breaks before the
        // last mapping is left out. Example: {a->{b}} then {b->{c,d}} gives {a->{c,d}}.
        for (TableColumn srcCol : mappings.get(0).keySet()) {
            Set<TableColumn> resultColumns = new HashSet<>();
            directMapping(resultColumns, srcCol, mappings, 0);
            if (resultColumns != null && !resultColumns.isEmpty()) {
                Set<TableColumn> values = retMap.get(srcCol);
                if (values == null) {
                    values = new HashSet<>();
                    retMap.put(srcCol, values);
                }
                values.addAll(resultColumns);
            }
        }
        return retMap;
    }

    /**
     * Recursively follows the source column through the mappings from mappingIndex on and collects the columns
     * reached in the last mapping.
     */
    public static void directMapping(Set<TableColumn> resultColumns, TableColumn srcCol,
            List<Map<TableColumn, Set<TableColumn>>> mappings, int mappingIndex) {
        // Stops once the index passes the last mapping.
        if (mappings == null || mappingIndex > mappings.size() - 1) {
            return;
        }
        // A column missing from this step ends the chain silently, so branches that reach nothing
        // add no columns.
        Set<TableColumn> mappedColumns = mappings.get(mappingIndex).get(srcCol);
        if (mappedColumns == null || mappedColumns.isEmpty()) {
            return;
        }
        // Only columns reached in the last mapping are collected; intermediate ones are traversed
        // but not kept.
        if (mappingIndex == mappings.size() - 1) {
            resultColumns.addAll(mappedColumns);
        } else {
            for (TableColumn mappedCol : mappedColumns) {
                directMapping(resultColumns, mappedCol, mappings, mappingIndex + 1);
            }
        }
    }

    /**
     * Does the same as directMapping(startNode, endNode): the path from start to end, chained into
     * one mapping.
     */
    public static Map<TableColumn, Set<TableColumn>> getMappingForDirectConnectedNodes(ComponentNode startNode,
            ComponentNode endNode) {
        List<Map<TableColumn, Set<TableColumn>>> mappings = new ArrayList<>();
        collectFieldMapping(startNode, endNode, mappings);
        return directMapping(mappings);
    }

    /**
     * Each array is read as {name, expression}, so it needs at least two elements; entry order is
     * kept.
     */
    public static MapperTable newMapperTable(String name, List<String[]> tableEntryList) {
        List<MapperTableEntry> entries = new ArrayList<>();
        for (String[] entry : tableEntryList) {
            MapperTableEntry mte = createMapperTableEntry(entry[0], entry[1]);
            entries.add(mte);
        }
        MapperTable mt = new MapperTable();
        mt.setMetadataTableEntries(entries.toArray(new MapperTableEntry[0]));
        mt.setName(name);
        return mt;
    }

    public static MapperTableEntry createMapperTableEntry(String name, String expression) {
        MapperTableEntry mte = new MapperTableEntry();
        mte.setExpression(expression);
        mte.setName(name);
        return mte;
    }

    /**
     * Sets the given entries as the table's entries, in list order.
     */
    public static MapperTable createMapperTable(String name, List<MapperTableEntry> tableEntries) {
        MapperTable mt = new MapperTable();
        mt.setName(name);
        mt.setMetadataTableEntries(tableEntries.toArray(new MapperTableEntry[0]));
        return mt;
    }

    /**
     * Copies both collections into the arrays MapperData holds.
     */
    public static MapperData createMapperData(Collection<MapperTable> inputTables, Collection<MapperTable> outputTables) {
        MapperData md = new MapperData();
        md.setInputTables(inputTables.toArray(new MapperTable[0]));
        md.setOutputTables(outputTables.toArray(new MapperTable[0]));
        return md;
    }

    /**
     *
     * @param inputTables mapper input tables
     * @param outputTables mapper output tables
     * @param mapping column mappings
     */
    public static MapperData createMapperData(Collection<Table> inputTables, Collection<Table> outputTables,
            Map<TableColumn, Set<TableColumn>> mapping) {
        // Input tables get entries with empty expressions; only the output entries carry the
        // mapping.
        List<MapperTable> inputMapperTables = new ArrayList<>();
        List<MapperTable> outputMapperTables = new ArrayList<>();
        for (Table t : inputTables) {
            List<String[]> mapperTableEntryList = new ArrayList<>();
            for (TableColumn col : t.getColumns()) {
                mapperTableEntryList.add(new String[] { col.getName(), StringUtils.EMPTY });
            }
            MapperTable inputMapperTable = FieldMapper.newMapperTable(t.getName(), mapperTableEntryList);
            inputMapperTables.add(inputMapperTable);
        }

        // Inverts the source-to-targets mapping into target-to-sources so each output column can
        // list what feeds it.
        Map<TableColumn, Set<TableColumn>> dest2SrcMapping = new HashMap<>();
        if (mapping != null) {
            Set<Map.Entry<TableColumn, Set<TableColumn>>> entries = mapping.entrySet();
            for (Map.Entry<TableColumn, Set<TableColumn>> entry : entries) {
                for (TableColumn destCol : entry.getValue()) {
                    Set<TableColumn> srcCols = dest2SrcMapping.get(destCol);
                    if (srcCols == null) {
                        srcCols = new HashSet<>();
                        dest2SrcMapping.put(destCol, srcCols);
                    }
                    srcCols.add(entry.getKey());
                }
            }
        }
        // An output column with no sources gets an empty expression.
        for (Table t : outputTables) {
            List<String[]> mapperTableEntryList = new ArrayList<>();
            for (TableColumn col : t.getColumns()) {
                Set<TableColumn> srcCols = dest2SrcMapping.get(col);
                // Sources are joined with " + " using table-prefixed names, so mapping(Table,
                // Table) can find them again as whole words. Example: sources row1.a and row1.b
                // give "row1.a + row1.b", in set iteration order.
                StringBuilder sb = new StringBuilder();
                if (srcCols != null) {
                    for (TableColumn srcCol : srcCols) {
                        if (sb.length() > 0) {
                            sb.append(" + ");
                        }
                        sb.append(srcCol.getNamePrefixedWithTable());
                    }
                }
                mapperTableEntryList.add(new String[] { col.getName(), sb.toString() });
            }
            MapperTable outputMapperTable = FieldMapper.newMapperTable(t.getName(), mapperTableEntryList);
            outputMapperTables.add(outputMapperTable);
        }

        // Wraps the built tables through the collection-based overload.
        return createMapperData(inputMapperTables, outputMapperTables);
    }
}
