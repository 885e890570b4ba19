/*
 * A component node for file-based components whose path is held in the "fileName" or "file" config
 * parameter. For local resources the constructor rewrites those paths with forward slashes in the
 * shared matched config. getFilePath then returns the first of the two parameters that is present.
 */
package org.talend.studio.lineage.model;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.studio.config.Config;
import org.talend.studio.runtimelog.RuntimeLog;

public class FileComponentNode extends ComponentNode {

    /**
     * Order matters: getFilePath returns "fileName" before "file" when both are set.
     */
    public final static String[] FILE_PATH_PARAMS = { "fileName", "file" };

    public FileComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
        if (StringUtils.equals(getQRIResourceSubType(), "local")) {
            for (String fileNameParam : FILE_PATH_PARAMS) {
                // The converted value is written back into matchedConfig itself, so every later
                // reader of that config sees it. For example, "C:\data\in.csv" becomes
                // "C:/data/in.csv".
                if (matchedConfig.getParamValues().containsKey(fileNameParam)) {
                    String val = matchedConfig.getParamValue(fileNameParam);
                    // convert path to unix format
                    val = FilenameUtils.separatorsToUnix(val);
                    matchedConfig.setParamValue(fileNameParam, val);
                }
            }
        }
    }

    public String getFilePath() {
        for (String filePathParam : FILE_PATH_PARAMS) {
            if (matchedConfig.getParamValues().containsKey(filePathParam)) {
                return matchedConfig.getParamValue(filePathParam);
            }
        }
        return null;
    }
}
