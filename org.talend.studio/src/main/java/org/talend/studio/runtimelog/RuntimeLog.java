package org.talend.studio.runtimelog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.StringUtils;
import org.talend.studio.lineage.model.TableColumn;

/**
 * One runtime log record read from JSON. Unknown properties are ignored on read, and null fields
 * are left out on write. Most job details live in customInfo and are exposed through the typed
 * getters below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuntimeLog {

    @JsonProperty("severity")
    private String severity;

    @JsonProperty("eventid")
    private String eventid;

    @JsonProperty("instance")
    private String instance;

    @JsonProperty("logMessage")
    private String logMessage;

    @JsonProperty("logSource")
    private Map<String, String> logSource;

    @JsonProperty("customInfo")
    private Map<String, String> customInfo;

    @JsonProperty("threadName")
    private String threadName;

    @JsonProperty("agentTimestamp")
    private String agentTimestamp;

    @JsonProperty("logTimestamp")
    private String logTimestamp;

    @JsonProperty("application")
    private String application;

    @JsonProperty("category")
    private String category;

    @JsonProperty("service")
    private String service;

    /**
     * Getter for severity.
     * 
     * @return the severity
     */
    public String getSeverity() {
        return this.severity;
    }

    /**
     * Sets the severity.
     * 
     * @param severity the severity to set
     */
    public void setSeverity(String severity) {
        this.severity = severity;
    }

    /**
     * Getter for eventid.
     * 
     * @return the eventid
     */
    public String getEventid() {
        return this.eventid;
    }

    /**
     * Sets the eventid.
     * 
     * @param eventid the eventid to set
     */
    public void setEventid(String eventid) {
        this.eventid = eventid;
    }

    /**
     * Getter for instance.
     * 
     * @return the instance
     */
    public String getInstance() {
        return this.instance;
    }

    /**
     * Sets the instance.
     * 
     * @param instance the instance to set
     */
    public void setInstance(String instance) {
        this.instance = instance;
    }

    /**
     * Getter for logMessage.
     * 
     * @return the logMessage
     */
    public String getLogMessage() {
        return this.logMessage;
    }

    /**
     * Sets the logMessage.
     * 
     * @param logMessage the logMessage to set
     */
    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Getter for logSource.
     * 
     * @return the logSource
     */
    public Map<String, String> getLogSource() {
        return this.logSource;
    }

    /**
     * Sets the logSource.
     * 
     * @param logSource the logSource to set
     */
    public void setLogSource(Map<String, String> logSource) {
        this.logSource = logSource;
    }

    /**
     * Getter for customInfo.
     * 
     * @return the customInfo
     */
    public Map<String, String> getCustomInfo() {
        return this.customInfo;
    }

    /**
     * Sets the customInfo.
     * 
     * @param customInfo the customInfo to set
     */
    public void setCustomInfo(Map<String, String> customInfo) {
        this.customInfo = customInfo;
    }

    /**
     * Getter for threadName.
     * 
     * @return the threadName
     */
    public String getThreadName() {
        return this.threadName;
    }

    /**
     * Sets the threadName.
     * 
     * @param threadName the threadName to set
     */
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Getter for agentTimestamp.
     * 
     * @return the agentTimestamp
     */
    public String getAgentTimestamp() {
        return this.agentTimestamp;
    }

    /**
     * Sets the agentTimestamp.
     * 
     * @param agentTimestamp the agentTimestamp to set
     */
    public void setAgentTimestamp(String agentTimestamp) {
        this.agentTimestamp = agentTimestamp;
    }

    /**
     * Getter for logTimestamp.
     * 
     * @return the logTimestamp
     */
    public String getLogTimestamp() {
        return this.logTimestamp;
    }

    /**
     * Sets the logTimestamp.
     * 
     * @param logTimestamp the logTimestamp to set
     */
    public void setLogTimestamp(String logTimestamp) {
        this.logTimestamp = logTimestamp;
    }

    /**
     * Getter for application.
     * 
     * @return the application
     */
    public String getApplication() {
        return this.application;
    }

    /**
     * Sets the application.
     * 
     * @param application the application to set
     */
    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * Getter for category.
     * 
     * @return the category
     */
    public String getCategory() {
        return this.category;
    }

    /**
     * Sets the category.
     * 
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Getter for service.
     * 
     * @return the service
     */
    public String getService() {
        return this.service;
    }

    /**
     * Sets the service.
     * 
     * @param service the service to set
     */
    public void setService(String service) {
        this.service = service;
    }

    /**
     * Hashes the event id alone, in line with equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(eventid);
    }

    /**
     * Two logs with the same event id are equal whatever their other fields. Two logs with null
     * ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RuntimeLog)) {
            return false;
        }
        RuntimeLog that = (RuntimeLog) o;
        return StringUtils.equals(this.getEventid(), that.getEventid());
    }

    /**
     * Matches another log of the same tELTOutput connector in the same job and subjob, ignoring
     * the event id. Only this log's type is checked against tELTOutput; the other log must then
     * have the same type. The identity check runs first, so a log always matches itself even when
     * it is not tELTOutput.
     */
    public boolean matchELTOutputConnector(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RuntimeLog)) {
            return false;
        }
        RuntimeLog that = (RuntimeLog) o;
        if (!StringUtils.equals(this.getConnectorType(), "tELTOutput")) {
            return false;
        }
        if (!StringUtils.equals(this.getCategory(), that.getCategory())) {
            return false;
        }
        if (!StringUtils.equals(this.getConnectorId(), that.getConnectorId())) {
            return false;
        }
        if (!StringUtils.equals(this.getConnectorType(), that.getConnectorType())) {
            return false;
        }
        if (!StringUtils.equals(this.getJobName(), that.getJobName())) {
            return false;
        }
        return StringUtils.equals(this.getSubJobName(), that.getSubJobName());
    }

    /**
     * This and the getters below read customInfo directly, so it must be set before they are
     * called.
     */
    public String getConnectorId() {
        return getCustomInfo().get("connector_id");
    }

    public String getConnectorType() {
        return getCustomInfo().get("connector_type");
    }

    public String getSourceConnectorId() {
        return getCustomInfo().get("source_id");
    }

    public String getSourceConnectorType() {
        return getCustomInfo().get("source_connector_type");
    }

    public String getTargetConnectorId() {
        return getCustomInfo().get("target_id");
    }

    public String getTargetConnectorType() {
        return getCustomInfo().get("target_connector_type");
    }

    public String getConnectionName() {
        return getCustomInfo().get("connection_name");
    }

    public String getJobName() {
        return getCustomInfo().get("job_name");
    }

    /**
     * This key has a leading underscore, unlike the other keys.
     */
    public String getSubJobName() {
        return getCustomInfo().get("_subJobName");
    }

    public String getLineStyle() {
        return getCustomInfo().get("lineStyle");
    }

    /**
     * Duplicate names collapse into one. The set is empty unless the category is schema.
     */
    public Set<String> getAllColumNames() {
        List<TableColumn> cols = getColumns();
        return cols.stream().map(TableColumn::getName).collect(Collectors.toSet());
    }

    /**
     * Columns parsed from the "schema" custom info; empty unless the category is schema.
     */
    public List<TableColumn> getColumns() {
        List<TableColumn> cols = new ArrayList<>();
        // Compared case-sensitively against the lowercased enum name, so only the exact category
        // "schema" matches.
        if (StringUtils.equals(this.getCategory(), RuntimeLogCategory.SCHEMA.name().toLowerCase())) {
            String mappings = getCustomInfo().get("schema");
            cols.addAll(RuntimeLogUtil.log2Json(mappings, TableColumn.class));
        }
        return cols;
    }

}
