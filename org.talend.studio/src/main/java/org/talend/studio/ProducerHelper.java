/*
 * Static helpers that wrap a runtime log file in a ComponentNodesLoader and pass it, together with
 * the lineage output file and task identifiers, to a Producer. The helpers then ask that producer
 * for a TaskLineagePayload. The String-path overload returns null instead of building anything
 * when a required path is missing.
 */
package org.talend.studio;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.lineage.model.TaskLineagePayload;

public class ProducerHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(Producer.class);
    
    private ProducerHelper() {
    }

    /**
     * The deleteLog flag goes to the loader unchanged; tmcTaskExectuionId, tmcTaskId and
     * taskVersion go to the Producer in that order.
     */
    public static IProducer newProducer(File lineageOutputFile, File runtimeLogFile, String tmcTaskExectuionId, String tmcTaskId,
            String taskVersion, boolean deleteLog) throws IOException {
        return new Producer(new ComponentNodesLoader(runtimeLogFile, deleteLog), lineageOutputFile, tmcTaskExectuionId, tmcTaskId,
                taskVersion);
    }

    public static TaskLineagePayload newPayload(File lineageOutputFile, File runtimeLogFile, String tmcTaskExectuionId,
            String tmcTaskId, String taskVersion, boolean deleteLog) throws IOException {
        IProducer producer = newProducer(lineageOutputFile, runtimeLogFile, tmcTaskExectuionId, tmcTaskId, taskVersion,
                deleteLog);
        return producer.newPayload();
    }

    public static TaskLineagePayload newPayload(String lineageOutputFilePath, String runtimeLogFilePath, String tmcTaskExectuionId,
            String tmcTaskId, String taskVersion, boolean deleteLog) throws IOException {
        // A null or empty output path yields null with a debug log. Given this outer check, the
        // inner test passes exactly when the runtime log path is also non-empty; otherwise a
        // warning is logged and null is returned.
        if (lineageOutputFilePath != null && !lineageOutputFilePath.isEmpty()) {
            if ((runtimeLogFilePath != null && !runtimeLogFilePath.isEmpty())
                    || 
                    (lineageOutputFilePath == null ||
                    lineageOutputFilePath.isEmpty())
                    ) {
                IProducer producer = newProducer(new File(lineageOutputFilePath), new File(runtimeLogFilePath), tmcTaskExectuionId,
                        tmcTaskId, taskVersion, deleteLog);
                return producer.newPayload();
            } else {
                LOGGER.warn("The Job artifact do not generate any dataset and lineage. No runtime log file found.");
                return null;
            }
        } else {
            LOGGER.debug("lineageOutputFilePath is null or empty, will not generate lineage payload.");
            return null;
        }

    }

}
