/*
 * Pairs a format string with the names of the parameters it refers to, as read from JSON. Equality
 * compares the format and the reference array element by element, and hashing uses the same two
 * values.
 */
package org.talend.studio.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FormatAndParamNames {

    @JsonProperty("format")
    private String format;

    @JsonProperty("paramRefs")
    private String[] paramRefs;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String[] getParamRefs() {
        return paramRefs;
    }

    public void setParamRefs(String[] paramRefs) {
        this.paramRefs = paramRefs;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        if (format != null) {
            hash = hash * 31 + format.hashCode();
        }
        // Arrays.hashCode gives 0 for a null array, so no null check is needed here.
        hash = hash * 31 + Arrays.hashCode(paramRefs);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormatAndParamNames)) {
            return false;
        }

        FormatAndParamNames that = (FormatAndParamNames) o;
        if (!Objects.equals(this.getFormat(), that.getFormat())) {
            return false;
        }
        return Objects.deepEquals(this.getParamRefs(), that.getParamRefs());
    }

    @Override
    public Object clone() {
        FormatAndParamNames fp = new FormatAndParamNames();
        fp.format = this.format;
        // The copy shares the same paramRefs array, so changing an element through either object
        // changes both.
        fp.paramRefs = this.paramRefs;
        return fp;
    }
}
