/*
 * Splits the loaded component nodes into groups, each turned into its own lineage graph set by a
 * base producer. For each distinct resource written by a valid output node, one group holds the
 * nodes whose downstream chain reaches that output, and another holds the valid input nodes that
 * read the same resource. Each group is expanded with all nodes reachable through getOutputNodes
 * before it is stored. getNewGraphs is routed here so the inherited graph building uses the split,
 * and the payload is written to the output path itself.
 */
package org.talend.studio.runtimelog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.ComponentNodesLoader;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.LineageGraphs;
import org.talend.studio.lineage.model.TaskLineagePayload;
import org.talend.studio.qri.QRIBuilder;

/**
 * 1 runtime log file => 1 payload file; the component nodes are split into one graph per output resource and one per
 * matching input resource.
 *
 */
public class RuntimeLogProducerSplitted extends RuntimeLogProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeLogProducerSplitted.class);

    public RuntimeLogProducerSplitted(ComponentNodesLoader loader, File outputFile, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion) {
        super(loader, outputFile, tmcTaskExectuionId, tmcTaskId, taskVersion);
    }

    protected List<List<ComponentNode>> getComponentNodesSplitted() {
        List<List<ComponentNode>> ret = new ArrayList<>();

        // The set keeps one entry per equal QRIBuilder, so two outputs to the same resource form
        // one group; groups follow HashSet order, not node order.
        Set<QRIBuilder> qris = new HashSet<>();
        // qris from output
        for (ComponentNode n : componentNodes) {
            if (n.isValid() && n.isOutput()) {
                qris.add(n.newResourceNodeQRI());
            }
        }

        for (QRIBuilder qri : qris) {
            List<ComponentNode> nodesGraph1 = new ArrayList<>();

            for (ComponentNode n : componentNodes) {
                // Only the starting nodes are checked against earlier groups; descendants added
                // later by flattening are not checked.
                if (containsOutput(n, qri) && !containsNode(ret, n)) {
                    nodesGraph1.add(n);
                }
            }

            // An empty group is not stored, so an output with no matching start node adds no
            // graph.
            if (!nodesGraph1.isEmpty()) {
                flatternAddNodes(ret, nodesGraph1);
            }

            List<ComponentNode> nodes = new ArrayList<>();
            // find the resource used as input for output
            for (ComponentNode n : componentNodes) {

                // Input nodes reading the resource just written form a separate group; they are
                // not checked against earlier groups, so a node may appear in both.
                if (n.isValid() && n.isInput() && qri.equals(n.newResourceNodeQRI())) {
                    nodes.add(n);
                }
            }
            if (!nodes.isEmpty()) {
                flatternAddNodes(ret, nodes);
            }
        }

        return ret;
    }

    protected boolean containsNode(List<List<ComponentNode>> ret, ComponentNode n) {
        for (List<ComponentNode> list : ret) {
            if (list.contains(n)) {
                return true;
            }
        }

        return false;
    }

    protected void flatternAddNodes(List<List<ComponentNode>> ret, List<ComponentNode> nodes) {
        List<ComponentNode> flatternedNodes = new ArrayList<>();
        for (ComponentNode n : nodes) {
            flattenNode(n, flatternedNodes);
        }

        ret.add(flatternedNodes);
    }

    /**
     * Depth-first search: true when this node, or any node reached through getOutputNodes, is a
     * valid output whose resource QRI equals qri.
     */
    protected boolean containsOutput(ComponentNode node, QRIBuilder qri) {
        if (node == null) {
            return false;
        }

        if (node.isValid() && node.isOutput() && node.newResourceNodeQRI().equals(qri)) {
            return true;
        }

        if (node.getOutputNodes().isEmpty()) {
            return false;
        }

        for (ComponentNode n : node.getOutputNodes()) {
            boolean ret = containsOutput(n, qri);
            if (ret) {
                return ret;
            }
        }

        return false;
    }

    /**
     * Adds the node, then its descendants in depth-first preorder; the contains check keeps each
     * node once even when two paths lead to it.
     */
    protected void flattenNode(ComponentNode currentNode, List<ComponentNode> nodes) {
        if (currentNode == null) {
            return;
        }

        if (!nodes.contains(currentNode)) {
            nodes.add(currentNode);
        }

        if (currentNode.getOutputNodes().isEmpty()) {
            return;
        }

        for (ComponentNode n : currentNode.getOutputNodes()) {
            flattenNode(n, nodes);
        }
    }

    @Override
    protected List<LineageGraphs> getNewGraphs() {
        return newSplittedGraphs();
    }

    @Override
    public List<LineageGraphs> newSplittedGraphs() {
        List<LineageGraphs> ret = new ArrayList<LineageGraphs>();
        List<List<ComponentNode>> splittedNodes = getComponentNodesSplitted();
        // i is the group's position, passed as a string to the base producer; it increases even
        // when graphs are null, so groups 0 and 2 keep their numbers if group 1 yields nothing.
        int i = 0;
        for (List<ComponentNode> nodes : splittedNodes) {
            RuntimeLogProducer producer = new RuntimeLogProducer(this.outputFile, nodes, this.tmcTaskExectuionId, this.tmcTaskId,
                    this.taskVersion, String.valueOf(i));
            LineageGraphs graphs = producer.newGraphs();
            if (graphs != null) {
                ret.add(graphs);
            }
            i++;
        }

        return ret;
    }

    @Override
    protected void afterPayloadCreated(TaskLineagePayload payload) {
        if (outputFile != null && payload != null) {
            // Unlike the per-job producer, outputFile is the target file itself, not a folder.
            File f = Paths.get(outputFile.getPath()).toFile();
            ObjectMapper om = new ObjectMapper();
            try {
                om.writeValue(f, payload);
                LOGGER.info("payload was saved to file: {}", f);
            } catch (Exception e) {
                LOGGER.error("Can not write out put file: " + f, e);
            }
        }
    }
}
