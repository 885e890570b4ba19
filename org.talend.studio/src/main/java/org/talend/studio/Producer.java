/*
 * Builds lineage graphs for one task run from the loaded component nodes: a resource graph of
 * dataset nodes joined through one task node, a table graph derived from it with one task node per
 * target dataset, and a field graph derived from the table graph's field mappings.
 * generateLineageNodes walks the components depth-first from their start nodes and links dataset
 * nodes that share a field mapping. It then drops unusable nodes, merges nodes with equal QRIs and
 * cuts cycles. The printLog flag is shared state: generation clears it after logging, and
 * existOutputDataset (on an empty result), afterGraphCreated and afterPayloadCreated set it again.
 */
package org.talend.studio;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.LineageEdge;
import org.talend.studio.lineage.model.LineageEdgeRelation;
import org.talend.studio.lineage.model.LineageGraph;
import org.talend.studio.lineage.model.LineageGraphType;
import org.talend.studio.lineage.model.LineageGraphs;
import org.talend.studio.lineage.model.LineageMetadata;
import org.talend.studio.lineage.model.LineageNode;
import org.talend.studio.lineage.model.LineageNodeMetadata;
import org.talend.studio.lineage.model.LineageNodeType;
import org.talend.studio.lineage.model.LineageProducerType;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.lineage.model.TableColumn;
import org.talend.studio.lineage.model.TaskLineagePayload;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.runtimelog.FieldMapper;

/**
 * Producer on top of AbstractProducer that reads its component nodes from a ComponentNodesLoader
 * once, in the constructor, and supplies the resource, table and field graph steps and the hooks
 * that run after graph and payload creation.
 */
public class Producer extends AbstractProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Producer.class);

    /**
     * Taken from the loader at construction; setGraph reads element 0, so building any graph needs
     * this list to be non-empty.
     */
    protected List<ComponentNode> componentNodes;

    /**
     * Target of the JSON payload written in afterPayloadCreated; when null, nothing is written.
     */
    protected File outputFile;

    /**
     * Used in the resource task node's label when it is not blank; otherwise that label uses the
     * task id.
     */
    protected String rootJobName;

    /**
     * Gates the info and warn lines in generateLineageNodes and recursiveBreakLoopedNodes; it is
     * cleared at the end of each generation, so repeated generations in one cycle do not log the
     * same datasets twice.
     */
    protected boolean printLog = true;

    public Producer(ComponentNodesLoader loader, File outputFile, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion) {
        super(tmcTaskExectuionId, tmcTaskId, taskVersion);
        // Checked before the loader is used, so a null loader fails here with a clear message and
        // not as a NullPointerException.
        if (loader == null) {
            throw new IllegalArgumentException("loader is null!");
        }
        this.outputFile = outputFile;
        this.componentNodes = loader.getComponentNodes();
        this.rootJobName = ComponentNodesLoader.getRootJobName(componentNodes);
        // The logger reads the first node, so it runs only for a non-null, non-empty list; an
        // empty job still builds a Producer.
        if (componentNodes != null && !componentNodes.isEmpty()) {
            LOGGER.info("new Producer for job: {}, project: {}, branch: {}", componentNodes.get(0).getJobName(),
                    componentNodes.get(0).getProjectName(), componentNodes.get(0).getBranch());
        }
    }

    @Override
    public LineageGraph newDataAssetGraph() {
        return null;
    }

    /**
     * Rebuilds the full node list on every call, so each caller gets fresh LineageNode objects and
     * links. Nodes are created per start component, then filtered in two passes, merged by QRI and
     * freed of cycles, with logging last.
     */
    public List<LineageNode> generateLineageNodes() {
        List<LineageNode> ret = new ArrayList<>();
        List<ComponentNode> startNodes = ComponentNodesLoader.getStartComponentNodes(componentNodes);
        // Ids start at 0 for the first start component; each later one starts one past the highest
        // id so far. For example, if the first start produced ids 0 to 3, the second starts at 4.
        // The size check keeps the id at 0 while nothing has been created, since getMaxNodeId of
        // an empty list is also 0.
        int nodeId = 0;
        int level = 0;
        for (ComponentNode node : startNodes) {
            recursiveCreateNode(ret, null, node, nodeId, level);
            if (ret.size() > 0) {
                // don't use size + 1, since nodeId shouldn't be same in different ret of list
                nodeId = getMaxNodeId(ret) + 1;
            }
        }

        // Removed nodes are kept in these two lists only for the warning lines logged at the end.
        List<LineageNode> notSupportedNodes = new ArrayList<>();
        List<LineageNode> unLinkedNodes = new ArrayList<>();
        Iterator<LineageNode> nodeIt = ret.iterator();
        while (nodeIt.hasNext()) {
            LineageNode node = nodeIt.next();
            // A node whose QRI has no container cannot be placed in a graph; its own links are
            // cleared and it is dropped before the unlinked check runs.
            if (StringUtils.isEmpty(node.getQri().getContainer())) {
                // remove invalid node
                notSupportedNodes.add(node);
                node.clearOutputNodes();
                node.clearInputNodes();
                nodeIt.remove();
                LOGGER.debug("invalid lineage node without container, label: {}, component: {}, qri: {}", node.getLabel(),
                        node.getComponentNode().getConnectorId(), node.getMetadata().getId());
                continue;
            }
            // remove unlinked node, the input and output nodes are empty
            if (node.getInputNodes().isEmpty() && node.getOutputNodes().isEmpty()) {
                unLinkedNodes.add(node);
                nodeIt.remove();
                LOGGER.debug("unlinked lineage node label: {}, component: {}, qri: {}", node.getLabel(),
                        node.getComponentNode().getConnectorId(), node.getMetadata().getId());
                continue;
            }
        }

        // merge node which has same QRI
        nodeIt = ret.iterator();
        // Keyed by the QRI string; the first node seen with a QRI stays in the result and absorbs
        // every later one. For example, if A and then B share a QRI, B's tables, field mapping and
        // data table (as an attached table once A has one) go to A, B's parents are pointed to A,
        // A takes B's outputs, and B leaves the list.
        Map<String, LineageNode> nodes = new HashMap<>();
        while (nodeIt.hasNext()) {
            LineageNode node = nodeIt.next();
            LineageNode foundNode = nodes.get(node.getQri().toString());
            if (foundNode != null) {
                foundNode.addInputTables(node.getInputTables());
                foundNode.addoutputTables(node.getOutputTables());
                if (foundNode.getDataTable() == null) {
                    foundNode.setDataTable(node.getDataTable());
                } else {
                    foundNode.addAttachedDataTable(node.getDataTable());
                }
                foundNode.addFieldMapping(node.getFieldMapping());
                for (LineageNode pn : node.getInputNodes()) {
                    pn.addOutputNode(foundNode);
                    pn.removeOutputNode(node);
                }
                foundNode.addOutputNodes(node.getOutputNodes());
                node.clearOutputNodes();
                nodeIt.remove();
            } else {
                // put the first node instance to map
                nodes.put(node.getQri().toString(), node);
            }
        }

        // Each start of the walk gets a fresh path set, so a link is cut only when it closes a
        // cycle on a path from that node.
        for (LineageNode node : ret) {
            Set<LineageNode> visited = new HashSet<>();
            recursiveBreakLoopedNodes(node, visited);
        }
        // Guarded so toClearString and the other getters run only when debug output is enabled.
        if (LOGGER.isDebugEnabled()) {
            for (LineageNode n : ret) {
                LOGGER.debug("lineage node label: {}, component: {}, clear qri: {}, secure qri: {}", n.getLabel(),
                        n.getComponentNode().getConnectorId(), n.getQri().toClearString(), n.getMetadata().getId());
            }
        }

        if (printLog) {
            for (LineageNode n : ret) {
                LOGGER.info("{} {} - Dataset <{}> generated", n.getJobName(), n.getComponentNode().getConnectorId(),
                        n.getLabel());
            }
        }
        if (printLog) {
            for (LineageNode n : notSupportedNodes) {
                LOGGER.warn("{} {} - No dataset generated. Reason: Not a supported component", n.getJobName(),
                        n.getComponentNode().getConnectorId());
            }
        }
        if (printLog) {
            for (LineageNode n : unLinkedNodes) {
                // An input component with no link is reported as missing an output flow; any other
                // component as missing an input flow.
                String inputOrOutput = n.getComponentNode() != null && n.getComponentNode().isInput() ? "output" : "input";
                LOGGER.warn("{} {} - No dataset generated. Reason: No {} data flow", n.getJobName(),
                        n.getComponentNode().getConnectorId(), inputOrOutput);
            }
        }
        // Later calls within the same cycle generate silently until one of the hooks turns logging
        // back on.
        printLog = false;
        return ret;
    }

    /**
     * Depth-first walk that removes an output link when its target was already visited, on both
     * ends of the link. visited holds only the current path and is unwound on return, so only a
     * link that closes a cycle is cut, not a second path into an already reached node.
     */
    protected void recursiveBreakLoopedNodes(LineageNode node, Set<LineageNode> visited) {
        if (node == null || visited.contains(node)) {
            // no need to visit again
            return;
        }
        visited.add(node);
        // Iterates over a copy because removeOutputNode changes the node's output list during the
        // loop. For A to B to C to A, walking from A reaches C with A on the path, so the link
        // from C to A is removed on both ends.
        for (LineageNode onode : new ArrayList<>(node.getOutputNodes())) {
            if (visited.contains(onode)) {
                // found looped node
                // break it
                node.removeOutputNode(onode);
                onode.removeInputNode(node);
                if (printLog) {
                    LOGGER.warn(
                            "break looped lineage node link from label: {}, component: {}, qri: {} to label: {}, component: {}, qri: {}",
                            node.getLabel(), node.getComponentNode().getConnectorId(), node.getMetadata().getId(),
                            onode.getLabel(), onode.getComponentNode().getConnectorId(), onode.getMetadata().getId());
                }
            } else {
                recursiveBreakLoopedNodes(onode, visited);
            }
        }
        // Unwinding lets another branch reach this node again without that being taken for a loop.
        visited.remove(node);
    }

    /**
     * A start node is one with no input links; an empty collection gives an empty list.
     */
    public static List<LineageNode> getStartLineageNodes(Collection<LineageNode> nodes) {
        List<LineageNode> ret = new ArrayList<>();
        for (LineageNode n : nodes) {
            if (n.getInputNodes().isEmpty()) {
                ret.add(n);
            }
        }
        return ret;
    }

    /**
     * Runs a full generation each time, which also clears printLog.
     */
    public List<LineageNode> getStartLineageNodes() {
        List<LineageNode> nodes = generateLineageNodes();
        return getStartLineageNodes(nodes);
    }

    /**
     * Matches by table name only, and StringUtils.equals treats two null names as equal.
     */
    protected boolean containsTableByName(Set<Table> tables, String tableName) {
        for (Table t : tables) {
            if (StringUtils.equals(t.getName(), tableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses FieldMapper's direct mapping first and adds all of it to the destination. Otherwise,
     * for directly connected components, it maps each column of a same-named table to itself and
     * keeps only pairs that both nodes contain. The result is true only when this source adds a
     * mapping to the destination.
     */
    protected boolean hasMapping(LineageNode srcNode, LineageNode dstNode) {
        Map<TableColumn, Set<TableColumn>> mappings = FieldMapper.directMapping(srcNode.getComponentNode(),
                dstNode.getComponentNode());
        // A direct mapping is added whole, without the column checks used below; the result then
        // comes from the final return.
        if (mappings != null && !mappings.isEmpty()) {
            dstNode.addFieldMapping(mappings);
        } else {
            if (srcNode.getComponentNode().getOutputNodes().contains(dstNode.getComponentNode())) {
                if (!srcNode.getComponentNode().getOutputTables().isEmpty()
                        && !dstNode.getComponentNode().getInputTables().isEmpty()) {
                    mappings = new HashMap<>();
                    // Builds an identity mapping for tables that exist on both sides by name. For
                    // example, a source output table orders with columns id and amount, and a
                    // destination input table also named orders, give id to {id} and amount to
                    // {amount}.
                    for (Table st : srcNode.getComponentNode().getOutputTables()) {
                        if (containsTableByName(dstNode.getComponentNode().getInputTables(), st.getName())) {
                            for (TableColumn srcCol : st.getColumns()) {
                                Set<TableColumn> resultColumns = mappings.get(srcCol);
                                if (resultColumns == null) {
                                    resultColumns = new HashSet<TableColumn>();
                                    mappings.put(srcCol, resultColumns);
                                }
                                resultColumns.add(srcCol); // srcCol is used as the destination column here
                            }
                        }
                    }
                }
            }
            // Neither a direct mapping nor a shared table name was found, so these nodes are not
            // linked.
            if (mappings == null || mappings.isEmpty()) {
                return false;
            }
            Set<Entry<TableColumn, Set<TableColumn>>> mappingEntries = mappings.entrySet();
            boolean added = false;
            for (Entry<TableColumn, Set<TableColumn>> mappingEntry : mappingEntries) {
                // Keeps only pairs whose source column is in the source node and whose destination
                // column is in the destination node; if no pair survives, the result is false even
                // though candidates existed.
                boolean containsSrcCol = srcNode.containsColumn(mappingEntry.getKey());
                if (containsSrcCol) {
                    for (TableColumn dstCol : mappingEntry.getValue()) {
                        if (dstNode.containsColumn(dstCol)) {
                            dstNode.addFieldMapping(mappingEntry.getKey(), dstCol);
                            added = true;
                        }
                    }
                }
            }
            return added;
        }
        // True when the destination holds any mapping at all, which after a direct mapping is
        // always the case.
        return !dstNode.getFieldMapping().isEmpty();
    }

    /**
     * Walks components depth-first, carrying the nearest dataset nodes above as parents. A
     * component that is unsupported or not a dataset creates nothing and passes its parents
     * through, so for A to X to B with X not a dataset, B is linked straight to A. There is no
     * visited set, so a component reachable by two paths gets new nodes on each path, which the
     * QRI merge later combines.
     */
    private void recursiveCreateNode(List<LineageNode> outNodes, List<LineageNode> parentNodes, ComponentNode nextNode,
            int nodeId, int level) {
        List<LineageNode> sourceNodes = parentNodes;
        if (nextNode.isSupported() && nextNode.isDataSet()) {
            // A ComponentNode could create multiple LineageNodes, please check newResourceNodes method implements
            List<LineageNode> lnodes = nextNode.newResourceNodes(nodeId, null);
            if (!lnodes.isEmpty()) {
                for (LineageNode node : lnodes) {
                    node.setLevel(level);
                }
                // Start components have no parents, so their nodes are created without input
                // links.
                if (parentNodes != null && !parentNodes.isEmpty()) {
                    for (LineageNode pnode : parentNodes) {
                        for (LineageNode cnode : lnodes) {
                            if (hasMapping(pnode, cnode)) {
                                // exclude the bulk component which already connected with source component
                                if (cnode.getInputNodes().isEmpty() || !cnode.getComponentNode().isBulkExec()) {
                                    pnode.addOutputNode(cnode);
                                }
                            }
                        }
                    }
                }
                // Children of this component now link to the nodes just created, not to the older
                // parents.
                sourceNodes = lnodes;
                outNodes.addAll(lnodes);
                // The next id goes one past the highest id now in the output list, so nodes
                // created later in the walk get new ids.
                nodeId = getMaxNodeId(outNodes) + 1;
            }
        }

        // A component with no outputs ends this branch of the walk.
        if (nextNode.getOutputNodes().isEmpty()) {
            return;
        }
        level++;
        // Each child starts from one past the highest id created so far, since the previous
        // sibling's subtree may have added nodes.
        for (ComponentNode childNode : nextNode.getOutputNodes()) {
            recursiveCreateNode(outNodes, sourceNodes, childNode, nodeId, level);
            // don't use size + 1, since nodeId shouldn't be same in different ret of list
            nodeId = getMaxNodeId(outNodes) + 1;
        }
    }

    @Override
    public LineageGraph newResourceGraph(LineageGraph assetGraph) {
        // An empty generation gives no resource graph, which generateGraph then rejects.
        List<LineageNode> nodes = generateLineageNodes();
        LOGGER.info("valid resource nodes size: {}", nodes.size());
        if (nodes.isEmpty()) {
            return null;
        }
        // The task node id is set 100 above the highest lineage node id so it cannot clash with
        // one; for a highest id of 7 it becomes 107.
        int nodeId = getMaxNodeId(nodes) + 100;
        AtomicInteger edgeId = new AtomicInteger(0);
        // The task node takes its job and subjob names from the first lineage node.
        LineageNode tmcNode = newTMCNodeForResource(nodeId, nodes.get(0).getJobName(), nodes.get(0).getSubJobName());
        List<LineageNode> startNodes = getStartLineageNodes(nodes);
        // Edges are collected in a set, which drops any that LineageEdge's equality treats as the
        // same, and are then sorted by LineageEdge's natural order before they are put into the
        // graph.
        Set<LineageEdge> allEdges = new HashSet<>();
        for (LineageNode node : startNodes) {
            List<LineageEdge> edges = createEdgesForResourceNodes(node, tmcNode, edgeId);
            allEdges.addAll(edges);
        }
        allEdges = new TreeSet<>(allEdges);
        LineageMetadata metadata = getLineageMetadata();
        // Added after the start nodes were found, so the task node is never treated as a start
        // node.
        nodes.add(tmcNode);
        Map<String, LineageNode> resourceNodes = convertNodes(nodes);
        LineageGraph graph = newGraph(LineageGraphType.RESOURCE, metadata, resourceNodes, new ArrayList<>(allEdges));
        setGraph(graph);
        return graph;
    }

    /**
     * Sets each node's lineage mode and keys it by id; of two nodes with the same id, the later
     * one replaces the earlier one in the map.
     */
    protected Map<String, LineageNode> convertNodes(List<LineageNode> nodes) {
        Map<String, LineageNode> ret = new HashMap<>();
        for (LineageNode n : nodes) {
            n.getMetadata().setMode(IProducer.getLineageMode());
            ret.put(n.getId(), n);
        }
        return ret;
    }

    /**
     * Metadata shared by all three graphs: creation time in UTC, the TMC producer type, the task
     * id as producer id and spec version 1.
     */
    protected LineageMetadata getLineageMetadata() {
        LineageMetadata metadata = new LineageMetadata();
        metadata.setCreatedAt(formatDateTime(OffsetDateTime.now(ZoneOffset.UTC)));
        metadata.setProducerType(LineageProducerType.TMC.name());
        metadata.setProducerId(this.tmcTaskId);
        metadata.setSpecVersion(1);
        return metadata;
    }

    /**
     * Reads project, branch, job name and job id from the first component node. The graph id joins
     * type and producer id, for example RESOURCE with producer id t1 gives RESOURCE:t1.
     */
    protected void setGraph(LineageGraph graph) {
        graph.setProjectName(componentNodes.get(0).getProjectName());
        graph.setBranch(componentNodes.get(0).getBranch());
        graph.setJobName(componentNodes.get(0).getJobName());
        graph.setJobId(componentNodes.get(0).getJobId());
        graph.setId(graph.getGraphType().name() + ":" + graph.getMetadata().getProducerId());

    }

    /**
     * Node ids must be decimal integer strings, or Integer.parseInt throws NumberFormatException.
     * An empty collection gives 0, and negative ids never raise the result above 0.
     */
    public static int getMaxNodeId(Collection<LineageNode> nodes) {
        int max = 0;
        for (LineageNode n : nodes) {
            int nid = Integer.parseInt(n.getId());
            max = nid > max ? nid : max;
        }
        return max;
    }

    /**
     * Same rule as getMaxNodeId, applied to edge ids.
     */
    public static int getMaxEdgeId(Collection<LineageEdge> edges) {
        int max = 0;
        for (LineageEdge e : edges) {
            int edgeId = Integer.parseInt(e.getId());
            max = edgeId > max ? edgeId : max;
        }
        return max;
    }

    /**
     * The edge takes its job and subjob names from the source node, whatever the destination is.
     */
    protected LineageEdge newEdge(int id, LineageNode srcNode, LineageNode dstNode, String relation) {
        LineageEdge edge = new LineageEdge();
        edge.setId(String.valueOf(id));
        edge.setSrcNode(srcNode);
        edge.setDstNode(dstNode);
        edge.setJobName(srcNode.getJobName());
        edge.setSubJobName(srcNode.getSubJobName());
        edge.setRelation(relation);
        return edge;
    }

    /**
     * For a node with outputs, one PROCESS edge goes from it to the shared task node, then one
     * edge goes from the task node to each output: STORE when the output's component is an output
     * component, LOAD otherwise. For A with outputs B and C: A to T gets id 0, T to B gets 1, T to
     * C gets 2, and the walk then recurses into B and C. With no visited set, a node reached by
     * two paths gets its edges once per path; the walk ends because cycles were cut during
     * generation.
     */
    protected List<LineageEdge> createEdgesForResourceNodes(LineageNode pnode, LineageNode tmcNode, AtomicInteger edgeId) {
        List<LineageEdge> ret = new ArrayList<>();
        if (pnode == null) {
            return ret;
        }
        int childCount = 0;
        if (!pnode.getOutputNodes().isEmpty()) {
            for (LineageNode node : pnode.getOutputNodes()) {
                childCount++;
                if (childCount == 1) {
                    // only generate once
                    LineageEdge l2t = newEdge(edgeId.get(), pnode, tmcNode, LineageEdgeRelation.PROCESS.toString());
                    // The counter is shared across the whole walk and all start nodes, so edge ids
                    // are unique within one resource graph.
                    edgeId.incrementAndGet();
                    ret.add(l2t);
                }
                LineageEdgeRelation lr = node.getComponentNode().isOutput() ? LineageEdgeRelation.STORE
                        : LineageEdgeRelation.LOAD;
                LineageEdge t2l = newEdge(edgeId.get(), tmcNode, node, lr.toString());
                ret.add(t2l);
                edgeId.incrementAndGet();
            }
            for (LineageNode node : pnode.getOutputNodes()) {
                ret.addAll(createEdgesForResourceNodes(node, tmcNode, edgeId));
            }
        }
        return ret;
    }

    protected LineageNode newTMCNodeForResource(int nodeId, String jobName, String subJobName) {
        // Works on a copy of tmcNodeQri, so later changes to this node's QRI leave the shared
        // builder as it was.
        QRIBuilder qri = tmcNodeQri.copy();
        String nodeLabel = this.tmcTaskId + "(" + this.taskVersion + ")";
        if (!StringUtils.isBlank(this.rootJobName)) {
            nodeLabel = this.rootJobName + "(" + this.taskVersion + ")";
        }
        LineageNode node = newTmcTaskNode(String.valueOf(nodeId), nodeLabel, qri, LineageNodeType.TMC_TASK, null);
        node.setJobName(jobName);
        node.setSubJobName(subJobName);
        return node;
    }

    /**
     * Builds a TABLE-type task node whose QRI resource part is job-subjob. The first node for a
     * pair uses that key alone, and later ones append the target label to keep their QRIs apart.
     * For example, job J and subjob S give J-S first, then J-Sorders for a target labelled orders.
     * The key is recorded in jobSubjobSet for later calls.
     */
    protected LineageNode newTMCNodeForTable(int nodeId, String jobName, String subJobName, Set<String> jobSubjobSet,
            String dstNodeLabel) {
        QRIBuilder qri = tmcNodeQri.copy();
        String nodeLabel = jobName;
        String key = jobName + "-" + subJobName;
        String part = key + (jobSubjobSet.contains(key) ? dstNodeLabel : "");
        qri.withResourcePart(part);
        LineageNode node = newTmcTaskNode(String.valueOf(nodeId), nodeLabel, qri, LineageNodeType.TABLE, null);
        node.setJobName(jobName);
        node.setSubJobName(subJobName);
        jobSubjobSet.add(key);
        return node;
    }

    /**
     * Inserts one task node in front of each target table node, cached in tmcNodes by the target's
     * metadata id (its QRI string), so every edge into the same target reuses that task node.
     */
    protected List<LineageEdge> createEdgesForTableNodes(LineageNode pnode, AtomicInteger edgeId, int nodeId,
            Set<String> jobSubjobSet, Map<String, LineageNode> tmcNodes, LineageNode tmcResourceNode) {
        List<LineageEdge> ret = new ArrayList<>();
        if (pnode == null) {
            return ret;
        }
        int maxNodeId = getMaxNodeId(tmcNodes.values());
        // Task node ids continue one past the highest cached one; while none is cached they begin
        // at the given id. With cached ids 107 and 108, the next one is 109.
        nodeId = maxNodeId == 0 ? nodeId : maxNodeId + 1;
        if (!pnode.getOutputNodes().isEmpty()) {
            for (LineageNode node : pnode.getOutputNodes()) {
                LineageNode tmcNode = tmcNodes.get(node.getMetadata().getId());
                if (tmcNode == null) {
                    // create tmc node
                    tmcNode = newTMCNodeForTable(nodeId, pnode.getJobName(), pnode.getSubJobName(), jobSubjobSet,
                            node.getLabel());
                    // The container key ties each table-level task node to the resource graph's
                    // task node.
                    tmcNode.getMetadata().setContainerKey(tmcResourceNode.getId());
                    tmcNodes.put(node.getMetadata().getId(), tmcNode);
                    nodeId++;
                }

                // The target's tables and field mapping move onto the task node; the target's own
                // mapping is then cleared and rebuilt below, so after this step it maps the task
                // node's columns into the target.
                tmcNode.addInputTables(node.getInputTables());
                tmcNode.addoutputTables(node.getOutputTables());
                if (tmcNode.getDataTable() == null) {
                    tmcNode.setDataTable(node.getDataTable());
                }
                if (!node.getAttachedDataTables().isEmpty()) {
                    tmcNode.addAttachedDataTables(node.getAttachedDataTables());
                }
                tmcNode.addFieldMapping(node.getFieldMapping());
                node.getFieldMapping().clear();
                Map<TableColumn, Set<TableColumn>> mappings = null;
                // Maps the tables onto themselves: the task node's attached tables when the target
                // has attached tables, otherwise the target's input tables.
                FieldMapper fm = new FieldMapper(null, true);
                if (!node.getAttachedDataTables().isEmpty()) {
                    mappings = fm.mapping(tmcNode.getAttachedDataTables(), tmcNode.getAttachedDataTables());
                } else {
                    mappings = fm.mapping(node.getInputTables(), node.getInputTables());
                }
                Set<String> colNames = new HashSet<>();
                // Collects the names of every destination column in the task node's mapping; an
                // entry rebuilt for the target is kept only if its key name is among them.
                tmcNode.getFieldMapping().values().forEach(values -> values.forEach(col1 -> colNames.add(col1.getName())));

                for (Entry<TableColumn, Set<TableColumn>> toAddEntry : mappings.entrySet()) {
                    if (colNames.contains(toAddEntry.getKey().getName())) {
                        node.addFieldMapping(toAddEntry.getKey(), toAddEntry.getValue());
                    }
                }

                // Also drops data-table columns whose name is not a destination of the task node's
                // mapping; removal uses TableColumn equality, not the name.
                if (node.getDataTable() != null) {
                    for (TableColumn col : node.getDataTable().getColumns()) {
                        boolean found = false;
                        for (Set<TableColumn> dstCols : tmcNode.getFieldMapping().values()) {
                            for (TableColumn dstCol : dstCols) {
                                if (StringUtils.equals(dstCol.getName(), col.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            node.getFieldMapping().remove(col);
                        }
                    }
                }

                // Each visit adds a PROCESS edge from the source to the task node and a STORE or
                // LOAD edge from it to the target, even when the task node came from the cache.
                LineageEdge l2t = newEdge(edgeId.getAndIncrement(), pnode, tmcNode, LineageEdgeRelation.PROCESS.toString());
                LineageEdgeRelation lr = node.getComponentNode().isOutput() ? LineageEdgeRelation.STORE
                        : LineageEdgeRelation.LOAD;
                LineageEdge t2l = newEdge(edgeId.getAndIncrement(), tmcNode, node, lr.toString());
                ret.add(l2t);

                ret.add(t2l);
            }
            // The local nodeId passed down is recomputed from tmcNodes at the start of each call,
            // so ids stay unique across branches.
            for (LineageNode node : pnode.getOutputNodes()) {
                ret.addAll(createEdgesForTableNodes(node, edgeId, nodeId, jobSubjobSet, tmcNodes, tmcResourceNode));
            }
        }
        return ret;
    }

    /**
     * Copies a resource node as a TABLE node with the same id. The metadata id is the QRI string
     * and the container is the resource node. tableNodes caches finished copies. A child visited
     * in this walk but not finished is not linked from here, which stops recursion on loops; a
     * finished one, reached again by a second path, is linked from the cache.
     */
    protected LineageNode createTableNodeFromResourceNode(LineageNode resourceNode, Map<String, LineageNode> tableNodes,
            List<LineageNode> visited) {
        // The node is marked visited before the cache check, so a cached node also counts as
        // reached in this walk.
        visited.add(resourceNode);
        if (tableNodes.containsKey(resourceNode.getId())) {
            return tableNodes.get(resourceNode.getId());
        }
        LineageNode node = new LineageNode();
        node.setId(resourceNode.getId());
        node.setLabel(resourceNode.getLabel());
        node.setQri(resourceNode.getQri());
        node.addInputTables(resourceNode.getInputTables());
        node.addoutputTables(resourceNode.getOutputTables());
        node.setDataTable(resourceNode.getDataTable());
        node.addAttachedDataTables(resourceNode.getAttachedDataTables());
        node.addFieldMapping(resourceNode.getFieldMapping());
        node.setComponentNode(resourceNode.getComponentNode());
        LineageNodeMetadata metadata = new LineageNodeMetadata();
        // The metadata id is the QRI string, which is what createEdgesForTableNodes uses to key
        // its task node cache.
        metadata.setId(resourceNode.getQri().toString());
        metadata.setType(LineageNodeType.TABLE.name());
        metadata.setSubType(resourceNode.getMetadata().getSubType());
        metadata.setContainerKey(resourceNode.getId());
        node.setMetadata(metadata);
        for (LineageNode n : resourceNode.getOutputNodes()) {
            if (tableNodes.containsKey(n.getId()) || !visited.contains(n)) {
                node.addOutputNode(createTableNodeFromResourceNode(n, tableNodes, visited));
            }
        }
        tableNodes.put(node.getId(), node);
        return node;
    }

    @Override
    public LineageGraph newTableGraph(LineageGraph resourceGraph) {
        Map<String, LineageNode> tableNodes = new HashMap<>();
        LineageNode tmcResourceNode = null;
        // The table cache is shared across all start points, so each resource node is copied once,
        // and the task node is only remembered, not copied.
        for (LineageNode node : resourceGraph.getNodes().values()) {
            if (node.getMetadata().getNodeType() == LineageNodeType.TMC_TASK) {
                tmcResourceNode = node;
            } else {
                List<LineageNode> visited = new ArrayList<>();
                createTableNodeFromResourceNode(node, tableNodes, visited);
            }
        }

        Set<LineageEdge> allEdges = new HashSet<>();
        // Needs a TMC_TASK node in the resource graph. Table-level task ids start at its id, which
        // newResourceGraph put above every lineage id, so they do not clash with the copied table
        // nodes.
        int nodeId = Integer.parseInt(tmcResourceNode.getId());
        AtomicInteger edgeId = new AtomicInteger(0);
        // Start nodes are found among table nodes only, before any task node is added to the map.
        List<LineageNode> startNodes = getStartLineageNodes(tableNodes.values());
        Map<String, LineageNode> tmcNodes = new HashMap<>();
        Set<String> jobSubjobSet = new HashSet<>();
        for (LineageNode node : startNodes) {
            List<LineageEdge> edges = createEdgesForTableNodes(node, edgeId, nodeId, jobSubjobSet, tmcNodes, tmcResourceNode);
            allEdges.addAll(edges);
        }
        allEdges = new TreeSet<>(allEdges);
        // Task nodes join the map after edge creation, keyed by their own ids.
        for (LineageNode tmcNode : tmcNodes.values()) {
            tableNodes.put(tmcNode.getId(), tmcNode);
        }
        LineageMetadata metadata = getLineageMetadata();
        LineageGraph graph = newGraph(LineageGraphType.TABLE, metadata, tableNodes, new ArrayList<>(allEdges));
        setGraph(graph);
        return graph;
    }

    /**
     * Turns each table edge into field edges: for every entry in the destination node's field
     * mapping whose source column is in the edge's source node, it links that column to each
     * mapped column that the destination holds, keeping the edge's relation. Field nodes are
     * shared by QRI across all edges through fieldNodeMap.
     */
    @Override
    public LineageGraph newFieldGraph(LineageGraph tableGraph) {
        Map<String, LineageNode> fieldNodes = new HashMap<>();
        List<LineageEdge> allEdges = new ArrayList<>();
        // Field graph ids start again at 0 and do not depend on table graph ids.
        int nodeId = 0;
        int edgeId = 0;
        Map<String, LineageNode> fieldNodeMap = new HashMap<>();
        for (LineageEdge edge : tableGraph.getEdges()) {
            Map<TableColumn, Set<TableColumn>> mappings = edge.getDstNode().getFieldMapping();
            Set<Entry<TableColumn, Set<TableColumn>>> entries = mappings.entrySet();
            for (Entry<TableColumn, Set<TableColumn>> entry : entries) {
                if (edge.getSrcNode().containsColumn(entry.getKey())) {
                    QRIBuilder srcQri = entry.getKey().newFieldNodeQRI(edge.getSrcNode().getQri());
                    LineageNode srcNode = fieldNodeMap.get(srcQri.toString());
                    if (srcNode == null) {
                        srcNode = newNode(String.valueOf(nodeId), entry.getKey().getName(), srcQri, LineageNodeType.FIELD,
                                null);
                        // newNode can return null, and then the entry is skipped with no node or
                        // edge.
                        if (srcNode == null) {
                            continue;
                        }
                        // The field node's container is the table-level node that owns the column.
                        srcNode.getMetadata().setContainerKey(edge.getSrcNode().getId());
                        nodeId++;
                    }

                    for (TableColumn dstCol : entry.getValue()) {
                        if (edge.getDstNode().containsColumn(dstCol)) {
                            QRIBuilder dstQri = dstCol.newFieldNodeQRI(edge.getDstNode().getQri());
                            LineageNode dstNode = fieldNodeMap.get(dstQri.toString());
                            if (dstNode == null) {
                                dstNode = newNode(String.valueOf(nodeId), dstCol.getName(), dstQri, LineageNodeType.FIELD,
                                        null);
                                if (dstNode == null) {
                                    continue;
                                }
                                dstNode.getMetadata().setContainerKey(edge.getDstNode().getId());
                                fieldNodes.put(dstNode.getId(), dstNode);
                                fieldNodeMap.put(dstQri.toString(), dstNode);
                                nodeId++;
                            }
                            // A source field node is put into the graph only once it gets a
                            // destination here, so a source column with no matching destination
                            // column never appears in the graph.
                            if (!fieldNodeMap.containsKey(srcQri.toString())) {
                                fieldNodes.put(srcNode.getId(), srcNode);
                                fieldNodeMap.put(srcQri.toString(), srcNode);
                            }

                            LineageEdge newEdge = newEdge(edgeId, srcNode, dstNode, edge.getRelation());
                            // Duplicate edges are found with LineageEdge equality, and the edge id
                            // advances only when an edge is added.
                            if (!allEdges.contains(newEdge)) {
                                allEdges.add(newEdge);
                                edgeId++;
                            }
                        }
                    }
                }
            }
        }
        LineageMetadata metadata = getLineageMetadata();
        LineageGraph graph = newGraph(LineageGraphType.FIELD, metadata, fieldNodes, allEdges);
        setGraph(graph);
        return graph;
    }

    @Override
    protected boolean existOutputDataset() {
        // Runs a full generation just to see if any start node exists.
        List<LineageNode> nodes = getStartLineageNodes();
        boolean exist = !nodes.isEmpty();
        // With nothing to produce, logging is turned back on so the next generation reports why no
        // dataset was made.
        if (!exist) {
            this.printLog = true;
        }
        return exist;
    }

    @Override
    protected boolean generateGraph(LineageGraph resourceGraph) {
        // A graph is generated only when the resource graph exists and has at least one node and
        // at least one edge.
        return (resourceGraph == null || resourceGraph.getNodes() == null || resourceGraph.getNodes().isEmpty()
                || resourceGraph.getEdges() == null || resourceGraph.getEdges().length <= 0) ? false : true;
    }

    @Override
    protected void afterGraphCreated(LineageGraphs graphs) {
        // Turns logging back on for the next generation.
        this.printLog = true;
    }

    @Override
    protected void afterPayloadCreated(TaskLineagePayload payload) {
        this.printLog = true;
        if (this.outputFile != null && payload != null) {
            File parentDir = this.outputFile.getParentFile();
            // Missing parent directories are created first; the result of mkdirs is not checked,
            // and a failure shows up as a write error.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            ObjectMapper om = new ObjectMapper();
            try {
                om.writeValue(this.outputFile, payload);
                LOGGER.info("payload was saved to file: {}", this.outputFile);
            } catch (Exception e) {
                LOGGER.error("Can not write out put file: " + this.outputFile, e);
            }
        }
    }
}
