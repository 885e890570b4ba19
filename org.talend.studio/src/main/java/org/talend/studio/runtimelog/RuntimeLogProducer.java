/*
 * Builds lineage graphs at four levels (data asset, resource, table and field) from one list of
 * component nodes, and can save the resulting payload as JSON. Each level creates its nodes
 * through the component nodes and asks the start components for edges. It then merges duplicated
 * nodes and edges and stamps job details and an id onto the graph in setGraph. The levels feed one
 * another, so they must be built in order: asset nodes supply asset ids to resource nodes,
 * resource nodes become containers of table nodes, and table nodes and edges are expanded into
 * field nodes and edges. Resource and table graphs also get a TMC task node spliced into each edge
 * whose two ends are backed by components.
 */
package org.talend.studio.runtimelog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.AbstractProducer;
import org.talend.studio.ComponentNodesLoader;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.InOutComponentNode;
import org.talend.studio.lineage.model.LineageEdge;
import org.talend.studio.lineage.model.LineageEdgeRelation;
import org.talend.studio.lineage.model.LineageFieldNode;
import org.talend.studio.lineage.model.LineageGraph;
import org.talend.studio.lineage.model.LineageGraphType;
import org.talend.studio.lineage.model.LineageGraphs;
import org.talend.studio.lineage.model.LineageMetadata;
import org.talend.studio.lineage.model.LineageNode;
import org.talend.studio.lineage.model.LineageNodeType;
import org.talend.studio.lineage.model.LineageProducerType;
import org.talend.studio.lineage.model.TableColumn;
import org.talend.studio.lineage.model.TaskLineagePayload;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.qri.QRIResourceType;

public class RuntimeLogProducer extends AbstractProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeLogProducer.class);

    /**
     * Source of every node and edge; setGraph reads its first element for project, branch and job
     * details.
     */
    protected List<ComponentNode> componentNodes;

    /**
     * Destination of the JSON payload in afterPayloadCreated; when null, nothing is written.
     */
    protected File outputFile;

    /**
     * Derived from componentNodes in each constructor; when not blank it labels the TMC node in
     * non-table graphs.
     */
    protected String rootJobName;
    
    /**
     * Takes the component nodes from the loader and rejects a null loader; unlike the other
     * constructors it passes no container suffix to the parent.
     */
    public RuntimeLogProducer(ComponentNodesLoader loader, File outputFile, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion) {
        super(tmcTaskExectuionId, tmcTaskId, taskVersion);
        if (loader == null) {
            throw new IllegalArgumentException("loader is null!");
        }
        this.outputFile = outputFile;
        this.componentNodes = loader.getComponentNodes();
        this.rootJobName = ComponentNodesLoader.getRootJobName(componentNodes);
        // The log line reads element 0, so it runs only for a non-empty list.
        if (this.componentNodes != null && !this.componentNodes.isEmpty()) {
            LOGGER.info("new RuntimeLogProducer for job: {}, project: {}, branch: {}", componentNodes.get(0).getJobName(),
                    componentNodes.get(0).getProjectName(), componentNodes.get(0).getBranch());
        }
    }
    
    /**
     * Accepts the component list directly; a null or empty list is guarded only around logging.
     */
    public RuntimeLogProducer(File outputFile, List<ComponentNode> componentNodes, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion, String tmcQriContainerSuffix) {
        super(tmcTaskExectuionId, tmcTaskId, taskVersion, tmcQriContainerSuffix);
        this.outputFile = outputFile;
        this.componentNodes = componentNodes;
        this.rootJobName = ComponentNodesLoader.getRootJobName(componentNodes);
        if (LOGGER.isInfoEnabled() && this.componentNodes != null && !this.componentNodes.isEmpty()) {
            LOGGER.info("new RuntimeLogProducer for job: {}, project: {}, branch: {}", componentNodes.get(0).getJobName(),
                    componentNodes.get(0).getProjectName(), componentNodes.get(0).getBranch());
        }
    }
    
    /**
     * Same as the six-argument constructor with a null container suffix.
     */
    public RuntimeLogProducer(File outputFile, List<ComponentNode> componentNodes, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion) {
        this(outputFile, componentNodes, tmcTaskExectuionId, tmcTaskId, taskVersion, null);
    }

    /**
     * Returns null when no asset nodes or no edge list is produced. Edges are built against the
     * full node map first, then rewritten through the duplicate map, and only then deduplicated;
     * if that order changed, edges could still point at merged-away nodes or stay duplicated. The
     * graph id becomes "DATA_ASSET:" plus the producer id.
     */
    @Override
    public LineageGraph newDataAssetGraph() {
        Map<String, LineageNode> nodes = newDataAssetNodes();
        if (nodes != null && !nodes.isEmpty()) {
            LineageMetadata metadata = getLineageMetadata();
            List<LineageEdge> edges = newEdges(nodes, LineageGraphType.DATA_ASSET);
            if (edges == null) {
                return null;
            }

            // The map returned here is what updateEdge uses to move edge ends off nodes removed as
            // duplicates.
            Map<LineageNode, Set<LineageNode>> duplicatedMap = removeDuplicatedNode(nodes);
            if (!duplicatedMap.isEmpty()) {
                for (LineageEdge edge : edges) {
                    updateEdge(edge, duplicatedMap);
                }
            }

            // remove duplicated edges
            removeDuplicatedEdges(edges);

            LineageGraph graph = newGraph(LineageGraphType.DATA_ASSET, metadata, nodes, edges);
            setGraph(graph);
            return graph;
        } else {
            return null;
        }
    }

    /**
     * dataAssetGraph may be null, in which case resource nodes get no asset ids. Loop edges are
     * dropped before the TMC node is inserted. Duplicates are removed again afterwards because
     * several spliced edges can become identical once they share one TMC node.
     */
    @Override
    public LineageGraph newResourceGraph(LineageGraph dataAssetGraph) {
        Map<String, LineageNode> nodes = newResourceNodes(dataAssetGraph == null ? null : dataAssetGraph.getNodes());
        if (nodes != null && !nodes.isEmpty()) {
            LineageMetadata metadata = getLineageMetadata();
            List<LineageEdge> edges = newEdges(nodes, LineageGraphType.RESOURCE);
            if (edges == null) {
                LOGGER.info("edges is null");
                return null;
            }

            Map<LineageNode, Set<LineageNode>> duplicatedMap = removeDuplicatedNode(nodes);
            if (!duplicatedMap.isEmpty()) {
                for (LineageEdge edge : edges) {
                    updateEdge(edge, duplicatedMap);
                }
            }
            removeDuplicatedEdges(edges);
            removeLoopEdges(edges);

            // With TMC_TASK the node key is the task id alone, so one TMC node is shared by every
            // spliced edge in this graph.
            insertTMCTaskNode(dataAssetGraph == null ? null : dataAssetGraph.getNodes(), nodes, edges, LineageNodeType.TMC_TASK,
                    null);

            removeDuplicatedEdges(edges);

            LineageGraph graph = newGraph(LineageGraphType.RESOURCE, metadata, nodes, edges);
            setGraph(graph);

            return graph;
        } else {
            LOGGER.info("resourceNodes is null");
            return null;
        }
    }

    /**
     * Needs the resource graph, whose nodes act as containers for table nodes and for the TMC
     * nodes inserted here. Passing TABLE makes insertTMCTaskNode create TMC nodes per job and
     * subjob pair and per destination dataset rather than one per task.
     */
    @Override
    public LineageGraph newTableGraph(LineageGraph resourceGraph) {
        if (resourceGraph == null) {
            return null;
        }
        Map<String, LineageNode> nodes = newTableNodes(resourceGraph.getNodes());
        if (nodes != null && !nodes.isEmpty()) {
            LineageMetadata metadata = getLineageMetadata();
            List<LineageEdge> edges = newEdges(nodes, LineageGraphType.TABLE);

            Map<LineageNode, Set<LineageNode>> duplicatedMap = removeDuplicatedNode(nodes);
            if (!duplicatedMap.isEmpty()) {
                for (LineageEdge edge : edges) {
                    updateEdge(edge, duplicatedMap);
                }
            }
            removeDuplicatedEdges(edges);
            removeLoopEdges(edges);
            insertTMCTaskNode(resourceGraph.getNodes(), nodes, edges, LineageNodeType.TABLE, null);
            
            removeDuplicatedEdges(edges);

            LineageGraph graph = newGraph(LineageGraphType.TABLE, metadata, nodes, edges);
            setGraph(graph);

            return graph;
        } else {
            return null;
        }
    }

    /**
     * Field nodes come from the table graph's columns, and field edges are derived from the table
     * graph's edges, not from the component nodes. No node merging or loop removal happens at this
     * level.
     */
    @Override
    public LineageGraph newFieldGraph(LineageGraph tableGraph) {
        if (tableGraph == null) {
            return null;
        }

        Map<String, LineageFieldNode> nodes = newFieldNodes(tableGraph.getNodes());
        if (nodes != null && !nodes.isEmpty()) {
            List<LineageEdge> tableEdges = Arrays.asList(tableGraph.getEdges());
            LineageMetadata metadata = getLineageMetadata();
            List<LineageEdge> edges = newFieldEdges(nodes, tableEdges, tableGraph.getNodes());

            if (edges == null) {
                return null;
            }
            // Copies the map because a Map of LineageFieldNode values is not assignable to the Map
            // of LineageNode values that newGraph takes.
            Map<String, LineageNode> lineageNodes = new HashMap<>();
            nodes.forEach((k, v) -> lineageNodes.put(k, v));
            removeDuplicatedEdges(edges);

            LineageGraph graph = newGraph(LineageGraphType.FIELD, metadata, lineageNodes, edges);
            setGraph(graph);

            return graph;
        } else {
            return null;
        }
    }

    /**
     * Copies project, branch, job name and job id from the first component node. The id joins the
     * graph type name and the producer id, for example "TABLE:" followed by the task id. This
     * relies on the metadata given to newGraph.
     */
    protected void setGraph(LineageGraph graph) {
        graph.setProjectName(this.componentNodes.get(0).getProjectName());
        graph.setBranch(this.componentNodes.get(0).getBranch());
        graph.setJobName(this.componentNodes.get(0).getJobName());
        graph.setJobId(this.componentNodes.get(0).getJobId());
        graph.setId(graph.getGraphType().name() + ":" + graph.getMetadata().getProducerId());
    }

    /**
     * A fresh instance is made for each graph, so every graph gets its own UTC creation time. The
     * producer id is the task id, and the spec version is fixed at 1.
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
     * Walks only the start components. An InOutComponentNode builds its own edges, and only when
     * generateEdges is true. Any other component starts a recursive walk with itself as both
     * origin and current node. All edges are appended to one shared list.
     */
    protected List<LineageEdge> newEdges(Map<String, LineageNode> nodes, LineageGraphType graphType) {
        List<ComponentNode> inputs = ComponentNodesLoader.getStartComponentNodes(componentNodes);
        List<LineageEdge> edges = new ArrayList<>();
        for (ComponentNode cn : inputs) {
            if (cn instanceof InOutComponentNode) {
                InOutComponentNode in = (InOutComponentNode) cn;
                if (in.generateEdges()) {
                    in.newEdges(edges, nodes.values(), graphType);
                }
            } else {
                ComponentNodesLoader.recursiveCreateEdges(nodes.values(), cn, cn, edges, graphType);
            }
        }
        return edges;
    }

    /**
     * Only supported input or output components contribute. i counts the nodes created so far and
     * is passed as each component's starting index. Each node's resource is set to its own
     * metadata id. The map is keyed by node id, so a later node with an equal id replaces an
     * earlier one.
     */
    public Map<String, LineageNode> newDataAssetNodes() {
        Map<String, LineageNode> nodes = new HashMap<>();
        int i = 0;
        for (ComponentNode cn : componentNodes) {
            if (cn.isSupported() && (cn.isInput() || cn.isOutput())) {
                List<LineageNode> assetNodes = cn.newAssetNodes(i);
                for (LineageNode node : assetNodes) {
                    node.getMetadata().setResource(node.getMetadata().getId());
                    nodes.put(node.getId(), node);
                    i++;
                }
            }
        }
        return nodes;
    }

    /**
     * Uses a wider filter than the asset level (get, put and DBRow components too) and also
     * requires isValid. A resource node receives an asset id when an asset node has the same node
     * id; the match is on node ids, not metadata ids.
     */
    public Map<String, LineageNode> newResourceNodes(Map<String, ? extends LineageNode> dataAssetNodes) {
        Map<String, LineageNode> nodes = new HashMap<>();
        int i = 0;
        for (ComponentNode cn : componentNodes) {
            if (cn.isSupported() && (cn.isInput() || cn.isOutput() || cn.isGet() || cn.isPut() || cn.isDBRow()) && cn.isValid()) {
                List<LineageNode> resourceNodes = cn.newResourceNodes(i, null);
                for (LineageNode node : resourceNodes) {
                    nodes.put(node.getId(), node);
                    i++;
                }
            }
        }

        if (dataAssetNodes != null) {
            for (LineageNode n : nodes.values()) {
                for (LineageNode assetNode : dataAssetNodes.values()) {
                    if (StringUtils.equals(n.getId(), assetNode.getId())) {
                        n.getMetadata().setAssetId(assetNode.getMetadata().getId());
                    }
                }
            }
        }
        return nodes;
    }

    /**
     * Each table node takes its component's field mapping so that later steps can map columns. Its
     * container key becomes the id of a resource node whose metadata id is a prefix of the table's
     * metadata id. When several resource nodes match, the last one visited wins, and HashMap
     * iteration order decides which that is.
     */
    public Map<String, LineageNode> newTableNodes(Map<String, ? extends LineageNode> resourceNodes) {
        Map<String, LineageNode> nodes = new HashMap<>();
        int i = 0;
        for (ComponentNode cn : componentNodes) {
            if (cn.isSupported() && (cn.isInput() || cn.isOutput() || cn.isGet() || cn.isPut() || cn.isDBRow()) && cn.isValid()) {
                List<LineageNode> tableNodes = cn.newTableNodes(i, null);
                for (LineageNode node : tableNodes) {
                    node.addFieldMapping(cn.getFiledMapping());
                    nodes.put(node.getId(), node);
                    i++;
                }
            }
        }

        if (resourceNodes != null) {
            for (LineageNode n : nodes.values()) {
                for (LineageNode resNode : resourceNodes.values()) {
                    if (StringUtils.startsWith(n.getMetadata().getId(), resNode.getMetadata().getId())) {
                        n.getMetadata().setContainerKey(resNode.getId());
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * Makes one field node per column of each table node that has columns; tables without columns
     * are only logged. A column whose field QRI has already been seen is skipped, so a column
     * present on two tables yields a single field node tied to the first table visited. Field ids
     * are sequential from "0", independent of table ids.
     */
    public Map<String, LineageFieldNode> newFieldNodes(Map<String, LineageNode> tableNodes) {
        Map<String, LineageFieldNode> nodes = new HashMap<>();
        Set<String> qris = new HashSet<>();
        int i = 0;
        for (LineageNode tNode : tableNodes.values()) {
            if (tNode.getColumns() != null && !tNode.getColumns().isEmpty()) {
                for (TableColumn col : tNode.getColumns()) {
                    if (qris.contains(col.newFieldNodeQRI(tNode.getQri()).toString())) {
                        continue;
                    }
                    // newNode fills the common properties; they are copied onto a
                    // LineageFieldNode, which also carries column and table details.
                    LineageNode lnode = newNode(String.valueOf(i), col.getName(),
                            col.newFieldNodeQRI(tNode.getQri()), LineageNodeType.FIELD, null);
                    LineageFieldNode node = new LineageFieldNode();
                    node.setId(lnode.getId());
                    node.setLabel(lnode.getLabel());
                    node.setQri(lnode.getQri());
                    node.setJobName(lnode.getJobName());
                    node.setSubJobName(lnode.getSubJobName());
                    node.setMetadata(lnode.getMetadata());
                    // Links the field to its table node id; newFieldEdges groups fields by this
                    // key.
                    node.getMetadata().setContainerKey(tNode.getId());
                    node.setColumn(col);
                    node.addInputTables(tNode.getInputTables());
                    node.addoutputTables(tNode.getOutputTables());
                    node.setDatasetTable(tNode.getDatasetTable());
                    nodes.put(node.getId(), node);
                    qris.add(node.getMetadata().getId());
                    i++;
                }
            } else {
                LOGGER.warn("tNode {} has no schema", tNode);
            }
        }
        return nodes;
    }

    /**
     * Groups field nodes by their table id, then for each table edge maps every source field to
     * target fields through the destination table's field mapping. A table edge is skipped when
     * either end has no field nodes or the destination has no mapping. Edge ids run from "0", and
     * each edge keeps the table edge's relation. Example: two source fields, each mapped to one
     * column that matches one target field, give two edges.
     */
    protected List<LineageEdge> newFieldEdges(Map<String, LineageFieldNode> fieldNodes, List<LineageEdge> tableEdges,
            Map<String, ? extends LineageNode> tableNodes) {
        List<LineageEdge> edges = new ArrayList<>();
        Map<String, List<LineageFieldNode>> groupNodes = new HashMap<>();
        for (LineageFieldNode n : fieldNodes.values()) {
            List<LineageFieldNode> nodes = groupNodes.get(n.getMetadata().getContainerKey());
            if (nodes == null) {
                nodes = new ArrayList<>();
                groupNodes.put(n.getMetadata().getContainerKey(), nodes);
            }
            nodes.add(n);
        }
        int i = 0;
        for (LineageEdge tEdge : tableEdges) {
            List<LineageFieldNode> srcNodes = groupNodes.get(tEdge.getSource());
            List<LineageFieldNode> tgtNodes = groupNodes.get(tEdge.getTarget());
            if (srcNodes == null || tgtNodes == null) {
                LOGGER.debug("Can not find node, source node id: {}, target node id: {}", tEdge.getSource(), tEdge.getTarget());
                continue;
            }

            // When the destination is a TMC node, nameMatch is passed as false to both FieldMapper
            // calls.
            boolean targetTMCNode = tEdge.getDstNode().getQri().getResourceType() == QRIResourceType.TMC;
            Map<TableColumn, Set<TableColumn>> fieldMapping = tEdge.getDstNode().getFieldMapping();
            if (fieldMapping != null && !fieldMapping.isEmpty()) {
                boolean nameMatch = !targetTMCNode;
                for (LineageFieldNode sNode : srcNodes) {
                    Set<TableColumn> cols = FieldMapper.getMappedColumns(sNode, fieldMapping, nameMatch);
                    if (cols == null || cols.isEmpty()) {
                        LOGGER.debug("can not find mapped columns, sNode: {}, tEdge: {}", sNode, tEdge);
                        continue;
                    }
                    for (TableColumn col : cols) {
                        for (LineageFieldNode tNode : tgtNodes) {
                            if (FieldMapper.match(tNode, col, nameMatch)) {
                                LineageEdge edge = new LineageEdge();
                                edge.setId(String.valueOf(i));
                                edge.setSrcNode(sNode);
                                edge.setSource(sNode.getId());
                                edge.setDstNode(tNode);
                                edge.setTarget(tNode.getId());
                                edge.setRelation(tEdge.getRelation());
                                edges.add(edge);
                                i++;
                            }
                        }
                    }
                }
            } else {
                LOGGER.info("can not find field mapping, tEdge: {}", tEdge);
            }
        }
        return edges;
    }

    /**
     * Rewrites edges in place so each edge between component-backed nodes passes through a TMC
     * node. The source-to-target edge becomes source to TMC with relation PROCESS, and a new edge
     * runs from TMC to the original target with the original relation. Other edges are copied
     * unchanged. New node ids start 100 above the largest component id, so every component id must
     * parse as an integer. New edge ids start one above the largest existing edge id.
     */
    protected void insertTMCTaskNode(Map<String, LineageNode> parentLevelNodes, Map<String, LineageNode> nodes,
            List<LineageEdge> edges, LineageNodeType nodeType, String nodeSubType) {
        int id = 0;
        for (ComponentNode node : componentNodes) {
            if (Integer.parseInt(node.getId()) > id) {
                id = Integer.parseInt(node.getId());
            }
        }
        id += 100;

        Map<String, LineageNode> newLineageNode = new HashMap<>();
        Map<String, Map<String, LineageNode>> tmcNodeOutputDataSet = new HashMap<>();
        List<LineageEdge> newEdges = new ArrayList<>();
        int maxEdgeId = ComponentNodesLoader.getMaxEdgeId(edges) + 1;

        // The nodes map grows with TMC nodes inside this loop, and new edges are collected
        // separately, so the edges being read are never changed.
        for (int i = 0; i < edges.size(); i++) {
            LineageEdge curEdge = edges.get(i);
            String nodeLabel = this.tmcTaskId + "(" + this.taskVersion + ")";
            String tmcNodeKey = this.tmcTaskId;
            // For TABLE the key adds job and subjob names and the label is the job name. Otherwise
            // the label is rootJobName plus version when rootJobName is set, and the task id plus
            // version when it is not.
            if (nodeType == LineageNodeType.TABLE) {
                tmcNodeKey = tmcNodeKey + "-" + curEdge.getJobName() + "-" + curEdge.getSubJobName();
                nodeLabel = curEdge.getJobName();
            } else if (!StringUtils.isBlank(this.rootJobName)) {
                nodeLabel = this.rootJobName + "(" + this.taskVersion + ")";
            }
            Map<String, LineageNode> qri2Nodes = tmcNodeOutputDataSet.get(tmcNodeKey);
            if (qri2Nodes == null) {
                qri2Nodes = new HashMap<>();
                tmcNodeOutputDataSet.put(tmcNodeKey, qri2Nodes);
            }
            LineageNode node = newLineageNode.get(tmcNodeKey);
            // For TABLE an existing node for the key is not reused directly. It is replaced by the
            // node registered for this edge's destination dataset, and a null result leads to a
            // new node.
            if (node != null && nodeType == LineageNodeType.TABLE) {
                node = qri2Nodes.get(curEdge.getDstNode().getMetadata().getId());
            }
            if (node == null) {
                QRIBuilder qri = this.tmcNodeQri.copy();
                if (nodeType == LineageNodeType.TABLE) {
                    // The resource part is "job-subjob". When this key already has a node but this
                    // destination has none, the edge index is appended, so job J, subjob S and
                    // edge index 3 give "J-S3" and the QRI stays distinct from "J-S".
                    String part = curEdge.getJobName() + "-" + curEdge.getSubJobName() + (newLineageNode.containsKey(tmcNodeKey)
                            && !qri2Nodes.containsKey(curEdge.getDstNode().getMetadata().getId()) ? String.valueOf(i) : "");
                    qri.withResourcePart(part);
                }
                node = this.newTmcTaskNode(String.valueOf(id), nodeLabel, qri, nodeType, nodeSubType);
                node.setJobName(curEdge.getJobName());
                node.setSubJobName(curEdge.getSubJobName());
                // use the first matching parent-level node as container of the table node
                if (nodeType == LineageNodeType.TABLE && parentLevelNodes != null) {
                    for (LineageNode n : parentLevelNodes.values()) {
                        if (StringUtils.startsWith(node.getMetadata().getId(), n.getMetadata().getId())) {
                            node.getMetadata().setContainerKey(n.getId());
                            break;
                        }
                    }
                }

                nodes.put(node.getId(), node);
                // Only the first node per key is kept here; later nodes for the same key are
                // reachable through qri2Nodes.
                if (!newLineageNode.containsKey(tmcNodeKey)) {
                    newLineageNode.put(tmcNodeKey, node);
                }
                id++;
            }

            // Both edge ends must be present in nodes. The splice happens only when both ends are
            // backed by component nodes.
            boolean insertNode = nodes.get(curEdge.getSource()).getComponentNode() != null
                    && nodes.get(curEdge.getTarget()).getComponentNode() != null;

            LineageEdge copiedCurEdge = curEdge.copy();
            if (insertNode) {
                if (nodeType == LineageNodeType.TABLE) {
                    // Registers this TMC node for the destination dataset, so later edges to the
                    // same destination reuse it instead of creating another.
                    qri2Nodes.put(curEdge.getDstNode().getMetadata().getId(), node);
                }
                node.addInputTables(nodes.get(curEdge.getTarget()).getInputTables());
                node.addoutputTables(nodes.get(curEdge.getTarget()).getInputTables());
                // Builds direct mappings between each pair of components attached to the two edge
                // ends, so field edges can reach the TMC node.
                for (ComponentNode cn : curEdge.getSrcNode().getAttachedComponentNodes()) {
                    for (ComponentNode dstn : curEdge.getDstNode().getAttachedComponentNodes()) {
                        node.addFieldMapping(FieldMapper.directMapping(cn, dstn));
                    }
                }
                node.setFieldMapper(new FieldMapper(null));
                // Maps the TMC node's output tables to the target's input tables and adds the
                // result to both, so field edges can continue from the TMC node to the target.
                Map<TableColumn, Set<TableColumn>> targetNodeMapping = new FieldMapper(null).mapping(node.getOutputTables(),
                        nodes.get(curEdge.getTarget()).getInputTables());
                node.addFieldMapping(targetNodeMapping);
                nodes.get(curEdge.getTarget()).addFieldMapping(targetNodeMapping);
                if (nodes.get(curEdge.getTarget()).getFieldMapping().isEmpty()) {
                    LOGGER.warn("can not get target field mapping");
                }
                if (node.getFieldMapping().isEmpty()) {
                    LOGGER.warn("can not get field mapping");
                }
                LineageEdge newEdge = new LineageEdge();
                newEdge.setId(String.valueOf(maxEdgeId));
                newEdge.setSrcNode(node);
                newEdge.setSource(node.getId());
                newEdge.setDstNode(curEdge.getDstNode());
                newEdge.setTarget(curEdge.getTarget());
                newEdge.setRelation(curEdge.getRelation());
                newEdge.setJobName(curEdge.getJobName());
                newEdge.setSubJobName(curEdge.getSubJobName());

                // The copy ends at the TMC node; the original edge object is left unchanged.
                copiedCurEdge.setDstNode(node);
                copiedCurEdge.setTarget(node.getId());
                copiedCurEdge.setRelation(LineageEdgeRelation.PROCESS.toString());
                newEdges.add(newEdge);
                maxEdgeId++;
            }

            newEdges.add(copiedCurEdge);
        }
        // Replaces the contents of the caller's list, so the caller's reference holds the
        // rewritten edges.
        edges.clear();
        edges.addAll(newEdges);
    }

    /**
     * True when any edge ends at srcNode (compared with equals), meaning the node has an incoming
     * edge; an empty list gives false.
     */
    protected boolean middleDataSetNode(LineageNode srcNode, List<LineageEdge> edges) {
        for (LineageEdge e : edges) {
            if (e.getDstNode().equals(srcNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides from the start components alone, using the same starting set as newEdges.
     */
    @Override
    protected boolean existOutputDataset() {
        List<ComponentNode> inputs = ComponentNodesLoader.getStartComponentNodes(componentNodes);
        return ComponentNodesLoader.existOutputDataSet(inputs);
    }

    /**
     * Nothing extra is done once the graphs exist.
     */
    @Override
    protected void afterGraphCreated(LineageGraphs graphs) {
    }

    /**
     * Creates missing parent directories, then writes the payload with Jackson. Any failure is
     * logged and not rethrown, so the caller cannot tell whether the file was written.
     */
    @Override
    protected void afterPayloadCreated(TaskLineagePayload payload) {
        if (this.outputFile != null && payload != null) {
            File parentDir = this.outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            ObjectMapper om = new ObjectMapper();
            try {
                om.writeValue(this.outputFile, payload);
                LOGGER.info("payload was saved to file: {}", this.outputFile);
            } catch (Exception e) {
                LOGGER.error("Can not write out put file: " + outputFile, e);
            }
        }
    }

    /**
     * Throws on every call.
     */
    @Override
    public Map<String, LineageGraphs> newGraphsPerJob() {
        throw new RuntimeException("not implemented");
    }

    /**
     * Throws on every call.
     */
    @Override
    public Map<String, TaskLineagePayload> newTmcPayloadPerJob() {
        throw new RuntimeException("not implemented");
    }

    /**
     * True when any resource node's metadata id starts with the TMC task QRI prefix, which is the
     * case once insertTMCTaskNode has added its node. A null graph gives false.
     */
    @Override
    protected boolean generateGraph(LineageGraph resourceGraph) {
        QRIBuilder tmcNodeQRIPrefix = new QRIBuilder().withResourceType(QRIResourceType.TMC).withResourceSubType("task");

        if (resourceGraph == null) {
            return false;
        }
        for (LineageNode node : resourceGraph.getNodes().values()) {
            if (StringUtils.startsWith(node.getMetadata().getId(), tmcNodeQRIPrefix.toClearString())) {
                return true;
            }
        }
        return false;
    }

}
