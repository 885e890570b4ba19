/*
 * Top-level JSON document holding an array of Config entries and a list of unsupported connector
 * types. Equality and hashing look only at the configs array, compared element by element through
 * Config.equals. Two documents that differ only in their unsupported list are therefore equal.
 */
package org.talend.studio.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Configs {

    @JsonProperty("configs")
    private Config[] configs;

    @JsonProperty("notSupportedConnectorTypes")
    private List<String> notSupportedConnectorTypes;

    public Config[] getConfigs() {
        return configs;
    }

    public void setConfigs(Config[] configs) {
        this.configs = configs;
    }

    public List<String> getNotSupportedConnectorTypes() {
        return notSupportedConnectorTypes;
    }

    public void setNotSupportedConnectorTypes(List<String> notSupportedConnectorTypes) {
        this.notSupportedConnectorTypes = notSupportedConnectorTypes;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        if (configs != null) {
            // A null array leaves the hash at 7, in line with Arrays.equals, which treats two null
            // arrays as equal.
            hash += Arrays.hashCode(configs) * 31;
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Configs)) {
            return false;
        }

        Configs that = (Configs) o;
        return Arrays.equals(this.getConfigs(), that.getConfigs());
    }
}
