package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.List;

/**
 * One prepared-statement parameter: its type, its value as text, and its position.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreparedParamValue {

    @JsonProperty("PARAMETER_TYPE")
    private String parameterType;

    @JsonProperty("PARAMETER_VALUE")
    private String parameterValue;

    /**
     * This is a primitive int, so a missing PARAMETER_INDEX reads as 0. NON_NULL never leaves it
     * out on write.
     */
    @JsonProperty("PARAMETER_INDEX")
    private int parameterIndex;

    /**
     * Getter for parameterType.
     * 
     * @return the parameterType
     */
    public String getParameterType() {
        return this.parameterType;
    }

    /**
     * Sets the parameterType.
     * 
     * @param parameterType the parameterType to set
     */
    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    /**
     * Getter for parameterValue.
     * 
     * @return the parameterValue
     */
    public String getParameterValue() {
        return this.parameterValue;
    }

    /**
     * Sets the parameterValue.
     * 
     * @param parameterValue the parameterValue to set
     */
    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * Getter for parameterIndex.
     * 
     * @return the parameterIndex
     */
    public int getParameterIndex() {
        return this.parameterIndex;
    }

    /**
     * Sets the parameterIndex.
     * 
     * @param parameterIndex the parameterIndex to set
     */
    public void setParameterIndex(int parameterIndex) {
        this.parameterIndex = parameterIndex;
    }

    /**
     * Sorts the list in place by ascending index and ignores a null list. List.sort is stable, so
     * entries with equal indexes keep their order. A null element throws.
     */
    public static void sort(List<PreparedParamValue> inList) {
        if (inList == null) {
            return;
        }
        inList.sort(new Comparator<PreparedParamValue>() {

            @Override
            public int compare(PreparedParamValue o1, PreparedParamValue o2) {
                // Assumes non-negative indexes, which keeps the subtraction from overflowing. For
                // example, 3 - 1 = 2 puts index 1 before index 3.
                return o1.getParameterIndex() - o2.getParameterIndex();
            }

        });
    }
}
