/*
 * Holds one join pair, an input column matched to a lookup column, read from and written to JSON
 * by Jackson.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped on reading, and a null column is left out on writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JoinKey
{
	@JsonProperty("INPUT_COLUMN")
	private String inputColumn;

	@JsonProperty("LOOKUP_COLUMN")
	private String lookupColumn;

	public String getInputColumn()
	{
		return inputColumn;
	}

	public void setInputColumn(String inputColumn)
	{
		this.inputColumn = inputColumn;
	}

	public String getLookupColumn()
	{
		return lookupColumn;
	}

	public void setLookupColumn(String lookupColumn)
	{
		this.lookupColumn = lookupColumn;
	}

}
