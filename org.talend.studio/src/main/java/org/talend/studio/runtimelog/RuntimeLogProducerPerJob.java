/*
 * Groups the inherited component nodes by job name, then makes one child producer per job that
 * holds only that job's nodes and the same output file and task identifiers. Each child builds the
 * graphs or payload for its job, and results that are not null are collected into a map keyed by
 * job name. Because every child carries its job name, the payload hook writes one JSON file per
 * job inside the output path, so that path is used as a directory.
 */
package org.talend.studio.runtimelog;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.ComponentNodesLoader;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.LineageGraphs;
import org.talend.studio.lineage.model.TaskLineagePayload;

/**
 * 1 runtime log file => 1 payload file per job
 */
public class RuntimeLogProducerPerJob extends RuntimeLogProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeLogProducerPerJob.class);

    /**
     * Set only by the job-scoped constructor; producers built from a loader keep null here, which
     * would give a file named null.json.
     */
    protected String jobName;

    public RuntimeLogProducerPerJob(ComponentNodesLoader loader, File outputFile, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion) {
        super(loader, outputFile, tmcTaskExectuionId, tmcTaskId, taskVersion);
    }

    public RuntimeLogProducerPerJob(String jobName, File outputFile, List<ComponentNode> nodes, String tmcTaskExectuionId,
            String tmcTaskId, String taskVersion) {
        super(outputFile, nodes, tmcTaskExectuionId, tmcTaskId, taskVersion);
        this.jobName = jobName;
    }

    /**
     * Buckets componentNodes by getJobName; a null job name becomes a null key, which HashMap
     * allows. The contains check uses equals, so repeated nodes are kept once, in their first-seen
     * order.
     */
    protected Map<String, List<ComponentNode>> getComponentNodesByJob() {
        Map<String, List<ComponentNode>> ret = new HashMap<>();

        for (ComponentNode n : componentNodes) {
            List<ComponentNode> nodes = ret.get(n.getJobName());
            if (nodes == null) {
                nodes = new ArrayList<>();
                ret.put(n.getJobName(), nodes);
            }
            if (!nodes.contains(n)) {
                nodes.add(n);
            }
        }
        return ret;
    }

    @Override
    public Map<String, LineageGraphs> newGraphsPerJob() {
        Map<String, LineageGraphs> ret = new HashMap<>();
        Map<String, List<ComponentNode>> jobNodes = getComponentNodesByJob();
        Set<Map.Entry<String, List<ComponentNode>>> entries = jobNodes.entrySet();
        for (Map.Entry<String, List<ComponentNode>> entry : entries) {
            // The child gets only this job's node list, so its newGraphs sees no other job.
            RuntimeLogProducerPerJob producer = new RuntimeLogProducerPerJob(entry.getKey(), this.outputFile, entry.getValue(),
                    this.tmcTaskExectuionId, this.tmcTaskId, this.taskVersion);
            LineageGraphs graphs = producer.newGraphs();
            // Jobs whose child returns null graphs are left out of the map, so it may hold fewer
            // keys than jobNodes.
            if (graphs != null) {
                ret.put(entry.getKey(), graphs);
            }
        }

        return ret;
    }

    @Override
    public Map<String, TaskLineagePayload> newTmcPayloadPerJob() {
        Map<String, TaskLineagePayload> ret = new HashMap<>();
        Map<String, List<ComponentNode>> jobNodes = getComponentNodesByJob();
        Set<Map.Entry<String, List<ComponentNode>>> entries = jobNodes.entrySet();

        for (Map.Entry<String, List<ComponentNode>> entry : entries) {
            RuntimeLogProducerPerJob producer = new RuntimeLogProducerPerJob(entry.getKey(), this.outputFile, entry.getValue(),
                    this.tmcTaskExectuionId, this.tmcTaskId, this.taskVersion);
            TaskLineagePayload payload = producer.newPayload();
            // As with graphs, a null payload means no entry for that job.
            if (payload != null) {
                ret.put(entry.getKey(), payload);
            }
        }

        return ret;
    }

    @Override
    protected void afterPayloadCreated(TaskLineagePayload payload) {
        if (outputFile != null && payload != null) {
            // The output path is treated as a folder; for example "/tmp/out" with job "Load" gives
            // "/tmp/out/Load.json".
            File f = Paths.get(outputFile.getPath(), jobName + ".json").toFile();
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
