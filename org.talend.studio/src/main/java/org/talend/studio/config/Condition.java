/*
 * Describes one matching rule read from JSON: an optional regular expression over the connector
 * type and an optional parameter name that must appear as a key in a connector's custom info.
 * match combines the two, and equality and hashing use only the two string fields.
 */
package org.talend.studio.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Condition {

    /**
     * Compiled form of connectorTypeRegex, set only by the setter or by clone; while it is null,
     * match ignores the connector type.
     */
    @JsonIgnore
    private Pattern regex = null;

    @JsonProperty("connectorTypeRegex")
    private String connectorTypeRegex;

    @JsonProperty("paramName")
    private String paramName;

    public String getConnectorTypeRegex() {
        return connectorTypeRegex;
    }

    public void setConnectorTypeRegex(String connectorTypeRegex) {
        this.connectorTypeRegex = connectorTypeRegex;
        // A null or empty pattern leaves any previously compiled regex in place.
        if (!StringUtils.isEmpty(this.connectorTypeRegex)) {
            regex = Pattern.compile(this.connectorTypeRegex);
        }
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        if (connectorTypeRegex != null) {
            hash = hash * 31 + connectorTypeRegex.hashCode();
        }
        if (paramName != null) {
            hash = hash * 31 + paramName.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Condition)) {
            return false;
        }

        Condition that = (Condition) o;

        return (StringUtils.equals(this.getConnectorTypeRegex(), that.getConnectorTypeRegex())
                && StringUtils.equals(this.getParamName(), that.getParamName()));

    }

    /**
     * Empty or null customInfo never matches. With a regex, the whole connector type must match,
     * and then paramName, if given, must be a key: for regex tMysql.* and paramName host,
     * tMysqlInput with key host matches but tOracleInput does not. Without a regex, paramName
     * alone must be a key.
     */
    public boolean match(Map<String, String> customInfo, String connectorType) {
        if (customInfo == null || customInfo.isEmpty()) {
            return false;
        }
        if (regex == null) {
            if (StringUtils.isEmpty(this.paramName)) {
                return false;
            }
            return customInfo.containsKey(this.paramName);
        } else {
            if (regex.matcher(connectorType).matches()) {
                if (StringUtils.isEmpty(this.paramName)) {
                    return true;
                }
                return customInfo.containsKey(this.paramName);
            }
            return false;
        }
    }

    @Override
    public Object clone() {
        Condition c = new Condition();
        c.connectorTypeRegex = this.connectorTypeRegex;
        c.paramName = this.paramName;
        // Pattern is immutable, so both copies can use the same compiled instance.
        c.regex = this.regex;
        return c;
    }
}
