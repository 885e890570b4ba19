/*
 * Tests run the payload writer end to end on the sample runtime log, the lineage mode switch, the
 * loop breaking in Producer, and the asset node of a component that delegates to a connection. The
 * lineage mode is static state on IProducer, so the test that changes it restores it in a finally
 * block and checks that the append default is back. Without that, later tests would see its
 * setting.
 */
package org.talend.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.studio.config.Config;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.LineageNode;
import org.talend.studio.lineage.model.TaskLineagePayload;
import org.talend.studio.lineage.model.TaskLineagePayloadGraph;
import org.talend.studio.lineage.model.TaskLineagePayloadGraphNode;

/**
 * The payload job on the README example's runtime log: a delimited file read, mapped by a tMap
 * (amount becomes total) and written to a MySQL table.
 */
class ProducerHelperTest {

    private static final String RUNTIME_LOG = "example/runtime.log";

    /**
     * JUnit gives each test a new empty directory, so payload files from different tests never
     * collide.
     */
    @TempDir
    Path tmp;

    @Test
    void newPayloadWritesResourceTableAndFieldGraphsWithDataSetInfo() throws Exception {
        File out = tmp.resolve("out/payload.json").toFile();
        // The out directory does not exist yet, so the test expects newPayload to create it before
        // it writes the JSON file and returns the same payload.
        TaskLineagePayload payload = ProducerHelper.newPayload(out.getPath(), RUNTIME_LOG, "exec-1", "task-1", "0.1", false);

        // Reading the file back with Jackson and comparing it to the returned object checks that
        // the written JSON round-trips to an equal payload. This relies on TaskLineagePayload's
        // equals.
        assertEquals(payload, new ObjectMapper().readValue(out, TaskLineagePayload.class));
        assertEquals("exec-1", payload.getMetadata().getTaskExecutionId());
        // The graphs are compared as a list, so their order (resource, then table, then field) is
        // part of what is checked.
        assertEquals(List.of("RESOURCE", "TABLE", "FIELD"),
                payload.getGraph().stream().map(TaskLineagePayloadGraph::getType).collect(Collectors.toList()));

        TaskLineagePayloadGraph resource = payload.getGraph().get(0);
        // The task label carries the version "0.1" passed to newPayload, in parentheses after the
        // job name.
        assertEquals(Set.of("orders.csv:DATASET", "orders:DATASET", "LoadOrders(0.1):TMC_TASK"), resource.getNodes().values()
                .stream().map(n -> n.getLabel() + ":" + n.getMetadata().getType()).collect(Collectors.toSet()));
        // The edges helper below renders each edge as source label, relation and target label.
        assertEquals(Set.of("orders.csv-PROCESS->LoadOrders(0.1)", "LoadOrders(0.1)-STORE->orders"), edges(resource));
        // field lineage goes through the tMap: amount feeds total
        assertEquals(Set.of("id-PROCESS->id", "id-STORE->id", "amount-PROCESS->total", "total-STORE->total"),
                edges(payload.getGraph().get(2)));

        // Collectors.toMap throws on a duplicate key, so this also checks that each technical name
        // occurs only once.
        Map<String, Set<String>> fieldsByTechnicalName = payload.getDataSetInfo().stream()
                .collect(Collectors.toMap(d -> d.getTechnicalName(), d -> d.getDataFieldInfo().stream()
                        .map(f -> f.getName() + ":" + f.getType() + ":" + f.getPrecision() + ":" + f.getScale())
                        .collect(Collectors.toSet())));
        // An unset precision or scale prints as "null", as for the integer id column. The MySQL
        // technical name is matched verbatim.
        assertEquals(Map.of("orders.csv", Set.of("id:INTEGER:null:null", "amount:DECIMAL:12:2"),
                "sales'.'orders", Set.of("id:INTEGER:null:null", "total:DECIMAL:12:2")), fieldsByTechnicalName);
    }

    @Test
    void lineageModeSwitchIsCarriedByTheResourceNodes() throws Exception {
        try {
            // The overwrite mode must show up as the mode of every resource node, so the asserted
            // set holds that one value.
            IProducer.setLineageMode(IProducer.LINEAGE_MODE_OVERWRITE);
            assertFalse(IProducer.isLineageModeAppend());
            TaskLineagePayload payload = ProducerHelper.newPayload(tmp.resolve("p.json").toString(), RUNTIME_LOG, "e", "t", "1",
                    false);
            assertEquals(Set.of(IProducer.LINEAGE_MODE_OVERWRITE), payload.getGraph().get(0).getNodes().values().stream()
                    .map(n -> n.getMetadata().getMode()).collect(Collectors.toSet()));
            // An empty string clears the mode, which getLineageMode then reports as null.
            IProducer.setLineageMode("");
            assertEquals(null, IProducer.getLineageMode());
        } finally {
            IProducer.resetLineageMode();
        }
        // Outside the try, after the reset, append mode is the default again.
        assertTrue(IProducer.isLineageModeAppend());
    }

    @Test
    void loopBreakCutsOnlyTheLinkThatClosesACycle() {
        // The producer gets no component nodes, so only recursiveBreakLoopedNodes is exercised.
        // printLog is switched off because the test inspects only the links.
        Producer producer = new Producer(new ComponentNodesLoader(List.of()), null, "e", "t", "1");
        producer.printLog = false;
        LineageNode a = node("a"), b = node("b"), c = node("c"), d = node("d");
        // a diamond a -> b -> d, a -> c -> d, and d -> a closing a cycle
        a.addOutputNode(b);
        a.addOutputNode(c);
        b.addOutputNode(d);
        c.addOutputNode(d);
        d.addOutputNode(a);

        // The walk starts at a with an empty set of seen nodes.
        producer.recursiveBreakLoopedNodes(a, new HashSet<>());

        // d is reached twice, through b and through c, and both links survive, so reaching a node
        // twice is not treated as a loop. Only d -> a, which returns to a node on the current
        // path, is cut.
        assertEquals(List.of(d), b.getOutputNodes());
        assertEquals(List.of(d), c.getOutputNodes());
        assertTrue(d.getOutputNodes().isEmpty());
    }

    @Test
    void assetNodeOfADelegatingComponentJoinsTheConnectionsLabelAndTakesItsSubType() throws Exception {
        // paramRefs names the parameter whose value fills the %s in the label format, so this
        // connection's label is "sales".
        ComponentNode connection = componentNode("tMysqlConnection", """
                {"qriResourceType": "DB", "assetNodeSubType": "mysql", "assetNodeLabel": {"format": "%s", "paramRefs": ["db"]}}
                """, "db", "sales");
        ComponentNode output = componentNode("tMysqlOutput", """
                {"qriResourceType": "DB", "assetNodeLabel": {"format": "%s", "paramRefs": ["table"]}}
                """, "table", "orders");
        // The output now takes its connection details from the connection node.
        output.setDelegateNode(connection);

        LineageNode asset = output.newAssetNodes(0).get(0);

        // The delegate's label "sales" and the output's "orders" are joined with a dot. The output
        // has no assetNodeSubType of its own, so "mysql" comes from the connection.
        assertEquals("sales.orders", asset.getLabel());
        assertEquals("mysql", asset.getMetadata().getSubType());
    }

    /**
     * Builds a ComponentNode whose config is parsed from JSON and has just the one parameter set.
     */
    private static ComponentNode componentNode(String connectorType, String configJson, String param, String value)
            throws Exception {
        Config config = new ObjectMapper().readValue(configJson, Config.class);
        config.setParamValue(param, value);
        return new ComponentNode(Map.of(ComponentNode.CONNECTOR_TYPE, connectorType), 0, config, List.of());
    }

    private static LineageNode node(String id) {
        LineageNode node = new LineageNode();
        node.setId(id);
        return node;
    }

    private static Set<String> edges(TaskLineagePayloadGraph graph) {
        Map<String, TaskLineagePayloadGraphNode> nodes = graph.getNodes();
        return graph.getEdges().stream().map(e -> nodes.get(e.getSource()).getLabel() + "-" + e.getRelation() + "->"
                + nodes.get(e.getTarget()).getLabel()).collect(Collectors.toSet());
    }
}
