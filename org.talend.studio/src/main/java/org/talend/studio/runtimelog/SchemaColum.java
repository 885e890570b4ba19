/*
 * A JSON-mapped schema column holding a name and a talend_type, compared by both fields so that
 * columns can be deduplicated or looked up.
 */
package org.talend.studio.runtimelog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON properties are ignored, and null fields are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchemaColum {

	@JsonProperty("name")
	private String name;

	@JsonProperty("talend_type")
	private String talendType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTalendType() {
		return talendType;
	}

	public void setTalendType(String talendType) {
		this.talendType = talendType;
	}

	/**
	 * Two columns are equal when name and talendType are each both null or equal; any other type
	 * of object falls back to identity and so is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SchemaColum) {
			SchemaColum other = (SchemaColum) obj;
			boolean isEqual = name == null && other.name == null || name != null && name.equals(other.name);
			if (!isEqual)
				return false;
			else
				return talendType == null && other.talendType == null || talendType != null && talendType.equals(other.talendType);
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * Hashes the same two fields that equals compares, so equal columns always share a hash.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (name == null ? 0 : name.hashCode());
		result = 31 * result + (talendType == null ? 0 : talendType.hashCode());
		return result;
	}

}
