/*
 * Wraps an array of lineage graphs under a "graphs" key and turns itself into JSON text.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageGraphs {

    @JsonProperty("graphs")
    private LineageGraph[] graphs;

    public LineageGraph[] getGraphs() {
        return graphs;
    }

    public void setGraphs(LineageGraph[] graphs) {
        this.graphs = graphs;
    }

    /**
     * Builds a new ObjectMapper on each call; a null array is left out under NON_NULL, which gives
     * {}.
     */
    public String toJsonString() throws JsonProcessingException {

        ObjectMapper om = new ObjectMapper();

        return om.writeValueAsString(this);
    }

}
