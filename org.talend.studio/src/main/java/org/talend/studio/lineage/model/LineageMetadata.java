/*
 * Holds the producer header of a lineage document, mapped by Jackson with unknown JSON keys
 * ignored and null strings left out on output.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageMetadata {

    @JsonProperty("producerType")
    private String producerType;
    @JsonProperty("producerId")
    private String producerId;
    @JsonProperty("createdAt")
    private String createdAt;
    /**
     * A primitive int, so it defaults to 0 and is always written, since NON_NULL never drops it.
     */
    @JsonProperty("specVersion")
    private int specVersion;

    public String getProducerType() {
        return producerType;
    }

    public void setProducerType(String producerType) {
        this.producerType = producerType;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(int specVersion) {
        this.specVersion = specVersion;
    }

    /**
     * Prints the non-null strings in the order producerId, producerType, createdAt, then
     * specVersion unconditionally; e.g. producerId p1 and version 2 give
     * {producerId=p1,specVersion=2}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        if (getProducerId() != null) {
            sb.append("producerId=");
            sb.append(getProducerId());
        }
        if (getProducerType() != null) {
            sb.append(",");
            sb.append("producerType=");
            sb.append(getProducerType());
        }
        if (getCreatedAt() != null) {
            sb.append(",");
            sb.append("createdAt=");
            sb.append(getCreatedAt());
        }
        sb.append(",");
        sb.append("specVersion=");
        sb.append(getSpecVersion());

        sb.append("}");
        return sb.toString();
    }

}
