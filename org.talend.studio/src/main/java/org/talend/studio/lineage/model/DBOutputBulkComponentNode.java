/*
 * Describes the bulk file that a bulk-output database connector writes as one lineage dataset
 * node, rather than reporting database tables. newResourceNodes and newResourceNodeQRIs both
 * identify that file through newBulkFileQRI. newBulkFileQRI chooses a storage subtype and
 * container from the connector type and its storage settings, and getBulkFile chooses the path in
 * the same way. updateFieldMapping maps input tables to output tables, and maps inputs to
 * themselves when there are no outputs. It flags the node as a dataset only when no downstream
 * node is a bulk exec.
 */
package org.talend.studio.lineage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.IProducer;
import org.talend.studio.config.Config;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.qri.QRIResourceType;
import org.talend.studio.runtimelog.FieldMapper;
import org.talend.studio.runtimelog.RuntimeLog;

public class DBOutputBulkComponentNode extends DBComponentNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBOutputBulkComponentNode.class);

    public DBOutputBulkComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        super(customInfo, connectorKind, matchedConfig, logs);
    }

    @Override
    public List<QRIBuilder> newResourceNodeQRIs() {
        List<QRIBuilder> ret = new ArrayList<>();
        // Exactly one QRI is returned, built by the same method newResourceNodes uses, so both
        // describe the same file.
        ret.add(newBulkFileQRI());
        return ret;
    }

    @Override
    public List<LineageNode> newResourceNodes(int nodeId, LineageNode parentNode) {
        List<LineageNode> ret = new ArrayList<>();
        // With no schema columns, no dataset node is produced and an empty list is returned.
        if (getColumns().isEmpty()) {
            LOGGER.warn("{} {} - No dataset generated. Reason: {}", getJobName(), getConnectorId(), "No schema");
            return ret;
        }

        QRIBuilder builder = newBulkFileQRI();
        if (IProducer.isDevMode()) {
            LOGGER.info("Bulk file QRI: " + builder.toClearString());
        }
        // The label is only the file-name part of the path, e.g. "/data/out/orders.csv" gives
        // "orders.csv".
        String fileNameLabel = FilenameUtils.getName(getBulkFile());
        LineageNode nodeBulkFile = newNode(String.valueOf(nodeId), fileNameLabel, builder, LineageNodeType.DATASET, null);
        // newNode can yield null, in which case the empty list is returned.
        if (nodeBulkFile == null) {
            return ret;
        }
        // When a parent is given, the file dataset is tied to it through the parent's metadata id.
        if (parentNode != null) {
            nodeBulkFile.getMetadata().setAssetId(parentNode.getMetadata().getId());
        }
        ret.add(nodeBulkFile);
        nodeId++;

        return ret;
    }

    protected QRIBuilder newBulkFileQRI() {
        ScriptHelper helper = new ScriptHelper(getCustomInfo(), logs);
        // The default is a file on the machine running the job, so the container is the local host
        // name from ScriptHelper.
        String resourceSubType = "local";
        String container = helper.getLocalHostName();
        // Connector types are matched as case-insensitive substrings. SAP HANA and DB2 use the
        // configured host property as the container.
        if (getConnectorType().toLowerCase().contains("saphana")
                || getConnectorType().toLowerCase().contains("db2")) {
            container = getPropertyValue("host");
        } else if (getConnectorType().toLowerCase().contains("snowflake")) {
            String storageType = getPropertyValue("storageType");
            if ("S3".equalsIgnoreCase(storageType)) {
                resourceSubType = storageType.toLowerCase();
                container = getParamValue("P_configuration.storageConfig.s3Config.region") + "."
                        + getParamValue("P_configuration.storageConfig.s3Config.bucket");
            } else if ("AZURE".equalsIgnoreCase(storageType)) {
                resourceSubType = "adls";
                container = getParamValue("P_configuration.storageConfig.azureConfig.protocol") + "."
                        + getParamValue("P_configuration.storageConfig.azureConfig.accountName");
            } else if ("INTERNAL".equalsIgnoreCase(storageType)) {
                container = getPropertyValue("container");
            }
        }
        QRIBuilder builder = new QRIBuilder()
            .withResourceType(QRIResourceType.FILE)
            .withResourceSubType(resourceSubType)
            .withResourceContainer(container)
            .withResourcePart(getBulkFile());

        return builder;
    }

    /**
     * Checks run in order: Snowflake, DB2, VerticaBulkExec, then the generic bulkFile property.
     * Most branches convert separators, so "C:\tmp\a.csv" becomes "C:/tmp/a.csv".
     */
    protected String getBulkFile() {
        // A Snowflake connector with an unrecognised storageType falls through to the later checks
        // and ends at the bulkFile property.
        if (getConnectorType().toLowerCase().contains("snowflake")) {
            String storageType = getPropertyValue("storageType");
            if ("S3".equalsIgnoreCase(storageType)) {
                return getParamValue("P_configuration.storageConfig.s3Config.folder");
            } else if ("AZURE".equalsIgnoreCase(storageType)) {
                return getParamValue("P_configuration.storageConfig.azureConfig.container") + "/"
                        + getParamValue("P_configuration.storageConfig.azureConfig.path");
            } else if ("INTERNAL".equalsIgnoreCase(storageType)) {
                // Boolean.parseBoolean gives false for null or anything other than "true" in any
                // case, so the custom stage path is used only when the parameter is explicitly
                // true.
                boolean useCustomStageFolder = Boolean.parseBoolean(getParamValue("P_configuration.useCustomStagePath"));
                if (useCustomStageFolder) {
                    return getParamValue("P_configuration.customStagePath");
                }

                return getParamValue("P_configuration.storageConfig.snowflakeInternalConfig.stageFolder");
            }
        }
            
        // Without the ingest command, DB2 reads P_DATA. With it, P_LOAD_FROM decides, and a pipe
        // name is returned unconverted. Any other load-from value falls through to the bulkFile
        // property.
        if (getConnectorType().toLowerCase().contains("db2")) {
            boolean useIngestCommand = Boolean.parseBoolean(getParamValue("P_USE_INGEST_COMMAND"));
            if (!useIngestCommand) {
                return FilenameUtils.separatorsToUnix(getParamValue("P_DATA"));
            } else {
                String loadFrom = getParamValue("P_LOAD_FROM");
                if ("file".equalsIgnoreCase(loadFrom)) {
                    return FilenameUtils.separatorsToUnix(getParamValue("P_DATA"));
                } else if ("pipe".equalsIgnoreCase(loadFrom)) {
                    return getParamValue("P_DATA");
                } else if ("folder".equalsIgnoreCase(loadFrom)) {
                    return FilenameUtils.separatorsToUnix(getParamValue("P_TARGET_FOLDER"));
                }
            }
        }
        // Unlike the checks above, this match is case-sensitive.
        if (getConnectorType().contains("VerticaBulkExec")) {
            return FilenameUtils.separatorsToUnix(getParamValue("P_REMOTE_FILENAME"));
        }
        
        return FilenameUtils.separatorsToUnix(getPropertyValue("bulkFile"));
        
    }

    @Override
    protected List<Table> getDBTables() {
        // No database tables are reported; the bulk file dataset is the only resource node.
        return List.of();
    }

    @Override
    public void updateFieldMapping() {
        // The dataset flag is set before the mapping is rebuilt.
        setDataSet(enableDataSet());
        FieldMapper mapper = new FieldMapper(null, true);
        this.fieldMapping = mapper.mapping(getInputTables(), getOutputTables().isEmpty() ? getInputTables() : getOutputTables());
    }

    protected boolean enableDataSet() {
        // Returns false at the first output node that is a bulk exec, and true when there are no
        // output nodes.
        for (ComponentNode oNode: getOutputNodes()) {
            if (oNode.isBulkExec()) {
                return false;
            }
        }
        return true;
    }

}
