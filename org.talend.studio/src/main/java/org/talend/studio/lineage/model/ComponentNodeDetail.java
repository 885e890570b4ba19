/*
 * Wraps a component's flat map of string parameters (customInfo) and, at construction, attaches a
 * copy of the last global Config whose condition accepts the component, filling that copy's
 * parameter values from the map or from scripts. The QRI resource type, subtype, container, path
 * and the node labels are then derived by formatting the matched config's format strings with
 * those filled values, and they return null when no config matched. Classification methods test
 * the connector type against entries of SCHEMA_COMPONENTS_NAME_SUFFIX. Static helpers merge
 * formats across two configs and look up a property across a list of configs.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.ConfigUtil;
import org.talend.studio.config.Config;
import org.talend.studio.config.FormatAndParamNames;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.qri.QRIResourceType;

public class ComponentNodeDetail {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentNodeDetail.class);

    /**
     * Held by reference, not copied; updateParam writes into this same map, and every accessor and
     * scripted parameter reads from it.
     */
    private Map<String, String> customInfo;

    /**
     * Stays null when the component is unsupported, unclassified or unmatched, which makes most
     * derived getters return null and isDelegatable return true.
     */
    private Config matchedConfig = null;

    public static final String[] SCHEMA_COMPONENTS_NAME_SUFFIX = ScriptHelper.SCHEMA_COMPONENTS_NAME_SUFFIX;

    public static final String CONNECTOR_TYPE = "connector_type";

    public static final String CONNECTOR_ID = "connector_id";

    public static final String SUBJOB_NAME = "_subJobName";

    public static final String PROJECT_NAME = "_projectName";

    public static final String PROJECT_BRANCH = "_branch";

    public static final String JOB_NAME = "job_name";

    public static final String JOB_ID = "job_id";

    public static final String CONNECTION_NAME = "connection_name";

    public static final String CONNECTION = "P_CONNECTION";

    public static final String MAPPER_DATA = "P_mapperData";

    public static final String VIRTUAL_COMP_ORIGIN = "P_ORIGIN";

    public static final String VIRTUAL_COMP_DESTINATION = "P_DESTINATION";

    public static final String REFERENCED_COMPONENT = "P_connection.referencedComponent.componentInstanceId";

    public static final String DATABASE_DB = "db";

    public static final String DATABASE_SCHEMA = "schema";

    public static final String DATABASE_TABLE = "table";

    /**
     * Checked in this order, so getFilePath prefers "fileName" over "file".
     */
    public static final String[] FILE_PATH_PARAMS = { "fileName", "file" };

    public ComponentNodeDetail(Map<String, String> customInfo) {
        this.customInfo = customInfo;
        initMatchedConfig();
    }

    private void initMatchedConfig() {
        // An explicitly unsupported connector type leaves matchedConfig null, even if some config
        // condition would have matched.
        if (ConfigUtil.getInstance().isNotSupported(getConnectorType())) {
            LOGGER.debug("Explicitly not supported component: {}", customInfo);
            return;
        }
        // Only components that fall into at least one of the six kinds below are matched against
        // configs.
        if (!isGet() && !isInput() && !isOutput() && !isConnection() && !isBulkExec() && !isPut()) {
            LOGGER.debug("initMatchedConfig, not in supported list: {} for component: {}",
                    Arrays.toString(SCHEMA_COMPONENTS_NAME_SUFFIX), customInfo);
            return;
        }
        // The loop has no break, so when several configs match, each is cloned and filled in turn
        // and the last one replaces the earlier ones.
        for (Config config : ConfigUtil.getInstance().getConfig().getConfigs()) {
            if (config.conditionMatch(this)) {
                // The fills below go to the clone object rather than to the entry held in the
                // global config list.
                matchedConfig = (Config) config.clone();
                LOGGER.debug("initMatchedConfig, for component: {}", customInfo);
                // fill param values from the component's params or from the script result
                for (Map.Entry<String, Map<String, String>> entry : matchedConfig.getParamMap().entrySet()) {
                    String paramName = entry.getValue().get("paramName");
                    String script = entry.getValue().get("script");
                    if (StringUtils.isBlank(paramName) && StringUtils.isBlank(script)) {
                        LOGGER.info("initMatchedConfig, invalid param map in config, key: {}, val: {}", entry.getKey(),
                                entry.getValue().toString());
                        continue;
                    }
                    String val = null;
                    // When both are given, the script result below replaces this value; if the
                    // script throws, the value read by paramName is kept.
                    if (!StringUtils.isBlank(paramName)) {
                        val = getParamValue(paramName);
                    }
                    if (!StringUtils.isBlank(script)) {
                        try {
                            val = ScriptHelper.execScriptInJava(script, customInfo);
                        } catch (Exception e) {
                            LOGGER.info("initMatchedConfig, script error, param map in config, key: " + entry.getKey() + ", val: "
                                    + entry.getValue().toString(), e);
                        }
                    }
                    // A blank result leaves whatever value the config already held for this key.
                    if (!StringUtils.isBlank(val)) {
                        matchedConfig.setParamValue(entry.getKey(), val);
                    }
                }
                // Local file paths are normalised so that, for example, "C:\data\in.csv" becomes
                // "C:/data/in.csv", which lets containsParamValue compare normalised values.
                if (getQRIResourceType() == QRIResourceType.FILE
                        && StringUtils.equals(getQRIResourceSubType(), "local")) {
                    for (String fileNameParam : FILE_PATH_PARAMS) {
                        if (matchedConfig.getParamValues().containsKey(fileNameParam)) {
                            String val = matchedConfig.getParamValue(fileNameParam);
                            val = FilenameUtils.separatorsToUnix(val);
                            matchedConfig.setParamValue(fileNameParam, val);
                        }
                    }
                }
            }
        }
        if (matchedConfig == null) {
            LOGGER.info("initMatchedConfig, can not find matched config for component: {}", customInfo);
        }
    }

    public Map<String, String> getCustomInfo() {
        return customInfo;
    }

    public boolean isGet() {
        return StringUtils.endsWith(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[0]);
    }

    public boolean isPut() {
        // A type that also qualifies as input or output is never reported as a put.
        if (isOutput() || isInput()) {
            return false;
        }
        return StringUtils.endsWith(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[5]);
    }

    public boolean isInput() {
        // Report components count as inputs, so isPut also returns false for them.
        return StringUtils.contains(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[1]) || isReport();
    }

    public boolean isReport() {
        return StringUtils.endsWith(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[6]);
    }

    public boolean isOutput() {
        return StringUtils.contains(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[2]);
    }

    public boolean isConnection() {
        return StringUtils.contains(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[3]);
    }

    public boolean isBulkExec() {
        return StringUtils.contains(getConnectorType(), SCHEMA_COMPONENTS_NAME_SUFFIX[4]);
    }

    public QRIResourceType getQRIResourceType() {
        if (matchedConfig == null) {
            return null;
        }
        return matchedConfig.getQRIResourceType();
    }

    public String getQRIResourceSubType() {
        if (matchedConfig == null) {
            return null;
        }
        if (matchedConfig.getQRIResourceSubType() == null) {
            // When the config defines no subtype format, the subtype is derived from customInfo
            // instead.
            return guessSubTypeFromConnecorType();
        }
        return getFormattedString(matchedConfig.getQRIResourceSubType(), false);
    }

    public String getQRIResourceContainer() {
        if (matchedConfig == null) {
            return null;
        }
        return getFormattedString(matchedConfig.getQRIResourceContainer(), false);
    }

    public String getQRIResourcePath() {
        if (matchedConfig == null) {
            return null;
        }
        return getFormattedString(matchedConfig.getQRIResourcePath(), false);
    }

    public String getDataAssetNodeSubType() {
        if (matchedConfig == null) {
            return null;
        }
        return matchedConfig.getAssetNodeSubType();
    }

    public String getAssetNodeLabel() {
        if (matchedConfig == null) {
            return null;
        }
        // Labels pass removePath true, so for FILE resources only the file name is shown, e.g.
        // "a.csv" rather than "/in/a.csv".
        return getFormattedString(matchedConfig.getAssetNodeLabel(), true);
    }

    public String getResourceNodeLabel() {
        if (matchedConfig == null) {
            return null;
        }
        return getFormattedString(matchedConfig.getResourceNodeLabel(), true);
    }

    public Config getMatchedConfig() {
        return matchedConfig;
    }

    public String getTableNodeLabel() {
        // Default table node label is same as resource node label
        return getResourceNodeLabel();
    }

    public String getSubjobName() {
        return getParamValue(SUBJOB_NAME);
    }

    public String getConnectorId() {
        return getParamValue(CONNECTOR_ID);
    }

    public String getConnectorType() {
        return getParamValue(CONNECTOR_TYPE);
    }

    public String getProjectName() {
        return getParamValue(PROJECT_NAME);
    }

    public String getBranch() {
        return getParamValue(PROJECT_BRANCH);
    }

    public String getJobName() {
        return getParamValue(JOB_NAME);
    }

    public String getJobId() {
        return getParamValue(JOB_ID);
    }

    /**
     * Returns the value for the first key in FILE_PATH_PARAMS that is present in the matched
     * config, even if that value is null.
     */
    public String getFilePath() {
        if (matchedConfig == null) {
            return null;
        }
        for (String filePathParam : FILE_PATH_PARAMS) {
            if (matchedConfig.getParamValues().containsKey(filePathParam)) {
                return matchedConfig.getParamValue(filePathParam);
            }
        }
        return null;
    }

    public static String getParamValue(Map<String, String> customInfo, String param) {
        return customInfo.get(param);
    }

    public String getParamValue(String param) {
        return getParamValue(customInfo, param);
    }

    public static boolean containsParam(Map<String, String> customInfo, String param) {
        return customInfo.containsKey(param);
    }

    public boolean containsParam(String param) {
        return containsParam(customInfo, param);
    }

    /**
     * Only the stored values are normalised; paramValue is compared as given, so with
     * isLocalFilePath it matches only when it already uses '/' separators.
     */
    public boolean containsParamValue(String paramValue, boolean isLocalFilePath) {
        for (String v : customInfo.values()) {
            if (isLocalFilePath) {
                v = FilenameUtils.separatorsToUnix(v);
            }
            if (StringUtils.equals(v, paramValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes only customInfo; matchedConfig and its filled values are not recomputed.
     */
    public void updateParam(String param, String value) {
        customInfo.put(param, value);
    }

    private String guessSubTypeFromConnecorType() {
        return ScriptHelper.guessQRIResourceSubType(customInfo);
    }

    public static String getFormattedString(FormatAndParamNames fp, boolean removePath, QRIResourceType qriResourceType,
            Config config) {
        return getCombinedValue(fp, config, null, null, removePath, qriResourceType);
    }

    public String getFormattedString(FormatAndParamNames fp, boolean removePath) {
        // Uses this component's resource type and matched config; with no matched config, the
        // resource type is null and the result is null.
        return getFormattedString(fp, removePath, getQRIResourceType(), this.matchedConfig);
    }

    public boolean useExistingConnection() {
        // parseBoolean accepts "true" in any case; a non-blank connection id or referenced
        // component also counts as using an existing connection.
        return Boolean.parseBoolean(getParamValue("P_USE_EXISTING_CONNECTION"))
                || !StringUtils.isBlank(getExistingConnectionId());
    }

    public String getExistingConnectionId() {
        // P_CONNECTION takes precedence, and the referenced component id is used only when it is
        // blank.
        String existedConnectionId = getParamValue(CONNECTION);
        if (StringUtils.isBlank(existedConnectionId)) {
            existedConnectionId = getParamValue(REFERENCED_COMPONENT);
        }
        return existedConnectionId;
    }

    public String getDstConnectorId() {
        return getParamValue(VIRTUAL_COMP_DESTINATION);
    }

    public String getOrgConnectorId() {
        return getParamValue(VIRTUAL_COMP_ORIGIN);
    }

    public String getConnectionName() {
        return getParamValue(CONNECTION_NAME);
    }

    public String getReferencedComponent() {
        return getParamValue(REFERENCED_COMPONENT);
    }

    public MapperData getMapperData() {
        // Absent, empty or unparseable JSON all yield null; parse failures are logged with the raw
        // string.
        if (!containsParam(MAPPER_DATA)) {
            return null;
        }
        String mapperDataStr = getParamValue(MAPPER_DATA);
        if (StringUtils.isEmpty(mapperDataStr)) {
            return null;
        }
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(mapperDataStr, MapperData.class);
        } catch (JsonMappingException e) {
            LOGGER.error("Can not read mapper data: " + mapperDataStr, e);
        } catch (JsonProcessingException e) {
            LOGGER.error("Can not read mapper data: " + mapperDataStr, e);
        }
        return null;
    }

    public boolean isDelegatable() {
        Config config = getMatchedConfig();
        if (config == null) {
            // Components without a matched config are treated as delegatable.
            return true;
        }
        return config.isDelegatable();
    }

    public String getRootJobName() {
        // Yields the job name only when root_pid equals pid; if both are absent,
        // StringUtils.equals(null, null) is true and the job name is still returned.
        return StringUtils.equals(getParamValue("root_pid"), getParamValue("pid")) ? getJobName() : null;
    }

    /**
     * Values come first from fp2 over config2, and fp1 over config1 is consulted only when those
     * are fewer than the '%' count of fp1's format. fp1 must list at least that many param refs.
     * For example, format "%s.%s" with refs ["db","table"] holding "sales" and "orders" gives
     * "sales.orders".
     */
    public static String getCombinedValue(FormatAndParamNames fp1, Config config1, FormatAndParamNames fp2, Config config2,
            boolean removePath, QRIResourceType qriResourceType) {
        if (fp1 == null || config1 == null || qriResourceType == null) {
            return null;
        }
        if (StringUtils.isEmpty(fp1.getFormat())) {
            return null;
        }
        List<String> paramValues = new ArrayList<String>();
        if (fp2 != null && config2 != null && fp2.getParamRefs() != null) {
            for (String paramName : fp2.getParamRefs()) {
                String val = config2.getParamValue(paramName);
                // With FILE and removePath, each value is cut to its file name, e.g. "/in/a.csv"
                // becomes "a.csv".
                if (qriResourceType == QRIResourceType.FILE && removePath) {
                    val = FilenameUtils.getName(val);
                }
                if (val != null) {
                    paramValues.add(val);
                }
            }
        }
        // The count of '%' characters sets how many values the format needs.
        int cnt = StringUtils.countMatches(fp1.getFormat(), "%");
        if (paramValues.size() < cnt) {
            for (int i = 0; i < cnt; i++) {
                String val = config1.getParamValue(fp1.getParamRefs()[i]);
                if (qriResourceType == QRIResourceType.FILE && removePath) {
                    val = FilenameUtils.getName(val);
                }
                if (val != null) {
                    // A config1 value at index i replaces the fp2 value at that position. Null
                    // values are skipped, so the values that follow move down one index.
                    if (i < paramValues.size()) {
                        paramValues.set(i, val);
                    } else {
                        paramValues.add(val);
                    }
                }
            }
        }
        // Any mismatch, for example a missing value or fp2 supplying more values than the format
        // needs, yields null instead of a partly filled string.
        if (paramValues.size() != cnt) {
            LOGGER.warn("size of value: {}, param size needed: {} for config: {}, paramValues: {}", paramValues.size(), cnt,
                    getJson(config1), config1.getParamValues());
            return null;
        }
        return String.format(fp1.getFormat(), paramValues.toArray());
    }

    /**
     * Only feeds the warning log in getCombinedValue; a serialisation failure returns an empty
     * string.
     */
    private static String getJson(Object o) {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            LOGGER.error("getJson", e);
        }
        return "";
    }

    public boolean isDB() {
        return getQRIResourceType() == QRIResourceType.DB;
    }

    /**
     * Returns the first non-blank value in list order; configs that have the key with a blank
     * value are skipped, and a null list gives null.
     */
    public static String getPropertyValue(String property, List<Config> configs) {
        if (configs == null) {
            return null;
        }
        for (Config c : configs) {
            if (c.getParamValues().containsKey(property)) {
                String v = c.getParamValue(property);
                if (!StringUtils.isBlank(v)) {
                    return v;
                }
            }
        }
        return null;
    }
}
