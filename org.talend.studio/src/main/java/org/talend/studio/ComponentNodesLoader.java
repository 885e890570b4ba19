/*
 * Builds a graph of ComponentNode objects from runtime log records and offers static helpers that
 * search, check and prune such graphs. Logs come from a ready list, or are parsed from a stream or
 * a file when the object is constructed. getComponentNodes creates one node for each
 * component-parameter log and joins source and target nodes with shared Table objects taken from
 * schema logs. It then runs further linking passes: hash input/output, file paths, delegates,
 * virtual connectors and output-bulk to bulk-exec. Last, it splits DBRow nodes that have outputs,
 * refreshes field mappings and marks valid nodes. Later passes copy tables that earlier passes
 * attached, so the order of these steps matters.
 */
package org.talend.studio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.FileComponentNode;
import org.talend.studio.lineage.model.LineageEdge;
import org.talend.studio.lineage.model.LineageNode;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.lineage.model.TableColumn;
import org.talend.studio.qri.QRIResourceType;
import org.talend.studio.runtimelog.FieldMapper;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

/**
 * Load and link ComponentNode
 */
public class ComponentNodesLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentNodesLoader.class);

    /**
     * Used by findGetComponentNode to test connector types: a "t" at the start followed somewhere
     * later by "Get".
     */
    private static final Pattern COMPONENT_FILE_GET_REGEX = Pattern.compile("^t.*Get");

    private File logFile;

    private boolean deleteLog;

    private InputStream logStream;

    /**
     * Stays null if no list was given or parsing failed; getComponentNodes then returns an empty
     * list.
     */
    private List<RuntimeLog> logs = null;

    /**
     * Lazily captures the text between each pair of braces, across newlines because of DOTALL; for
     * "{a}{b}" the groups are "a" and "b".
     */
    public static final Pattern SCHEMA_COLUMN_REG = Pattern.compile("\\{(.+?)\\}", Pattern.DOTALL);

    public ComponentNodesLoader(List<RuntimeLog> logs) {
        this.logs = logs;
    }

    public ComponentNodesLoader(InputStream logStream) {
        this.logStream = logStream;
        // Parses right away; on an IOException the error is logged and logs stays null, not
        // thrown.
        readLog();
    }

    public ComponentNodesLoader(File logFile, boolean deleteLog) {
        this.logFile = logFile;
        this.deleteLog = deleteLog;
        readLog();
    }

    /**
     * The file is deleted only when parsing succeeded, since the delete call sits after the parse
     * inside the try block. If both a file and a stream were set, the stream's result would
     * replace the file's, but each constructor sets only one of them.
     */
    protected void readLog() {
        if (logFile != null) {
            try {
                logs = RuntimeLogUtil.parse(logFile);
                if (deleteLog) {
                    logFile.delete();
                }
            } catch (IOException e) {
                LOGGER.error("readLog error, logFile: " + logFile.toString(), e);
            }
        }
        if (logStream != null) {
            try {
                logs = RuntimeLogUtil.parse(logStream);
            } catch (IOException e) {
                LOGGER.error("readLog error", e);
            }
        }
    }

    /**
     * link the hash input node to the hash output node and, recursively, to the hash nodes it is linked with
     * 
     * @param hashInputNode
     * @param nodes
     * @param visitedNodes
     * @param hashOutputNode
     */
	public static void recursivelyLinkHashOutput2HashInputNodes(ComponentNode hashInputNode, List<ComponentNode> nodes,
			Set<ComponentNode> visitedNodes, ComponentNode hashOutputNode) {
		// Any null argument makes this a no-op, so callers may pass lookup results unchecked.
		if (hashInputNode == null || nodes == null || visitedNodes == null || hashOutputNode == null) {
			return;
		}
		// visitedNodes is keyed on the output node, so a chain of hash parameters that leads back
		// to an earlier node ends here instead of recursing forever.
		if (visitedNodes.contains(hashOutputNode)) {
			return;
		}
		visitedNodes.add(hashOutputNode);
		// Order matters: the input node's output tables are copied into its input tables first, so
		// the output node then receives them through getInputTables.
		hashOutputNode.addOutputNode(hashInputNode);
		hashInputNode.addInputTables(hashInputNode.getOutputTables());
		hashOutputNode.addOutputTables(hashInputNode.getInputTables());
		if(hashOutputNode.isHashParamLinkedWith()) {
			// Follows the chain: this output node's own hash parameter names another connector in
			// the same job, which is linked to the same input node.
			ComponentNode hashNode = findComponentNode(hashOutputNode.getHashParamList(), hashOutputNode.getJobName(), nodes);
			if(hashNode != null) {
				recursivelyLinkHashOutput2HashInputNodes(hashInputNode, nodes, visitedNodes, hashNode);
			}		
		}
	}

    public List<ComponentNode> getComponentNodes() {
        List<ComponentNode> nodes = new ArrayList<>();
        if (logs == null) {
            return nodes;
        }
        /*
         * create all component nodes
         */
        ComponentNodeFactory fac = new ComponentNodeFactory();
        // Ids are assigned as "0", "1", "2"… in the order of the parameter logs; getMaxNodeId
        // later relies on them being numeric.
        int i = 0;
        List<RuntimeLog> paramLogs = RuntimeLogUtil.getComponentParameterLogs(logs);
        for (RuntimeLog l : paramLogs) {
            ComponentNode n = fac.newComponentNode(l.getCustomInfo(), logs);
            // The log index is the position in the full log list; the searches below use it to
            // prefer nodes logged near a given record.
            n.setLogIndex(logs.indexOf(l));
            n.setId(String.valueOf(i));
            nodes.add(n);
            i++;
        }
        /*
         * link node
         */
        List<RuntimeLog> linkLogs = RuntimeLogUtil.getSchemaLogs(logs);
        int logIndex = 0;
        for (RuntimeLog l : linkLogs) {
        	// indexOf is a linear scan, so this loop costs time proportional to links times log
        	// size.
        	logIndex = logs.indexOf(l);
            // The index of the schema log is passed so that a connector id used more than once in
            // a job resolves to the nearest preceding node.
            ComponentNode srcNode = findComponentNode(logIndex, l.getSourceConnectorId(),
                    l.getSourceConnectorType(), l.getJobName(), nodes);
            ComponentNode tgtNode = findComponentNode(logIndex, l.getTargetConnectorId(),
                    l.getTargetConnectorType(), l.getJobName(), nodes);
            // A link is dropped with a warning if either end is missing; nothing is added for it.
            if (srcNode == null || tgtNode == null) {
                LOGGER.warn(
                        "can not find srcNode, connectorId: {}, connectorType: {}, jobName: {}"
                                + " or tgtNode, connectorId: {}, connectorType: {}, jobName: {}",
                        l.getSourceConnectorId(), l.getSourceConnectorType(), l.getJobName(),
                        l.getTargetConnectorId(), l.getTargetConnectorType(), l.getJobName());
                continue;
            }
            Table t = new Table();
            t.setName(l.getConnectionName());
            t.setLineStyle(l.getLineStyle());
            t.setColumns(l.getColumns());
            // a reject flow with more columns than the source node gets the source node's columns instead
            if (StringUtils.equals(t.getLineStyle(), "reject")
                    && srcNode.getAllColumnNames().size() < l.getAllColumNames().size()) {
                // The replacement table keeps the connection name and line style but is built from
                // copy() of each of the source node's columns.
                t = new Table();
                t.setName(l.getConnectionName());
                t.setLineStyle(l.getLineStyle());
                for (TableColumn c : srcNode.getColumns()) {
                    t.addColumn(c.copy());
                }
                srcNode.addOutputTable(t);
            } else {
                srcNode.addOutputTable(t);
            }
            // The same Table instance becomes the source's output and the target's input, so both
            // ends share it.
            tgtNode.addInputTable(t);
            srcNode.addOutputNode(tgtNode);
        }
        /*
        * link file component node to file operation component
        */
        Iterator<ComponentNode> nodeIt = nodes.iterator();
        while(nodeIt.hasNext()) {
        	ComponentNode n = nodeIt.next();
            /*
             * link tHashInput and tHashOutput
             */
			if (n.isHashInput() && n.isHashParamLinkedWith()) {
				ComponentNode conNode = findComponentNode(n.getHashParamList(), n.getJobName(), nodes);
				if (conNode != null) {
					conNode.addOutputNode(n);
					n.addInputTables(n.getOutputTables());
					conNode.addOutputTables(n.getInputTables());
					Set<ComponentNode> visitedNodes = new HashSet<>();
					recursivelyLinkHashOutput2HashInputNodes(n, nodes, visitedNodes, conNode);
				} else {
					LOGGER.error("Can not find tHashOutput node for connectorId: {}", n.getHashParamList());
				}
			}
            // Every FILE-type node is cast to FileComponentNode here; any other class would throw
            // a ClassCastException.
            if (n.getQRIResourceType() == QRIResourceType.FILE) {
                String paramValue = ((FileComponentNode) n).getFilePath();
                ComponentNode linkedNode = null;
                // first node of another type using the same file path that is a QlikOutput, Get or Put component
                for (ComponentNode tempNode : nodes) {
                    // Nodes of the same connector type, n itself included, are skipped, so a file
                    // node links only to a component of another type.
                    if (StringUtils.equals(tempNode.getConnectorType(), n.getConnectorType())) {
                        continue;
                    }
                    if (tempNode.matchParamValue(paramValue, true) && (StringUtils.equals(tempNode.getConnectorType(), "QlikOutput")||tempNode.isGet() || tempNode.isPut())) {
                        linkedNode = tempNode;
                        break;
                    }
                }
                if (linkedNode != null) {
                    // QlikOutput and S3Put receive data from the file node. Any other Get or Put
                    // feeds the file node, and only when the file node is an input.
                    if (StringUtils.equals(linkedNode.getConnectorType(), "QlikOutput")||StringUtils.equals(linkedNode.getConnectorType(), "S3Put")) {
                        n.addOutputNode(linkedNode);
                        n.addOutputTables(n.getInputTables());
                        linkedNode.addInputTables(n.getOutputTables());
                    } else {
                        if (n.isInput()) {
                            linkedNode.addOutputNode(n);
                            n.addInputTables(n.getOutputTables());
                            // The linked node gets n's output tables, which the line above has
                            // just merged into n's inputs.
                            linkedNode.addOutputTables(n.getOutputTables());
                        }
                    }
                }
            }

            /*
             * link the delegatable component and its connection component
             */
            if (n.isDelegatable() && n.useExistingConnection()) {
                ComponentNode conNode = findConnectionComponentNode(n, nodes);
                if (conNode != null) {
                    n.setDelegateNode(conNode);
                } else {
                    LOGGER.warn("Can not find referenced connection node of connectorId: {}, main node: {}",
                            n.getExistingConnectionId(), n);
                }
            }

            /*
             * link the delegatable component and its reference component
             */
            if (n.isDelegatable() && !StringUtils.isEmpty((n.getReferencedComponent()))) {
                ComponentNode conNode = findComponentNode(n.getReferencedComponent(), n.getJobName(), nodes);
                if (conNode != null) {
                    n.setDelegateNode(conNode);
                } else {
                    LOGGER.error("Can not find existing connection node for connectorId: {}",
                            n.getExistingConnectionId());
                }
            }
            

            /*
             * link the delegatable component and its reference ELTMap
             */
            if (n.isDelegatable() && !StringUtils.isEmpty((n.getELTMap()))) {
                ComponentNode conNode = findComponentNode(n.getELTMap(), n.getJobName(), nodes);
                if (conNode != null) {
                    n.setDelegateNode(conNode);
                } else {
                    LOGGER.error("Can not find existing connection node for connectorId: {}",
                            n.getExistingConnectionId());
                }
            }
            /*
             * link virtual node to the node whose origin connector id is its destination connector id
             */
            if (!StringUtils.isEmpty(n.getDstConnectorId())) {
                linkVirtual(n, nodes);
            }
        }
        
        /*
         * link *OutputBulk node to *BulkExec node
         */
        for (ComponentNode n : nodes) {
            if (n.isOutputBulk() && n.getOutputBulkConnectorIdPrefix() != null
                    && StringUtils.isEmpty(n.getDstConnectorId())) {
                ComponentNode bulkExecNode = findComponentNodeByConnectorIdPrefix(n, n.getJobName(),
                        nodes);
                // The prefix match alone is not enough; the found node must also be a bulk exec,
                // otherwise an error is logged and no link is made.
                if (bulkExecNode != null && bulkExecNode.isBulkExec()) {
                    n.addOutputNode(bulkExecNode);
                    n.addOutputTables(n.getInputTables());
                    bulkExecNode.addInputTables(n.getOutputTables());
                } else {
                    LOGGER.error("Can not find tDBOutputBulkExec node for connectorId: {}", n.getConnectorId());
                }
            }
        }

        /*
        * Split tDBRow node which has output nodes into two nodes
        */
        Set<ComponentNode> toAdd = new HashSet<>();
        // New ids continue after the highest existing one; with ids "0" to "4" and two DBRow nodes
        // to split, the new nodes get "5" and "6".
        int maxId = getMaxNodeId(nodes);
        for (ComponentNode n : nodes) {
            if (n.isDBRow() && !n.getOutputNodes().isEmpty()) {
            	maxId++;
                // The new node takes over the DBRow's outputs and output tables and also becomes
                // an output of each of its input nodes; the original keeps its inputs but loses
                // its outputs.
                ComponentNode cn = new ComponentNode(n.getCustomInfo(),0 , null, logs);
                for (ComponentNode tempNode : n.getInputNodes()) {
                    tempNode.addOutputNode(cn);
                }
                cn.addInputTables(n.getInputTables());
                cn.addOutputNodes(n.getOutputNodes());
                cn.addOutputTables(n.getOutputTables());
                cn.setLogIndex(n.getLogIndex());
                cn.setId(String.valueOf(maxId));
                n.clearOutputNodes();
                toAdd.add(cn);
            }
        }
        nodes.addAll(toAdd);
        // Field mappings are refreshed only now, after every link and split, so they see the final
        // graph.
        for(ComponentNode n : nodes){
        	n.updateFieldMapping();
        }
        markDataSetNodes(nodes);
        return nodes;
    }

    /**
     * find start nodes (supported input/Get/Put nodes or nodes with output tables, ELT output nodes) and mark
     * their valid flag
     * @param nodes
     */
    static void markDataSetNodes(List<ComponentNode> nodes) {
        // A start is a supported node that is an input, Get or Put, or has output tables, or else
        // any ELT output node.
        for (ComponentNode n : nodes) {
            if ((n.isSupported() && (n.isInput() || n.isGet() || n.isPut() || !n.getOutputTables().isEmpty()))
                    || (n.isELT() && n.isOutput())) {
                markDataSetNode(n, n);
            }
        }
    }
    
    /**
     * mark start node and the nodes on its path which have field mapping with it
     * 
     * @param startNode
     * @param currentNode
     */
    static void markDataSetNode(ComponentNode startNode, ComponentNode currentNode) {
        if (startNode == null || currentNode == null) {
            return;
        }
        // ELT outputs, and DBRow nodes with no input nodes but tables on both sides, are marked
        // valid without any mapping check.
        if (currentNode.isELT() && currentNode.isOutput()) {
            currentNode.setValid(true);
        }
        if (currentNode.isDBRow() && currentNode.getInputNodes().isEmpty() && !currentNode.getInputTables().isEmpty() && !currentNode.getOutputTables().isEmpty()) {
            currentNode.setValid(true);
        }
        if (currentNode.getOutputNodes().isEmpty()) {
            return;
        }
        // When a supported target maps fields from the start node, both are marked and that branch
        // stops; otherwise the walk continues downstream from the target with the same start node.
        for (ComponentNode n : currentNode.getOutputNodes()) {
            if (n.isSupported() && (n.isOutput() || n.isInput() || n.isPut() || n.isDBRow() || n.isBulkExec())) {
                if (hasMapping(startNode, n)) {
                    startNode.setValid(true);
                    n.setValid(true);
                    continue;
                }
            }
            markDataSetNode(startNode, n);
        }
    }
    
    /**
     * check field mapping between two nodes return true if can find mapping columns. 
     * @param startNode
     * @param targetNode
     * @return
     */
    public static boolean hasMapping(ComponentNode startNode, ComponentNode targetNode) {
        // Mapping along the path comes first; when the target is a direct output, a table-to-table
        // mapping is merged in as well.
        Map<TableColumn, Set<TableColumn>> mappings = FieldMapper.directMapping(startNode, targetNode);
        // mapping whose seeds are input->output
        if (startNode.getOutputNodes().contains(targetNode)) {
            FieldMapper fm = new FieldMapper(null, true);
            Map<TableColumn, Set<TableColumn>> directMappings = fm.mapping(startNode.getOutputTables(),
                    targetNode.getInputTables());
            mappings = FieldMapper.mergeMapping(mappings, directMappings);
        }
        if (mappings == null || mappings.isEmpty()) {
            return false;
        } else {
            // A non-empty mapping still counts only if it yields at least one column mapped onto
            // the target node.
            Set<TableColumn> cols = FieldMapper.getMappedColumnsForComponentNode(startNode, targetNode, mappings, false);
            if (cols == null || cols.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * link component to the node whose origin connector id equals its destination connector id
     * 
     * @param srcNode
     * @param nodes
     */
    static void linkVirtual(ComponentNode srcNode, List<ComponentNode> nodes) {
        if (srcNode == null || StringUtils.isEmpty(srcNode.getDstConnectorId())) {
            return;
        }
        // Only the first node in list order with a matching origin id is linked, because of the
        // break.
        for (ComponentNode t : nodes) {
            if (StringUtils.isEmpty(t.getOrgConnectorId())) {
                continue;
            }
            if (StringUtils.equals(srcNode.getDstConnectorId(), t.getOrgConnectorId())) {
                srcNode.addOutputNode(t);
                srcNode.addOutputTables(srcNode.getInputTables());
                t.addInputTables(srcNode.getOutputTables());
                break;
            }
        }
    }
    
    /**
     * find nodes which have no any input node.
     * 
     * @param nodes
     * @return
     */
    public static List<ComponentNode> getStartComponentNodes(List<ComponentNode> nodes) {
        // Nodes are returned in list order, so the result keeps the original order.
        List<ComponentNode> retNodes = new ArrayList<>();
        Iterator<ComponentNode> it = nodes.iterator();
        while (it.hasNext()) {
            ComponentNode n = it.next();
            if (n.getInputNodes().isEmpty()) {
                retNodes.add(n);
            }
        }
        return retNodes;
    }

    /**
     * 
     * recursively check whether input path has invalid
     * 
     * @param currentNode
     * @param sn
     * @return boolean
     */
    public static boolean isValidStartComponentNode(ComponentNode currentNode, ComponentNode sn) {
        // Walks upstream from currentNode. The result is true when sn has no inputs, false when sn
        // is not valid, and false when any node other than sn on the way up is already valid. For
        // a chain A→B→sn with sn valid and A, B invalid, the call (sn, sn) recurses to B, then to
        // A, which has no inputs, and returns true.
        if (sn == null) {
            return false;
        }
        if (sn.getInputNodes().isEmpty()) {
            return true;
        }
        if (!sn.isValid()) {
            return false;
        }
        if (!currentNode.equals(sn) && currentNode.isValid()) {
            return false;
        }
        for (ComponentNode n : currentNode.getInputNodes()) {
            boolean valid = isValidStartComponentNode(n, sn);
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first match in list order; StringUtils.equals treats two nulls as equal, so a
     * null id matches a node whose connector id is null.
     */
    public static ComponentNode findComponentNode(String connectorId, String jobName, List<ComponentNode> nodes) {
        for (ComponentNode node : nodes) {
            if (StringUtils.equals(node.getJobName(), jobName)
                    && StringUtils.equals(connectorId, node.getConnectorId())) {
                return node;
            }
        }
        return null;
    }
    
    public static ComponentNode findComponentNodeByConnectorIdPrefix(ComponentNode n, String jobName, List<ComponentNode> nodes) {
        // Scans from the end and skips n itself, so the match added last to the list wins.
        for (int i = nodes.size() - 1; i > -1; i--) {
            ComponentNode node = nodes.get(i);
            if (n.equals(node)) {
                continue;
            }
            if (StringUtils.equals(node.getJobName(), jobName)
                    && node.matchConnectorIdPrefix(n.getOutputBulkConnectorIdPrefix())) {
                return node;
            }
        }
        return null;
    }

    /**
     * find component node whose connector id and type equals to given value
     * 
     * @param searchStartIndex
     * @param connectorId
     * @param nodes
     * @return ComponentNode
     */
    public static ComponentNode findComponentNode(int searchStartIndex,String connectorId, String connectorType, String jobName, List<ComponentNode> nodes) {
        /*
         * 1.search backward among nodes logged before the search start index
         */
        for (int i = nodes.size() - 1; i > -1; i--) {
            ComponentNode node = nodes.get(i);
            // If matching nodes have log indexes 3, 10 and 20 and the list follows log order, a
            // start index of 15 yields the node at 10. With a start index of 2 nothing precedes
            // it, so the forward pass below returns the node at 3.
            if (StringUtils.equals(node.getJobName(), jobName) && node.getLogIndex() < searchStartIndex
                    && node.match(connectorId, connectorType)) {
                return node;
            }   
        }
        /*
         * 2.search forward among nodes logged from the search start index
         */
        for (ComponentNode node : nodes) {
            if (StringUtils.equals(node.getJobName(), jobName) && node.getLogIndex() >= searchStartIndex && node.match(connectorId, connectorType)) {
                return node;
            }
        }
        return null;
    }

    /**
     * find the connection component node whose connector id equals to the existing connection id of mainNode
     * 
     * @param mainNode
     * @param nodes
     * @return ComponentNode
     */
    public static ComponentNode findConnectionComponentNode(ComponentNode mainNode, List<ComponentNode> nodes) {
        if (mainNode == null || !mainNode.useExistingConnection() || !mainNode.isDelegatable()) {
            return null;
        }
        String paramValue = mainNode.getExistingConnectionId();
        for (ComponentNode node : nodes) {
            // Only a connection node logged strictly before the main node can qualify; the first
            // such node in list order is returned.
            if (node.getLogIndex() < mainNode.getLogIndex() && StringUtils.equals(paramValue, node.getConnectorId())
                    && node.isConnection()) {
                return node;
            }
        }
        return null;
    }

    /**
     * find Get component node whose parameter value matches the file path of the file node
     * 
     * @param fileNode
     * @param nodes
     * @return ComponentNode, Get
     */
    public static ComponentNode findGetComponentNode(ComponentNode fileNode, List<ComponentNode> nodes) {
        // Only file nodes have a file path, so any other node yields null.
        if (fileNode == null || !(fileNode instanceof FileComponentNode)) {
            return null;
        }
        String paramValue = ((FileComponentNode) fileNode).getFilePath();
        for (ComponentNode node : nodes) {
            if (node.getLogIndex() < fileNode.getLogIndex() && node.matchParamValue(paramValue, true)
                    && node.matchConnectorTypeRegex(COMPONENT_FILE_GET_REGEX)) {
                return node;
            }
        }
        return null;
    }

    /**
     * find component node in the same subjob whose connector type and id equals to given attribute
     * 
     * @param index
     * @param connectorType
     * @param connectorId
     * @param subJobName
     * @param nodes
     * @return ComponentNode
     */
    public static ComponentNode findComponentNodeInSameSubjob(int index, String connectorType, String connectorId,
            String subJobName, List<ComponentNode> nodes) {
        for (ComponentNode n : nodes) {
            // The log index must be strictly greater than index, so a node logged at index itself
            // is never returned.
            if (n.getLogIndex() > index && StringUtils.equals(connectorType, n.getConnectorType())
                    && StringUtils.equals(connectorId, n.getConnectorId())
                    && StringUtils.equals(subJobName, n.getSubjobName())) {
                return n;
            }
        }
        return null;
    }

    public static ComponentNode findComponentNode(String id, List<ComponentNode> nodes) {
        for (ComponentNode n : nodes) {
            if (StringUtils.equals(id, n.getId())) {
                return n;
            }
        }
        return null;
    }

    public static List<LineageNode> findLineageNode(String nodeId, Collection<LineageNode> nodes) {
        List<LineageNode> ret = new ArrayList<>();
        for (LineageNode n : nodes) {
            // All matches are collected, since several lineage nodes may wrap component nodes with
            // the same id.
            if (StringUtils.equals(nodeId, n.getComponentNode().getId())) {
                ret.add(n);
            }
        }
        return ret;
    }

    public static int getMaxNodeId(Collection<ComponentNode> nodes) {
        // Starting at 0 means an empty collection gives 0 and negative ids never win; an id that
        // is not an integer throws NumberFormatException.
        int max = 0;
        for (ComponentNode n : nodes) {
            int nid = Integer.parseInt(n.getId());
            max = (nid > max) ? nid : max;
        }
        return max;
    }

    public static int getMaxEdgeId(List<LineageEdge> edges) {
        int max = 0;
        for (LineageEdge edge : edges) {
            // Same rule as getMaxNodeId: 0 for an empty list, and a non-numeric edge id throws.
            int edgeId = Integer.parseInt(edge.getId());
            max = (edgeId > max) ? edgeId : max;
        }

        return max;
    }

    /**
     * The first non-empty root job name in list order wins; only if none is set does the first
     * node's job name serve.
     */
    public static String getRootJobName(List<ComponentNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        for (ComponentNode n : nodes) {
            if (!StringUtils.isEmpty(n.getRootJobName())) {
                return n.getRootJobName();
            }
        }
        return nodes.get(0).getJobName();
    }

    /**
     * find and remove loop edges
     * 
     * @param edges
     */
    public static void removeLoopEdges(List<LineageEdge> edges) {
        // The counter tells findLoopEdges where to start looking for successor edges; it rises
        // only for edges not already marked as loop edges.
        int i = 1;
        Set<LineageEdge> loops = new HashSet<>();
        for (LineageEdge e : edges) {
            if (loops.contains(e)) {
                continue;
            }
            findLoopEdges(edges, e, e, i, loops);
            i++;
        }
        // Removal happens after the scan so that the list is not modified while it is being
        // iterated; remove deletes the first element equal to e.
        for (LineageEdge e : loops) {
            edges.remove(e);
            LOGGER.debug("removed loop edge: {}", e);
        }
        LOGGER.info("removeLoopEdges, size of edges: {} after remove {} loop edges", edges.size(), loops.size());
    }

    public static void findLoopEdges(List<LineageEdge> allEdges, LineageEdge startEdge, LineageEdge nextEdge, int index,
            Set<LineageEdge> loopEdges) {
        // An edge whose target is the start edge's source closes a cycle, and it is the one marked
        // for removal.
        if (StringUtils.equals(startEdge.getSource(), nextEdge.getTarget())) {
            loopEdges.add(nextEdge);
        }
        // Successors are looked for only from position index onward, and each level of recursion
        // starts one later, which bounds the depth. For [A→B, B→C, C→A] starting at A→B with index
        // 1: B→C matches at 1, C→A matches at 2, and C→A's target A equals the start's source, so
        // C→A is marked.
        for (int i = index; i < allEdges.size(); i++) {
            if (StringUtils.equals(allEdges.get(i).getSource(), nextEdge.getTarget())) {
                findLoopEdges(allEdges, startEdge, allEdges.get(i), index + 1, loopEdges);
            }
        }
    }
    
}
