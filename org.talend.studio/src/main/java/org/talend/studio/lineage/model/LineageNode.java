/*
 * Represents a vertex of a lineage graph: only label and metadata go into JSON, while the id,
 * tables, field mapping and links stay in memory. Tables come from the node's own input and output
 * sets and from an optional ComponentNode, and the getters merge them into read-only snapshots;
 * job names also come from the component when one is set. A field mapping is accepted only for
 * destination columns that containsColumn finds in those tables, so tables must be in place before
 * mappings are added. addOutputNode and the clear methods keep input and output links mirrored,
 * and equality rests on the id alone.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.StringUtils;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.qri.QRIResourceType;
import org.talend.studio.runtimelog.FieldMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageNode {

    @JsonIgnore
    private String id;

    @JsonIgnore
    private ComponentNode componentNode;

    @JsonIgnore
    private String jobName;

    @JsonIgnore
    private String subJobName;

    /**
     * Tables added directly to this node; getInputTables and getOutputTables merge them with the
     * component node's tables.
     */
    @JsonIgnore
    private Set<Table> inputTables = new HashSet<>();

    @JsonIgnore
    private Set<Table> outputTables = new HashSet<>();

    /**
     * Maps a source column to the set of destination columns it feeds.
     */
    @JsonIgnore
    private Map<TableColumn, Set<TableColumn>> fieldMapping = new HashMap<>();

    @JsonIgnore
    private FieldMapper fieldMapper;

    @JsonIgnore
    private QRIBuilder qri;

    @JsonProperty("label")
    private String label;

    @JsonProperty("metadata")
    private LineageNodeMetadata metadata;

    /**
     * Graph neighbours; addOutputNode and addOutputNodes write both sides of a link, and the clear
     * methods empty both sides.
     */
    @JsonIgnore
    private List<LineageNode> inputNodes = new ArrayList<>();
    @JsonIgnore
    private List<LineageNode> outputNodes = new ArrayList<>();

    @JsonIgnore
    private Table dataTable;
    /**
     * Every table passed to setDataTable, plus those added explicitly; setting dataTable to null
     * or to another table does not drop an earlier one from this set.
     */
    @JsonIgnore
    private Set<Table> attachedDataTables = new HashSet<>();

    /**
     * Depth marker, 0 by default; nothing in this class reads it.
     */
    @JsonIgnore
    private int level = 0;

    @JsonIgnore
    public int getLevel() {
        return level;
    }

    @JsonIgnore
    public void setLevel(int level) {
        this.level = level;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public LineageNodeMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(LineageNodeMetadata metadata) {
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private static Set<TableColumn> getColumnsFromTables(Set<Table> tables) {
        Set<TableColumn> list = new HashSet<>();
        if (tables != null) {
            for (Table t : tables) {
                list.addAll(t.getColumns());
            }
        }
        return list;
    }

    /**
     * Unions the columns of the node's own table sets, the component node and dataTable. It reads
     * the raw fields rather than the merged getters, so the component's tables count only through
     * componentNode.getColumns().
     */
    @JsonIgnore
    public Collection<TableColumn> getColumns() {
        Set<TableColumn> cols = new HashSet<>();

        cols.addAll(getColumnsFromTables(inputTables));
        cols.addAll(getColumnsFromTables(outputTables));

        if (componentNode != null) {
            cols.addAll(componentNode.getColumns());
        }

        if (dataTable != null) {
            cols.addAll(dataTable.getColumns());
        }

        return cols;
    }

    public QRIBuilder getQri() {
        return qri;
    }

    public void setQri(QRIBuilder qri) {
        this.qri = qri;
    }

    public ComponentNode getComponentNode() {
        return componentNode;
    }

    public void setComponentNode(ComponentNode componentNode) {
        this.componentNode = componentNode;
    }

    public String getJobName() {
        // With a component node present, its job name wins and the stored jobName is ignored.
        if (componentNode != null) {
            return componentNode.getJobName();
        }
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getSubJobName() {
        // Same precedence as getJobName, applied to the subjob name.
        if (componentNode != null) {
            return componentNode.getSubjobName();
        }
        return subJobName;
    }

    public void setSubJobName(String subJobName) {
        this.subJobName = subJobName;
    }

    public Map<TableColumn, Set<TableColumn>> getFieldMapping() {
        return fieldMapping;
    }

    /**
     * Records one pair. A null column, or a destination that none of this node's tables holds, is
     * dropped without notice; the source column is not checked.
     */
    public void addFieldMapping(TableColumn srcCol, TableColumn dstCol) {
        if (srcCol == null || dstCol == null) {
            return;
        }
        if (!containsColumn(dstCol)) {
            return;       // only add the valid pair
        }

        // The destination set is created on first use, so each key maps to a non-empty set.
        Set<TableColumn> cols = fieldMapping.get(srcCol);
        if (cols == null) {
            cols = new HashSet<TableColumn>();
            fieldMapping.put(srcCol, cols);
        }
        cols.add(dstCol);
    }

    /**
     * Filters dstCols down to columns this node contains; e.g. {c1, cX} with only c1 known stores
     * {c1}, and nothing is added when none match.
     */
    public void addFieldMapping(TableColumn srcCol, Set<TableColumn> dstCols) {
        if(srcCol == null || dstCols == null || dstCols.isEmpty()) {
            return;
        }

        Set<TableColumn> validDstCols = new HashSet<>();

        for (TableColumn dstCol : dstCols) {

            if (containsColumn(dstCol)) {
                validDstCols.add(dstCol);

            }
        }

        if (validDstCols.isEmpty()) {
            return;
        }

        Set<TableColumn> cols = fieldMapping.get(srcCol);
        if (cols == null) {
            // A new key gets the filtered set built here, not the caller's set, so later changes
            // to dstCols do not leak in.
            fieldMapping.put(srcCol, validDstCols);
        } else {
            cols.addAll(validDstCols);
        }
    }

    /**
     * Merges a whole mapping entry by entry with the same filter. Each value set must be non-null,
     * and entries left with no valid destinations are skipped.
     */
    public void addFieldMapping(Map<TableColumn, Set<TableColumn>> fieldMapping) {
        if (fieldMapping == null || fieldMapping.isEmpty()) {
            return;
        }

        for (Map.Entry<TableColumn, Set<TableColumn>> entry : fieldMapping.entrySet()) {
            Set<TableColumn> cols = this.fieldMapping.get(entry.getKey());

            Set<TableColumn> validDstCols = new HashSet<>();

            for (TableColumn dstCol : entry.getValue()) {
                if (containsColumn(dstCol)) {
                    validDstCols.add(dstCol);

                }
            }

            if (validDstCols.isEmpty()) {
                continue;
            }
            if (cols == null) {
                this.fieldMapping.put(entry.getKey(), validDstCols);
            } else {
                cols.addAll(validDstCols);
            }
        }
    }

    public FieldMapper getFieldMapper() {
        return fieldMapper;
    }

    public void setFieldMapper(FieldMapper fieldMapper) {
        this.fieldMapper = fieldMapper;
    }

    /**
     * Builds a fresh read-only set on each call. dataTable is included only for a multi-input DB
     * component or an in/out component, followed by the component's own input tables and then the
     * directly added ones; without a component node only the directly added tables are returned.
     */
    public Set<Table> getInputTables() {

        Set<Table> ret = new HashSet<>();
        if (componentNode != null) {
            if (((componentNode instanceof DBComponentNode)
                    && ((DBComponentNode)componentNode).isMultiInputDataSet()) ||
                    (componentNode instanceof InOutComponentNode)) {
                if (dataTable != null) {
                    ret.add(dataTable);
                }
            }
            ret.addAll(componentNode.getInputTables());
        }

        if (!inputTables.isEmpty()) {
            ret.addAll(inputTables);
        }
        return Collections.unmodifiableSet(ret);
    }

    /**
     * For a multi-input DB component or an in/out component, dataTable takes the place of the
     * component's output tables instead of joining them; any other component contributes its own
     * output tables.
     */
    public Set<Table> getOutputTables() {

        Set<Table> ret = new HashSet<>();
        if (componentNode != null) {
            if (((componentNode instanceof DBComponentNode)
                    && ((DBComponentNode)componentNode).isMultiInputDataSet()) ||
                    (componentNode instanceof InOutComponentNode)) {
                if (dataTable != null) {
                    ret.add(dataTable);
                }
            } else {
                ret.addAll(componentNode.getOutputTables());
            }

        }

        if (!outputTables.isEmpty()) {
            ret.addAll(outputTables);
        }
        return Collections.unmodifiableSet(ret);
    }

    /**
     * tables must be non-null; each table goes through addInputTable.
     */
    public void addInputTables(Set<Table> tables) {
        for (Table t : tables) {
            addInputTable(t);
        }
    }

    public void addInputTable(Table t) {
        if (!inputTables.contains(t)) {
            inputTables.add(t);
        }
    }

    @JsonIgnore
    public Table getDataTable() {
        return dataTable;
    }

    @JsonIgnore
    public void setDataTable(Table dataTable) {
        // The table is also recorded in attachedDataTables, so containsColumn keeps finding its
        // columns.
        this.dataTable = dataTable;
        if (dataTable != null) {
            addAttachedDataTable(dataTable);
        }
    }

    @JsonIgnore
    public Set<Table> getAttachedDataTables() {
        return Collections.unmodifiableSet(attachedDataTables);
    }

    @JsonIgnore
    public void addAttachedDataTables(Set<Table> tables) {
        if (tables == null) {
            return;
        }
        attachedDataTables.addAll(tables);
    }

    @JsonIgnore
    public void addAttachedDataTable(Table table) {
        if (table == null) {
            return;
        }

        attachedDataTables.add(table);
    }

    /**
     * Searches the attached tables, then the merged input tables, then the merged output tables,
     * and returns at the first table whose columns contain col; a null column is never found.
     */
    @JsonIgnore
    public boolean containsColumn(TableColumn col) {

        if (col == null) {
            return false;
        }

        boolean ret = false;
        for (Table t :getAttachedDataTables()) {
            ret =  t.getColumns().contains(col);
            if (ret) {
                return ret;
            }
        }
        for (Table t :getInputTables()) {
            ret = t.getColumns().contains(col);
            if (ret) {
                return ret;
            }
        }
 
        for (Table t : getOutputTables()) {
            ret = t.getColumns().contains(col);
            if (ret) {
                return ret;
            }
        }

        return false;
    }

    /**
     * Membership uses LineageNode.equals, so any node with the same id counts as present.
     */
    private static boolean containsNode(Collection<LineageNode> nodes, LineageNode node) {
        if (nodes == null || nodes.isEmpty() || node == null) {
            return false;
        }

        return nodes.contains(node);
    }

    @JsonIgnore
    public boolean containsInputNode(LineageNode node) {
        return containsNode(inputNodes, node);
    }

    @JsonIgnore
    public List<LineageNode> getInputNodes() {
        return Collections.unmodifiableList(inputNodes);
    }

    @JsonIgnore
    public List<LineageNode> getOutputNodes() {
        return Collections.unmodifiableList(outputNodes);
    }

    @JsonIgnore
    public boolean containsOutputNode(LineageNode node) {
        return containsNode(outputNodes, node);
    }

    /**
     * Removes this node from each input's output list before emptying its own, so neither side
     * keeps a one-way link.
     */
    @JsonIgnore
    public void clearInputNodes() {
        for (LineageNode n : inputNodes) {
            n.removeOutputNode(this);
        }
        inputNodes.clear();
    }

    /**
     * Output-side counterpart of clearInputNodes.
     */
    @JsonIgnore
    public void clearOutputNodes() {
        for (LineageNode n : outputNodes) {
            n.removeInputNode(this);
        }
        outputNodes.clear();
    }

    /**
     * Changes only this node's list; the other node's input list is left as it is.
     */
    @JsonIgnore
    public void removeOutputNode(LineageNode node) {
        outputNodes.remove(node);
    }

    @JsonIgnore
    public void removeInputNode(LineageNode node) {
        inputNodes.remove(node);
    }

    /**
     * Throws on null and ignores a node that is already linked; otherwise it writes the back link
     * straight into the node's inputNodes field.
     */
    @JsonIgnore
    public void addOutputNode(LineageNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null!");
        }

        if (outputNodes.contains(node)) {
            return;
        }

        outputNodes.add(node);
        node.inputNodes.add(this);
    }

    /**
     * Throws on a null collection; each node is appended together with its back link.
     */
    @JsonIgnore
    public void addOutputNodes(Collection<LineageNode> nodes) {
        if (nodes == null) {
            throw new IllegalArgumentException("nodes is null!");
        }
        outputNodes.addAll(nodes);
        for (LineageNode node : nodes) {
            node.inputNodes.add(this);
        }
    }

    /**
     * tables must be non-null; each table goes through addoutputTable.
     */
    public void addoutputTables(Set<Table> tables) {
        for (Table t : tables) {
            addoutputTable(t);
        }
    }

    public void addoutputTable(Table t) {
        if (!outputTables.contains(t)) {
            outputTables.add(t);
        }
    }

    /**
     * For a DB resource it returns the text after the last dot of the label, e.g.
     * "sales.public.orders" gives "orders"; other resource types get the whole label. qri and
     * label must be set.
     */
    @JsonIgnore
    public String getTableFromLabel() {
        if (getQri().getResourceType() == QRIResourceType.DB) {
            String[] names = getLabel().split("\\.");
            return names[names.length -1];
        }else {
            return getLabel();
        }
    }

    /**
     * Takes the schema from dataTable rather than from the label, so a DB node needs a data table;
     * non-DB nodes get null.
     */
    @JsonIgnore
    public String getSchemaFromLabel() {
        if (getQri().getResourceType() == QRIResourceType.DB) {
            return getDataTable().getSchema();
        }
        return null;

    }

    /**
     * Hashes the id alone, consistent with equals, so id must be set before the node goes into a
     * hash-based collection.
     */
    public int hashCode() {
        return id.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineageNode)) {
            return false;
        }

        LineageNode that = (LineageNode) o;

        return StringUtils.equals(getId(), that.getId());
    }

    /**
     * Always prints id and label, then connector id, qri and metadata when present; e.g.
     * {id=n1,label=orders}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{id="+ getId());
        sb.append(",");
        sb.append("label=");
        sb.append(getLabel());
        if (getComponentNode() != null) {
            sb.append(",");
            sb.append("connectorId=");
            sb.append(getComponentNode().getConnectorId());
        }
        if (getQri() != null) {
            sb.append(",");
            sb.append("qri=");
            sb.append(getQri().toString());
        }
        if (getMetadata() != null) {
            sb.append(",");
            sb.append("metadata=");
            sb.append(getMetadata().toString());
        }
        sb.append("}");
        return sb.toString();
    }
}
