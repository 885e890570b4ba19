/*
 * Models one job component as a node in a lineage graph, answering questions from its customInfo
 * parameter map and from a matched configuration entry. getConnectorKind turns a connector type
 * string into a bitmask that the is* methods test, and a chain of delegate nodes supplies values
 * the node's own config lacks. Callers fill in input and output links and the tables on each side,
 * after which updateFieldMapping decides whether the node becomes a dataset and builds the
 * input-to-output column mapping. QRI builders and labels built from the config formats then feed
 * newAssetNodes and newResourceNodes, which create LineageNode objects. Equality, hashing and link
 * deduplication all rest on the id field.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.ConfigUtil;
import org.talend.studio.IProducer;
import org.talend.studio.config.Config;
import org.talend.studio.config.FormatAndParamNames;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.qri.QRIResourceType;
import org.talend.studio.runtimelog.FieldMapper;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

/**
 * Most getters read raw strings from customInfo, while derived values such as labels and QRI parts
 * walk the delegate chain, each with its own precedence between this node and its delegate.
 */
public class ComponentNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentNode.class);

    /**
     * Sole key for equals and hashCode, so it must be set before the node is put in a hashed
     * collection or compared.
     */
    private String id;
    /**
     * Carried over unchanged by copy.
     */
    private int logIndex = 0;

    /**
     * Maps each input column to the output columns it feeds; updateFieldMapping sets it, and
     * updateFieldMappingForSplitRow may replace it outright.
     */
    protected Map<TableColumn, Set<TableColumn>> fieldMapping;

    protected Set<Table> inputTables = new HashSet<>();
    protected Set<Table> outputTables = new HashSet<>();
    protected List<ComponentNode> inputNodes = new ArrayList<>();
    protected List<ComponentNode> outputNodes = new ArrayList<>();
    protected FieldMapper fieldMapper;
    /**
     * Fallback node consulted when this node's config or parameters lack a value; the chain is
     * followed recursively, so a cycle here would recurse without end.
     */
    protected ComponentNode delegateNode;

    protected boolean isValid; // marked as data producer by config file
    protected boolean isDataSet; // generate its output dataset

    /**
     * Matches types that start with "tELT" and end with "Map", e.g. "tELTxMap"; matches() requires
     * the whole string to fit.
     */
    private static final String ELTMAP_REGEX_STR = "^tELT.*Map";
    public static final Pattern ELTMAP_REGEX = Pattern.compile(ELTMAP_REGEX_STR);

    // matched config from configuration file.
    protected Config matchedConfig = null;

    /**
     * Keys looked up in customInfo; CONNECTION and REFERENCED_COMPONENT hold the same strings that
     * getExistingConnectionId reads literally.
     */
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

    public static final String ELT_MAP = "P_ELTMAP";

    public static final String HASHINPUT_PARAM_LIST = "P_LIST";

    public static final String HASHINPUT_PARAM_LINK_WITH = "P_LINK_WITH";

    public static final String REFERENCED_COMPONENT = "P_connection.referencedComponent.componentInstanceId";

    /**
     * Raw parameter map of the component; every getParamValue lookup reads it directly, so it must
     * not be null.
     */
    private Map<String, String> customInfo;

    private SchemaNameConvertor schemaNameConvertor;

    /**
     * Bitmask of ConnectorKind values from getConnectorKind; addInputNode can later OR in the
     * OUTPUT bit.
     */
    private int connectorKind = 0;

    /**
     * Runtime log entries, read by updateFieldMappingForSplitRow to find known connection names.
     */
    protected List<RuntimeLog> logs;

    /**
     * Connector types that still get a field mapping built in updateFieldMapping even when they
     * become datasets.
     */
    private static final String[] NAME_MAPPING_COMPS = new String[] { "S3Get", "QVDOutput", "S3Put" };

    public ComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
        this.customInfo = customInfo;
        this.connectorKind = connectorKind;
        this.matchedConfig = matchedConfig;
        this.logs = logs;
    }

    /**
     * Tests the type string against each ConnectorKind in enum order and ORs together the bits of
     * all kinds that match, so one type can carry several kinds. The match rule differs by kind:
     * substring, suffix or the ELT map regex. REPORT and CDC suffixes set the INPUT bit, and an
     * SCD suffix sets OUTPUT, rather than their own bits. A null type contains and ends with
     * nothing under StringUtils.
     */
    public static int getConnectorKind(String connectorType) {
        int connectorKind = 0;
        for (ConnectorKind ck : ConnectorKind.values()) {
            switch (ck) {
            case INPUT:
            case OUTPUT:
            case BULKEXEC:
            case ELT:
            case EXTRACT:
            case JOIN:
            case BULK:
                if (StringUtils.contains(connectorType, ck.getName())) {
                    connectorKind |= ck.getValue();
                }
                // Runs once for each kind in this case group, but OR-ing the same INPUT bit again
                // changes nothing.
                if (StringUtils.equals(connectorType, "tExtractEDIField")) {// special
                    connectorKind |= ConnectorKind.INPUT.getValue();
                }
                break;
            case ELTMAP:
                // Pattern.matcher throws on a null type, unlike the StringUtils checks above.
                if (ELTMAP_REGEX.matcher(connectorType).matches()) {
                    connectorKind |= ck.getValue();
                }
                break;
            case REPORT:
            case CDC:
                if (StringUtils.endsWith(connectorType, ck.getName())) {
                    connectorKind |= ConnectorKind.INPUT.getValue();
                }
                break;
            case SCD:
                if (StringUtils.endsWith(connectorType, ck.getName())) {
                    connectorKind |= ConnectorKind.OUTPUT.getValue();
                }
                break;
            case GET:
            case CONNECTION:
                if (StringUtils.endsWith(connectorType, ck.getName())) {
                    connectorKind |= ck.getValue();
                }
                break;
            case PUT:
                // Only sees INPUT or OUTPUT bits set by kinds iterated before PUT, so a type
                // already classed as input or output is never also marked PUT; this depends on
                // enum order.
                if ((connectorKind & ConnectorKind.INPUT.getValue()) == 0
                        && (connectorKind & ConnectorKind.OUTPUT.getValue()) == 0) {
                    if (StringUtils.endsWith(connectorType, ck.getName())) {
                        connectorKind |= ck.getValue();
                    }
                }
                break;
            case XMLMAPOUT:
                if (StringUtils.endsWith(connectorType, ck.getName())) {
                    connectorKind |= ck.getValue();
                }
                break;
            case DBROW:
                // Types ending with the DBROW name are marked only if they are not in the
                // exclusion list, which is compared by exact equality.
                if (StringUtils.endsWith(connectorType, ck.getName())) {
                    boolean excluded = false;
                    for (String exclude : ScriptHelper.DBROW_COMPONENTS_EXCLUDES) {
                        if (StringUtils.equals(connectorType, exclude)) {
                            excluded = true;
                            break;
                        }
                    }
                    if (!excluded) {
                        connectorKind |= ck.getValue();
                    }
                }
                break;
            default:
                break;
            }
        }
        return connectorKind;
    }

    /**
     * True when any bit of the kind's value is set in the mask.
     */
    public static boolean isConnectorKind(int connectorKind, ConnectorKind kind) {
        return (connectorKind & kind.getValue()) != 0;
    }

    public boolean isConnectorKind(ConnectorKind kind) {
        return isConnectorKind(this.connectorKind, kind);
    }

    public Map<String, String> getCustomInfo() {
        return customInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLogIndex() {
        return logIndex;
    }

    public void setLogIndex(int logIndex) {
        this.logIndex = logIndex;
    }

    public String getConnectorId() {
        return getParamValue(CONNECTOR_ID);
    }

    public String getConnectorType() {
        return getParamValue(CONNECTOR_TYPE);
    }

    public boolean isGet() {
        return isConnectorKind(ConnectorKind.GET);
    }

    public boolean isPut() {
        return isConnectorKind(ConnectorKind.PUT);
    }

    public boolean isInput() {
        return isConnectorKind(ConnectorKind.INPUT);
    }

    public boolean isOutput() {
        return isConnectorKind(ConnectorKind.OUTPUT);
    }

    public boolean isBulkExec() {
        return isConnectorKind(ConnectorKind.BULKEXEC);
    }

    public boolean isReport() {
        return isConnectorKind(ConnectorKind.REPORT);
    }

    public boolean isELT() {
        return isConnectorKind(ConnectorKind.ELT);
    }

    public boolean isELTMap() {
        return isConnectorKind(ConnectorKind.ELTMAP);
    }

    public boolean isDBRow() {
        return isConnectorKind(ConnectorKind.DBROW);
    }

    /**
     * Output bulk means both BULK and OUTPUT bits are set but not BULKEXEC.
     */
    public boolean isOutputBulk() {
        return !isBulkExec() && isConnectorKind(ConnectorKind.BULK) && isConnectorKind(ConnectorKind.OUTPUT);
    }

    /**
     * Returns the connector id without its last "_" segment, for output bulk nodes only. Example:
     * "tA_b_3" has two underscores and yields "tA_b", while "tA_3" has one and yields null. A null
     * id counts zero matches and also yields null.
     */
    public String getOutputBulkConnectorIdPrefix() {
        if (!isOutputBulk()) {
            return null;
        }
        String connectorId = getConnectorId();
        if (StringUtils.countMatches(connectorId, "_") < 2) {
            return null;
        }
        int lastUnderscoreIndex = connectorId.lastIndexOf("_");
        if (lastUnderscoreIndex > 0) {
            return connectorId.substring(0, lastUnderscoreIndex);
        } else {
            return null;
        }
    }

    /**
     * A node is supported when the configuration does not exclude its type, when types containing
     * the checked marker have a non-empty spaceId parameter, and when a resource type can be
     * resolved through the config or delegate.
     */
    public boolean isSupported() {
        if (ConfigUtil.getInstance().isNotSupported(getConnectorType())) {
            return false;
        }
        if (StringUtils.contains(getConnectorType(), "QlikOutput")) {
            if (StringUtils.isEmpty(getParamValue("P_configuration.spaceId"))) {
                return false;
            }
        }
        return getQRIResourceType() != null;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isDataSet() {
        return isDataSet;
    }

    public void setDataSet(boolean isDataSet) {
        this.isDataSet = isDataSet;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public ComponentNode getDelegateNode() {
        return delegateNode;
    }

    public void setDelegateNode(ComponentNode delegateNode) {
        this.delegateNode = delegateNode;
    }

    /**
     * The delegate's type takes precedence over this node's own config whenever a delegate is set.
     */
    public QRIResourceType getQRIResourceType() {
        if (this.delegateNode != null) {
            return this.delegateNode.getQRIResourceType();
        }
        if (this.matchedConfig == null) {
            return null;
        }
        return this.matchedConfig.getQRIResourceType();
    }

    /**
     * Precedence matches getQRIResourceType, with the delegate first; failing that, a formatted
     * config sub type is used, and failing both, a sub type guessed from customInfo.
     */
    protected String getQRIResourceSubType() {
        if (this.delegateNode != null) {
            return this.delegateNode.getQRIResourceSubType();
        }
        if (this.matchedConfig != null && getMatchedConfig().getQRIResourceSubType() != null) {
            return getCombinedValue(getMatchedConfig().getQRIResourceSubType(), false);
        }
        return guessSubTypeFromConnecorType();
    }

    protected String guessSubTypeFromConnecorType() {
        return ScriptHelper.guessQRIResourceSubType(customInfo);
    }

    /**
     * Unlike the resource type, this node's own config wins here, and the delegate is used only
     * when no config matched.
     */
    protected String getQRIResourceContainer() {
        if (getMatchedConfig() == null && this.delegateNode != null) {
            return this.delegateNode.getQRIResourceContainer();
        }
        if (getMatchedConfig() == null) {
            return null;
        }
        return getCombinedValue(getMatchedConfig().getQRIResourceContainer(), false);
    }

    protected String getQRIResourcePath() {
        if (getMatchedConfig() == null) {
            if (this.delegateNode != null) {
                return this.delegateNode.getQRIResourcePath();
            }
            LOGGER.info("getQRIResourcePath, no config found for customInfo: {}", customInfo);
            return null;
        }
        return getCombinedValue(getMatchedConfig().getQRIResourcePath(), false);
    }

    /**
     * Builds the asset-level QRI from type, sub type and container, leaving out any part that
     * resolves to null; newResourceNodeQRI extends it with the resource path.
     */
    protected QRIBuilder newDataAssetNodeQRI() {
        QRIBuilder builder = new QRIBuilder();
        QRIResourceType type = getQRIResourceType();
        if (type != null) {
            builder.withResourceType(type);
        }

        String subType = getQRIResourceSubType();
        if (subType != null) {
            builder.withResourceSubType(subType);
        }

        String container = getQRIResourceContainer();
        if (container != null) {
            builder.withResourceContainer(container);
        }
        return builder;
    }

    /**
     * Compares resource types first, then the full resource QRIs, so both nodes build their
     * builders on every call.
     */
    public boolean matchResourceNodeQRI(ComponentNode cn) {
        if (getQRIResourceType() != cn.getQRIResourceType()) {
            return false;
        }
        return newResourceNodeQRI().equals(cn.newResourceNodeQRI());
    }

    public boolean matchResourceNodeQRI(QRIBuilder qri) {
        return newResourceNodeQRI().equals(qri);
    }

    /**
     * Compares by the builder's string form, so matching depends on QRIBuilder.toString.
     */
    public boolean matchResourceNodeQRI(String qri) {
        return newResourceNodeQRI().toString().equals(qri);
    }

    public QRIBuilder newResourceNodeQRI() {
        QRIBuilder builder = newDataAssetNodeQRI();
        String resourcePath = getQRIResourcePath();
        if (resourcePath != null) {
            builder.withResourcePart(resourcePath);
        }
        return builder;
    }

    public QRIBuilder newTableNodeQRI() {
        return newResourceNodeQRI();
    }

    /**
     * A blank or missing sub type on this node falls through to the delegate chain.
     */
    protected String getDataAssetNodeSubType() {
        String subType = getMatchedConfig() == null ? null : getMatchedConfig().getAssetNodeSubType();
        if (StringUtils.isBlank(subType) && this.delegateNode != null) {
            return this.delegateNode.getDataAssetNodeSubType();
        }
        return subType;
    }

    /**
     * For DB resources, a non-blank delegate label becomes a dotted prefix, e.g. delegate "db1"
     * and own "t1" give "db1.t1". For other types, the delegate label replaces this node's label.
     * getAssetNodeLabel is called twice on the delegate, so the chain is walked twice.
     */
    protected String getAssetNodeLabel() {
        String ret = getMatchedConfig() == null ? null : getCombinedValue(getMatchedConfig().getAssetNodeLabel(), true);
        if (this.delegateNode != null) {
            if (getQRIResourceType() == QRIResourceType.DB) {
                if (!StringUtils.isBlank(this.delegateNode.getAssetNodeLabel())) {
                    ret = this.delegateNode.getAssetNodeLabel() + "." + ret;
                }
            } else {
                ret = this.delegateNode.getAssetNodeLabel();
            }
        }
        return ret;
    }

    /**
     * Merges param values from the node's config and then from each delegate down the chain; since
     * putAll overwrites, a key found deeper in the chain wins over the same key nearer this node.
     */
    protected Map<String, String> getParamValueMap(ComponentNode node) {
        Map<String, String> ret = new HashMap<>();
        if (node.matchedConfig != null && !node.matchedConfig.getParamValues().isEmpty()) {
            ret.putAll(node.matchedConfig.getParamValues());
        }
        if (node.delegateNode == null) {
            return ret;
        }
        ret.putAll(getParamValueMap(node.delegateNode));
        return ret;
    }

    /**
     * Resolves the format with the merged chain parameters, but the null check and resource type
     * come from this node's own config and getQRIResourceType.
     */
    public String getCombinedValue(FormatAndParamNames fp, boolean removePath) {
        Map<String, String> paramValuesMap = getParamValueMap(this);
        return getCombinedValue(paramValuesMap, fp, getMatchedConfig(), removePath, getQRIResourceType());
    }

    /**
     * Substitutes, in order, the values of the format's param refs into its format string. Refs
     * with no value are skipped, so the value count must still equal the number of '%' characters
     * or null is returned with a warning. Example: format "%s.%s" with values "db" and "t" gives
     * "db.t"; if one is missing, 1 value against 2 '%' gives null. A literal "%%" counts as two.
     */
    public static String getCombinedValue(Map<String, String> paramValuesMap, FormatAndParamNames fp, Config config,
            boolean removePath, QRIResourceType qriResourceType) {
        if (fp == null || config == null) {
            return null;
        }
        if (StringUtils.isEmpty(fp.getFormat())) {
            return null;
        }
        List<String> paramValues = new ArrayList<>();
        if (fp != null && config != null && fp.getParamRefs() != null) {
            for (String paramName : fp.getParamRefs()) {
                String val = paramValuesMap.get(paramName);
                // For FILE resources with removePath set, FilenameUtils.getName keeps only the
                // file name, e.g. "/data/in.csv" becomes "in.csv".
                if (qriResourceType == QRIResourceType.FILE && removePath) { // remove path
                    val = FilenameUtils.getName(val);
                }
                if (val != null) {
                    paramValues.add(val);
                }
            }
        }
        int cnt = StringUtils.countMatches(fp.getFormat(), "%");
        if (paramValues.size() != cnt) {
            LOGGER.warn("size of value: {}, param size needed: {} for fp1: {}, paramValues: {}", paramValues.size(), cnt,
                    fp.toString(), paramValuesMap);
            return null;
        }
        return String.format(fp.getFormat(), paramValues.toArray());
    }

    /**
     * Assumes a matched config, since getMatchedConfig() is dereferenced directly.
     */
    protected String getResourceNodeLabel() {
        return getCombinedValue(getMatchedConfig().getResourceNodeLabel(), true);
    }

    protected String getTableNodeLabel() {
        return getCombinedValue(getMatchedConfig().getTableNodeLabel(), true);
    }

    public List<ComponentNode> getInputNodes() {
        return Collections.unmodifiableList(inputNodes);
    }

    public List<ComponentNode> getOutputNodes() {
        return Collections.unmodifiableList(outputNodes);
    }

    /**
     * Null or empty collections are ignored.
     */
    public void addInputNodes(Collection<ComponentNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (ComponentNode n : nodes) {
            addInputNode(n);
        }
    }

    /**
     * Adds only the inward link. Duplicates are judged by id through equals. A bulk-exec node that
     * gains a new input is also marked OUTPUT, so isOutput and isOutputBulk can change after
     * linking.
     */
    public void addInputNode(ComponentNode n) {
        if (n == null) {
            return;
        }
        if (!inputNodes.contains(n)) {
            inputNodes.add(n);
            if (isBulkExec()) {
                connectorKind |= ConnectorKind.OUTPUT.getValue();
            }
        }
    }

    /**
     * Each output node drops its back-link to this node first, so both sides stay in step.
     */
    public void clearOutputNodes() {
        for (ComponentNode n : this.outputNodes) {
            n.removeInputNode(this);
        }
        this.outputNodes.clear();
    }

    public void removeInputNode(ComponentNode n) {
        inputNodes.remove(n);
    }

    public void addOutputNodes(Collection<ComponentNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        for (ComponentNode n : nodes) {
            addOutputNode(n);
        }
    }

    /**
     * Also registers this node as an input of n, so callers need only this call for a two-way
     * link; the back-link is itself deduplicated by id.
     */
    public void addOutputNode(ComponentNode n) {
        if (n == null) {
            return;
        }
        if (!outputNodes.contains(n)) {
            outputNodes.add(n);
        }
        n.addInputNode(this);
    }

    public String getSubjobName() {
        return getParamValue(SUBJOB_NAME);
    }

    public Set<Table> getOutputTables() {
        return Collections.unmodifiableSet(outputTables);
    }

    public Set<Table> getInputTables() {
        return Collections.unmodifiableSet(inputTables);
    }

    /**
     * Null is ignored, and tables are deduplicated by their own set equality.
     */
    public void addInputTables(Set<Table> tables) {
        if (tables == null) {
            return;
        }
        inputTables.addAll(tables);
    }

    public void addInputTable(Table t) {
        inputTables.add(t);
    }

    public void addOutputTables(Set<Table> tables) {
        if (tables == null) {
            return;
        }
        outputTables.addAll(tables);
    }

    public void addOutputTable(Table t) {
        outputTables.add(t);
    }

    /**
     * Both id and type must match exactly, and two nulls count as equal under StringUtils.equals.
     */
    public boolean match(String connectorId, String connectorType) {
        return StringUtils.equals(connectorId, getConnectorId()) && StringUtils.equals(connectorType, getConnectorType());
    }

    public boolean matchConnectorIdPrefix(String connectorIdPrefix) {
        return StringUtils.startsWith(getConnectorId(), connectorIdPrefix);
    }

    /**
     * A null pattern never matches; a null connector type would make matcher throw.
     */
    public boolean matchConnectorTypeRegex(Pattern connectorTypeReg) {
        if (connectorTypeReg == null) {
            return false;
        }
        return connectorTypeReg.matcher(getConnectorType()).matches();
    }

    public boolean matchParamValue(String paramValue) {
        return matchParamValue(paramValue, false);
    }

    /**
     * Returns true if any customInfo value equals paramValue. With isLocalFilePath, only the
     * stored values get their backslashes turned into forward slashes, so the argument should
     * already use "/".
     */
    public boolean matchParamValue(String paramValue, boolean isLocalFilePath) {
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
     * True when the flag parameter parses as "true" case-insensitively or when an existing
     * connection id can be found.
     */
    public boolean useExistingConnection() {
        return Boolean.parseBoolean(getParamValue("P_USE_EXISTING_CONNECTION"))
                || !StringUtils.isBlank(getExistingConnectionId());
    }

    /**
     * Prefers P_CONNECTION; a blank value falls back to the referenced component instance id.
     */
    public String getExistingConnectionId() {
        String existedConnectionId = getParamValue("P_CONNECTION");
        if (StringUtils.isBlank(existedConnectionId)) {
            existedConnectionId = getParamValue("P_connection.referencedComponent.componentInstanceId");
        }
        return existedConnectionId;
    }

    public String getELTMap() {
        return getParamValue(ELT_MAP);
    }

    public String getDstConnectorId() {
        return getParamValue(VIRTUAL_COMP_DESTINATION);
    }

    public String getOrgConnectorId() {
        return getParamValue(VIRTUAL_COMP_ORIGIN);
    }

    public boolean isConnection() {
        return isConnectorKind(ConnectorKind.CONNECTION);
    }

    public boolean isDelegatable() {
        Config config = getMatchedConfig();
        if (config == null) {
            return true;
        }
        return config.isDelegatable();
    }

    public boolean isHashInput() {
        return StringUtils.equals(getConnectorType(), "tHashInput");
    }

    public boolean isHashOutput() {
        return StringUtils.equals(getConnectorType(), "tHashOutput");
    }

    public String getHashParamList() {
        return getParamValue(HASHINPUT_PARAM_LIST);
    }

    public boolean isHashParamLinkedWith() {
        // Boolean.valueOf is false for null or any text other than "true", ignoring case.
        return Boolean.valueOf(getParamValue(HASHINPUT_PARAM_LINK_WITH));
    }

    public Config getMatchedConfig() {
        return matchedConfig;
    }

    public String getReferencedComponent() {
        return getParamValue(REFERENCED_COMPONENT);
    }

    /**
     * Parses the P_mapperData JSON into MapperData with Jackson. Returns null when the key is
     * absent, the value is empty, parsing fails (logged) or any input table has a dynamic entry;
     * callers treat null as "no mapper data".
     */
    protected MapperData getMapperData() {
        if (!containsParam(MAPPER_DATA)) {
            return null;
        }
        String mapperDataStr = getParamValue(MAPPER_DATA);
        if (StringUtils.isEmpty(mapperDataStr)) {
            return null;
        }
        ObjectMapper om = new ObjectMapper();
        try {
            MapperData md = om.readValue(mapperDataStr, MapperData.class);
            if (md.inputTablesContainsDynamicEntry()) {
                return null;
            }
            return md;
        } catch (JsonMappingException e) {
            LOGGER.error("Can not read mapper data: " + mapperDataStr, e);
        } catch (JsonProcessingException e) {
            LOGGER.error("Can not read mapper data: " + mapperDataStr, e);
        }
        return null;
    }

    public Set<String> getAllColumnNames() {
        Set<TableColumn> cols = getColumns();
        return cols.stream().map(c -> c.getName()).collect(Collectors.toSet());
    }

    /**
     * Union of output and input table columns; duplicates collapse under TableColumn's equality.
     */
    public Set<TableColumn> getColumns() {
        Set<TableColumn> list = new HashSet<>();
        Set<TableColumn> outCols = getColumnsFromTables(outputTables);
        Set<TableColumn> inCols = getColumnsFromTables(inputTables);
        if (outCols != null && !outCols.isEmpty()) {
            list.addAll(outCols);
        }

        if (inCols != null && !inCols.isEmpty()) {
            list.addAll(inCols);
        }
        return list;
    }

    /**
     * Always returns a new mutable set, empty for null or empty input.
     */
    protected static Set<TableColumn> getColumnsFromTables(Set<Table> tables) {
        if (tables == null || tables.isEmpty()) {
            return new HashSet<>();
        }
        Set<TableColumn> list = new HashSet<>();
        for (Table t : tables) {
            list.addAll(t.getColumns());
        }
        return list;
    }

    /**
     * Must run after the tables and links are attached, because both the dataset flag and the
     * mapping depend on inputTables and outputTables. Dataset nodes return early with fieldMapping
     * left as it was, unless their type is in NAME_MAPPING_COMPS. Hash components map columns
     * directly, while others use a FieldMapper built from the parsed mapper data, with its flag
     * true when none was found. The split-row and aggregate steps then adjust the result.
     */
    public void updateFieldMapping() {
        // only create asset for components with imported configuration and looks supported
        this.setDataSet(
                isSupported() && !StringUtils.isEmpty(getQRIResourceContainer()) && (!inputTables.isEmpty() || !outputTables.isEmpty()));
        if (this.isDataSet() && !isNameMapping()) {
            return;
        }
        // no mapper data support for hashInput/hashOutput components
        if (isHashInput() || isHashOutput()) {
            this.fieldMapping = FieldMapper.createColumnMappings(inputTables, outputTables, true);
        } else {
            this.fieldMapper = new FieldMapper(getMapperData(), getMapperData() == null);
            this.fieldMapping = this.fieldMapper.mapping(inputTables, outputTables);
            this.updateFieldMappingForSplitRow();
            this.updateFieldMappingForAggregateRow();
        }
        updateFieldMappingForSplitRow();
    }

    /**
     * Only for types starting with "tAggregate". Each operation in P_OPERATIONS links its named
     * input column to its named output column, adding to any existing mapping. An operation whose
     * input or output column cannot be found in any table is skipped. Tables are searched in
     * HashSet order, so the first table holding a column of that name wins.
     */
    protected void updateFieldMappingForAggregateRow() {
        if (!StringUtils.startsWith(getConnectorType(), "tAggregate")) {
            return;
        }
        String operationsStr = this.getParamValue("P_OPERATIONS");
        if (StringUtils.isEmpty(operationsStr)) {
            return;
        }
        List<LookUpCol> operationsList = RuntimeLogUtil.log2Json(operationsStr, LookUpCol.class);
        if (operationsList == null || operationsList.isEmpty()) {
            return;
        }
        for (LookUpCol op : operationsList) {
            TableColumn inputCol = null;
            for (Table t : inputTables) {
                inputCol = t.getColumn(op.getInputColumn());
                if (inputCol != null) {
                    break;
                }
            }
            if (inputCol == null) {
                continue;
            }
            TableColumn outputCol = null;
            for (Table t : this.outputTables) {
                outputCol = t.getColumn(op.getOutputColumn());
                if (outputCol != null) {
                    break;
                }
            }
            if (outputCol == null) {
                continue;
            }
            // The FieldMapper result can be null, so the map is created lazily before adding.
            if (fieldMapping == null) {
                fieldMapping = new HashMap<>();
            }
            Set<TableColumn> mappedCols = fieldMapping.get(inputCol);
            if (mappedCols == null) {
                mappedCols = new HashSet<>();
                fieldMapping.put(inputCol, mappedCols);
            }
            mappedCols.add(outputCol);

        }
    }

    /**
     * tSplitRow has a dedicated mapping of other components
     * "CODE","P_COL_MAPPING","[{"id_String":"tFileInputExcel_1.id"},{"code":"tFileInputExcel_1.code"},{"name":"tFileInputExcel_1.name"},{"librairie":"tFileInputExcel_1.librairie"}]"
     */
    protected void updateFieldMappingForSplitRow() {
        // Exact type match only; any other connector keeps its current mapping.
        if (!StringUtils.equals(getConnectorType(), "tSplitRow")) {
            return;
        }
        String colMappingStr = this.getParamValue("P_COL_MAPPING");
        if (StringUtils.isEmpty(colMappingStr)) {
            return;
        }
        // Each list element is a map from output column name to "table.column", as in the sample
        // above; e.g. {"code":"tFileInputExcel_1.code"} links input table tFileInputExcel_1,
        // column code, to output column code.
        List<Map> colMappingList = RuntimeLogUtil.log2Json(colMappingStr, Map.class);
        if (colMappingList == null || colMappingList.isEmpty()) {
            return;
        }
        Set<String> connectionNames = RuntimeLogUtil.getConnectionNamesFromSchemaLogs(logs);
        Map<TableColumn, Set<TableColumn>> colMapping = new HashMap<>();
        for (Map m : colMappingList) {
            Set<Map.Entry> entries = m.entrySet();
            for (Map.Entry entry : entries) {
                String inputColNameWithTablePrefix = (String) entry.getValue();
                // Entries whose value names none of the connections found in the schema logs are
                // dropped before any table lookup.
                if (!RuntimeLogUtil.valueContainsConnectionName(connectionNames, inputColNameWithTablePrefix)) {
                    continue;
                }
                // Values without exactly one dot, such as "a.b.c", are skipped.
                String[] inputParts = inputColNameWithTablePrefix.split("\\.");
                if (inputParts.length != 2) {
                    continue;
                }
                TableColumn inputCol = null;
                for (Table t : this.inputTables) {
                    if (StringUtils.equals(t.getName(), inputParts[0])) {
                        inputCol = t.getColumn(inputParts[inputParts.length - 1]);
                        if (inputCol != null) {
                            break;
                        }
                    }
                }
                if (inputCol != null) {
                    // The input column's set is created before the output column is looked up, so
                    // an input column can end up mapped to an empty set.
                    Set<TableColumn> mappedCols = colMapping.get(inputCol);
                    if (mappedCols == null) {
                        mappedCols = new HashSet<>();
                        colMapping.put(inputCol, mappedCols);
                    }
                    String outputColName = (String) entry.getKey();
                    TableColumn outputCol = null;
                    for (Table t : this.outputTables) {
                        outputCol = t.getColumn(outputColName);
                        if (outputCol != null) {
                            break;
                        }
                    }
                    if (outputCol == null) {
                        continue;
                    }
                    mappedCols.add(outputCol);
                }
            }
        }
        // Replaces, rather than merges, any mapping built earlier, even when colMapping ends up
        // empty.
        this.fieldMapping = colMapping;
    }

    protected boolean isNameMapping() {
        for (String comp : NAME_MAPPING_COMPS) {
            if (StringUtils.equals(comp, getConnectorType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, possibly null if updateFieldMapping has not built one.
     */
    public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
        return this.fieldMapping;
    }

    /**
     * Job name only for the root job, where root_pid equals pid; two missing values also count as
     * equal under StringUtils.equals.
     */
    public String getRootJobName() {
        return StringUtils.equals(getParamValue("root_pid"), getParamValue("pid")) ? getJobName() : null;
    }

    /**
     * Yields at most one EXTERNAL asset node, and none when no config matched or the asset label
     * is empty.
     */
    public List<LineageNode> newAssetNodes(int nodeId) {
        List<LineageNode> ret = new ArrayList<>();
        if (getMatchedConfig() != null) {
            LineageNode n = newNode(String.valueOf(nodeId), getAssetNodeLabel(), newDataAssetNodeQRI(),
                    LineageNodeType.EXTERNAL, getDataAssetNodeSubType());
            if (n == null) {
                return ret;
            }
            n.setComponentNode(this);
            n.setJobName(getJobName());
            n.setSubJobName(getSubjobName());
            ret.add(n);
        }
        return ret;
    }

    /**
     * Yields at most one DATASET node and links it to the parent asset by the parent's metadata
     * id. Its data table is named by the resource label and holds copies of every input and output
     * column, so later edits to the node's columns do not touch this node's tables.
     */
    public List<LineageNode> newResourceNodes(int nodeId, LineageNode parentNode) {
        List<LineageNode> ret = new ArrayList<>();
        if (getMatchedConfig() != null) {
            if (IProducer.isDevMode()) {
                LOGGER.info("Resource Node QRI: " + newResourceNodeQRI().toClearString());
            }

            LineageNode n = newNode(String.valueOf(nodeId), getResourceNodeLabel(), newResourceNodeQRI(), LineageNodeType.DATASET,
                    null);
            if (n == null) {
                return ret;
            }
            if (parentNode != null) {
                n.getMetadata().setAssetId(parentNode.getMetadata().getId());
            }

            Table dataTable = new Table();
            dataTable.setName(getResourceNodeLabel());
            Set<TableColumn> cols = getColumns();
            for (TableColumn col : cols) {
                dataTable.addColumn(col.copy());
            }
            n.setDataTable(dataTable);
            ret.add(n);
        }
        return ret;
    }

    /**
     * An empty or null label is logged and yields null, which callers must check. The metadata id
     * is the QRI string, so nodes with equal QRIs share a metadata id.
     */
    public LineageNode newNode(String nodeId, String label, QRIBuilder qri, LineageNodeType type, String subType) {
        if (StringUtils.isEmpty(label)) {
            LOGGER.error("node label is null, can not create lineage node for component: {}", this.getConnectorId());
            return null;
        }
        LOGGER.debug("Create lineage node for component: {}, nodeId: {}, label: {}, qri: {}, type: {}, subType: {}",
                this.getConnectorId(), nodeId, label, qri.toClearString(), type, subType);
        LineageNode node = new LineageNode();
        node.setId(nodeId);
        node.setLabel(label);
        node.setQri(qri);
        node.setComponentNode(this);
        node.setJobName(getJobName());
        node.setSubJobName(getSubjobName());

        LineageNodeMetadata metadata = new LineageNodeMetadata();
        metadata.setId(qri.toString());
        metadata.setType(type.name());
        metadata.setSubType(subType);
        node.setMetadata(metadata);
        return node;
    }

    public static String getParamValue(Map<String, String> customInfo, String param) {
        return customInfo.get(param);
    }

    public String getParamValue(String param) {
        return getParamValue(this.customInfo, param);
    }

    /**
     * Walks the delegate chain and returns the first node's value whose customInfo has the key. A
     * key present with a null value stops the search and returns null.
     */
    public static String getParamValue(ComponentNode node, String param) {
        if (node.containsParam(param)) {
            return node.getParamValue(param);
        }
        if (node.delegateNode != null) {
            return getParamValue(node.delegateNode, param);
        }
        return null;
    }

    public String getNodeParamValue(String param) {
        return getParamValue(this, param);
    }

    public static boolean containsParam(Map<String, String> customInfo, String param) {
        return customInfo.containsKey(param);
    }

    public boolean containsParam(String param) {
        return containsParam(customInfo, param);
    }

    /**
     * Searches this node's config and then each delegate's, returning the first non-blank value.
     * This is the reverse of getParamValueMap, where deeper delegates win.
     */
    protected String getPropertyValue(String property) {

        if (getConfigs(this) == null) {
            return null;
        }
        for (Config c : getConfigs(this)) {
            if (c.getParamValues().containsKey(property)) {
                String v = c.getParamValue(property);
                if (!StringUtils.isBlank(v)) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Orders configs from this node down the delegate chain, skipping nodes without a matched
     * config.
     */
    protected List<Config> getConfigs(ComponentNode node) {
        List<Config> configs = new ArrayList<>();
        if (node != null && node.getMatchedConfig() != null) {
            configs.add(node.getMatchedConfig());
        }
        if (node.delegateNode != null) {
            configs.addAll(getConfigs(node.delegateNode));
        }
        return configs;
    }

    /**
     * Parsed once from the config's string and cached. Integer.valueOf throws
     * NumberFormatException on non-numeric text. A null result is not cached, so the lookup
     * repeats on the next call.
     */
    public SchemaNameConvertor getSchemaNameConvertor() {
        if (schemaNameConvertor == null) {
            if (matchedConfig != null && matchedConfig.getSchemaNameConvertor() != null) {
                String value = matchedConfig.getSchemaNameConvertor();
                schemaNameConvertor = SchemaNameConvertor.getByValue(Integer.valueOf(value));
            }
        }
        return schemaNameConvertor;
    }

    /**
     * Hashes only id, in line with equals; a null id throws NullPointerException here.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = hash * 31 + id.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ComponentNode))
            return false;
        ComponentNode that = (ComponentNode) o;
        // Equal ids mean equal nodes, whatever their parameters or links, and two null ids count
        // as equal.
        return StringUtils.equals(this.getId(), that.getId());
    }

    @Override
    public String toString() {
        // The id is always printed, even when null; type and connector id are printed only when
        // present.
        StringBuffer sb = new StringBuffer();
        sb.append("{id=" + getId());
        if (getConnectorType() != null) {
            sb.append(",");
            sb.append("connectorType=");
            sb.append(getConnectorType());
        }
        if (getConnectorId() != null) {
            sb.append(",");
            sb.append("connectorId=");
            sb.append(getConnectorId());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * The copy shares customInfo, config, logs, delegate and the fieldMapping map with this node
     * rather than copying them. Re-adding the output nodes registers the copy as their input, but
     * since equality is by id, an output node that already links the original gains no second
     * entry. The connectorKind passed in keeps any OUTPUT bit added by earlier linking.
     */
    public ComponentNode copy() {
        ComponentNode copy = new ComponentNode(customInfo, connectorKind, matchedConfig, logs);
        copy.setId(this.id);
        copy.setLogIndex(this.logIndex);
        copy.setValid(this.isValid());
        copy.setDataSet(this.isDataSet());
        copy.setDelegateNode(this.delegateNode);
        copy.addInputNodes(this.inputNodes);
        copy.addOutputNodes(this.outputNodes);
        copy.addInputTables(this.inputTables);
        copy.addOutputTables(this.outputTables);
        copy.fieldMapping = this.fieldMapping;
        return copy;
    }
}
