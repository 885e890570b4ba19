/*
 * Builds the lineage node for one runtime component from its custom info map and the run's runtime
 * logs. newComponentNode first derives the connector kind from the connector_type entry, then asks
 * getMatchedConfig for a config; that method tests each loaded config in order through matchConfig
 * and fills a clone's parameters from the logs or from scripts. The kind flags and the config's
 * resource type then pick the node subclass, with a plain ComponentNode as the fallback.
 * ConfigUtil.getInstance() holds the configs and the unsupported list shared by all calls.
 */
package org.talend.studio;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.config.Config;
import org.talend.studio.lineage.model.ComponentNode;
import org.talend.studio.lineage.model.ConnectorKind;
import org.talend.studio.lineage.model.DBBulkExecComponentNode;
import org.talend.studio.lineage.model.DBComponentNode;
import org.talend.studio.lineage.model.DBOutputBulkComponentNode;
import org.talend.studio.lineage.model.DBRowComponentNode;
import org.talend.studio.lineage.model.ELTOutputComponentNode;
import org.talend.studio.lineage.model.ExtractComponentNode;
import org.talend.studio.lineage.model.FileComponentNode;
import org.talend.studio.lineage.model.IcebergOuputComponentNode;
import org.talend.studio.lineage.model.JoinComponentNode;
import org.talend.studio.lineage.model.XMLMapComponentNode;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.runtimelog.RuntimeLog;

public class ComponentNodeFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(Producer.class);

    /**
     * Key in the custom info map whose value is turned into the connector kind flags.
     */
    public static final String CONNECTOR_TYPE = "connector_type";

    /**
     * The checks run in a fixed order and the first hit wins, so a connector that carries both the
     * DBROW and BULK plus OUTPUT kinds becomes a DBRowComponentNode; moving a check changes which
     * subclass such mixed kinds get.
     */
    public ComponentNode newComponentNode(Map<String,String> customInfo, List<RuntimeLog> logs) {
         int connectorKind = ComponentNode.getConnectorKind(getConnectorType(customInfo)); //useful to know if get, put, input or output
         Config matchedConfig = getMatchedConfig(customInfo, connectorKind, logs);

        // eltOutput
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.ELT) && ComponentNode.isConnectorKind(connectorKind, ConnectorKind.OUTPUT)) {
            return new ELTOutputComponentNode(customInfo, connectorKind, matchedConfig, logs);
        }

        // iceberg output
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.ICEBERG) && ComponentNode.isConnectorKind(connectorKind, ConnectorKind.OUTPUT)) {
            return new IcebergOuputComponentNode(customInfo, connectorKind, matchedConfig, logs);
        }

        // dbrow
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.DBROW)) {
            return new DBRowComponentNode(customInfo, connectorKind, matchedConfig, logs);
        }

        // bulkexec
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.BULKEXEC)) {
            return new DBBulkExecComponentNode(customInfo, connectorKind, matchedConfig, logs);
        }

        /*
         * output bulk, excluding bulk exec
         */
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.BULK) && ComponentNode.isConnectorKind(connectorKind, ConnectorKind.OUTPUT)
                && !ComponentNode.isConnectorKind(connectorKind, ConnectorKind.BULKEXEC)) {
            return new DBOutputBulkComponentNode(customInfo, connectorKind, matchedConfig, logs);
        }

        // Only reached by kinds not handled above; a matched config with a DB or FILE resource
        // type decides the subclass here, and any other type falls through.
        if (matchedConfig != null) {
            switch (matchedConfig.getQRIResourceType()) {
                case DB:
                    return new DBComponentNode(customInfo, connectorKind, matchedConfig, logs);
                case FILE:
                    return new FileComponentNode(customInfo, connectorKind, matchedConfig, logs);
                default:
                    break;
            }
        }

        // extract from runtime logs for those who don't have config
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.EXTRACT)) {
            return new ExtractComponentNode(customInfo, connectorKind, null, logs);// no config
        }

        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.JOIN)) {
            return new JoinComponentNode(customInfo, connectorKind, null, logs);// no config
        }
        
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.XMLMAPOUT)) {
            return new XMLMapComponentNode(customInfo, connectorKind, null, logs);// no config
        }

        // Reaching here with a non-null config means its resource type was neither DB nor FILE, so
        // an input, output, get or put component with a config is logged as unsupported.
        ComponentNode n = new ComponentNode(customInfo, connectorKind, matchedConfig, logs);

        if (customInfo != null && matchedConfig != null && (n.isInput() || n.isOutput() || n.isGet() || n.isPut())) {
            LOGGER.warn("{} {} - No dataset generated. Reason: Not a supported component", n.getJobName(), n.getConnectorId());
        }
        return n; // no data set
    }

    /**
     * Reads connector_type through ComponentNode.getParamValue; the same value drives both the
     * kind and the config lookup.
     */
    public String getConnectorType(Map<String, String> customInfo) {
        return ComponentNode.getParamValue(customInfo, CONNECTOR_TYPE);
    }

    /**
     * ELTMAP and DBROW components are matched against a connection component type instead of their
     * own type; other kinds compare their connector type directly.
     */
    private boolean matchConfig(Map<String, String> customInfo, Config config, String connectorType, int connectorKind, List<RuntimeLog> logs) {
        // P_CONNECTION referenceComponent for ELTMap
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.ELTMAP)) {
            // The connection id is taken from the referenced-component entry first, with
            // P_CONNECTION as the fallback.
            String refCon = customInfo.get("P_connection.referencedComponent.componentInstanceId");
            if(StringUtils.isEmpty(refCon)) {
                refCon = customInfo.get("P_CONNECTION");
            }
            if (StringUtils.isEmpty(refCon)) {
                // With no referenced connection, group 1 of the pattern names the database, so a
                // group value X is matched as tXConnection; without a match the JDBC connection
                // type is used.
                Matcher m = ScriptHelper.ELT_CONNECTOR_TYPE.matcher(connectorType);
                if (m.find()) {
                    String dbType = m.group(1);
                    return config.conditionMatch(customInfo, "t" + dbType + "Connection");
                }
                return config.conditionMatch(customInfo, "tJDBCConnection");
            } else {
                //find in runtime log
                for(RuntimeLog l : logs) {
                    if(StringUtils.equals(l.getConnectorId(), refCon)) {
                        return config.conditionMatch(customInfo, l.getConnectorType());
                    }
                }
            }
        }
        
        // DBROW uses the same tXConnection derivation from its connector type as ELTMAP, with the
        // same JDBC fallback.
        if (ComponentNode.isConnectorKind(connectorKind, ConnectorKind.DBROW)) {
            Matcher m = ScriptHelper.DBROW_CONNECTOR_TYPE.matcher(connectorType);
            if (m.find()) {
                String dbType = m.group(1);
                return config.conditionMatch(customInfo, "t" + dbType + "Connection");
            }
            return config.conditionMatch(customInfo, "tJDBCConnection");
        }
        return config.conditionMatch(customInfo, connectorType);
    }

    /*
     * Finds the first config matching the component and returns a clone of it with resolved param values.
     * Each param map entry holds a "paramName" and/or a "script":
     * if paramName is set, the value is read from the component log,
     * if script is set, the value is the result of ScriptHelper.execScriptInJava and takes precedence.
     * Entries with neither are skipped; blank results keep the configured value.
     */
    private Config getMatchedConfig(Map<String,String> customInfo, int connectorKind, List<RuntimeLog> logs) {
        // Connectors on the explicit unsupported list get no config, which leaves only the
        // kind-based nodes open to them.
        if (ConfigUtil.getInstance().isNotSupported(getConnectorType(customInfo))) {
            LOGGER.debug("Explicitly not supported component: {}", customInfo);
            return null;
        }
        // The kind counts as valid if any ConnectorKind value tests true on it; a kind with none
        // set gets no config.
        boolean validKind = false;
        for(ConnectorKind ck : ConnectorKind.values()) {
            if(ComponentNode.isConnectorKind(connectorKind, ck)) {
                validKind = true;
            }
        }
        if (!validKind) {
            LOGGER.debug("initMatchedConfig, not in supported list: {} for component: {}", Arrays.toString(ConnectorKind.values()), customInfo);
            return null;
        }
        // Configs are tried in list order and the first match is used, so order in the loaded
        // configuration sets priority.
        for (Config config : ConfigUtil.getInstance().getConfig().getConfigs()) {
            if (matchConfig(customInfo, config, getConnectorType(customInfo), connectorKind, logs)) {
                // The clone is changed rather than the shared config, so values resolved for one
                // component never leak into the next.
                Config matchedConfig = (Config) config.clone();
                LOGGER.debug("initMatchedConfig, for component: {}", customInfo);
                for (Map.Entry<String, Map<String, String>> entry : matchedConfig.getParamMap().entrySet()) {
                    String paramName = entry.getValue().get("paramName");
                    String script = entry.getValue().get("script");
                    if (StringUtils.isBlank(paramName) && StringUtils.isBlank(script)) {
                        LOGGER.info("initMatchedConfig, invalid param map in config, key: {}, val: {}", entry.getKey(), entry.getValue().toString());
                        continue;
                    }

                    String val = null;
                    if (!StringUtils.isBlank(paramName)) {
                        val = ScriptHelper.getParamValue(logs, customInfo, paramName);
                    }
                    // A script result overwrites the paramName value. For example, if paramName
                    // yields orders and the script returns an empty string, val is blank and the
                    // configured value stays. If the script throws instead, val keeps orders.
                    if (!StringUtils.isBlank(script)) {
                        try {
                            val = ScriptHelper.execScriptInJava(script, customInfo, logs);
                        } catch (Exception e) {
                            LOGGER.info("initMatchedConfig, script error, param map in config, key: " + entry.getKey() + ", val: " + entry.getValue().toString(), e);
                        }
                    }
                    // Only non-blank results replace the configured value, so a missing log
                    // parameter leaves the default in place.
                    if (!StringUtils.isBlank(val)) {
                        matchedConfig.setParamValue(entry.getKey(), val); // reset real values here
                    }
                }
                return matchedConfig;
            }
        }
        // Reached when no config matches; the caller then relies on the connector kind alone.
        LOGGER.debug("getMatchedConfig, can not find matched config for component: {}", customInfo);
        return null;
    }

}
