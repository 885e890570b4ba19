/*
 * Holds one mapper table as bound from JSON: a name and an array of column entries. Unknown JSON
 * properties are ignored and null fields are left out when written. containsDynamicEntry scans the
 * entries for the dynamic type, and toString renders the table as text.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapperTable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("metadataTableEntries")
    private MapperTableEntry[] metadataTableEntries;

    /**
     * Getter for name.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name.
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for metadataTableEntries.
     *
     * @return the metadataTableEntries
     */
    public MapperTableEntry[] getMetadataTableEntries() {
        return this.metadataTableEntries;
    }

    /**
     * Sets the metadataTableEntries.
     *
     * @param metadataTableEntries the metadataTableEntries to set
     */
    public void setMetadataTableEntries(MapperTableEntry[] metadataTableEntries) {
        this.metadataTableEntries = metadataTableEntries;
    }

    /**
     * Returns true at the first entry whose type equals "id_Dynamic". A null or empty entries
     * array gives false, and so do entries whose type is null, because StringUtils.equals treats
     * null as unequal to a non-null string.
     */
    public boolean containsDynamicEntry() {
        if (this.metadataTableEntries != null) {
            for (MapperTableEntry entry : this.metadataTableEntries) {
                if (StringUtils.equals(entry.getType(), "id_Dynamic")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // The name is always printed, as "name=null" when unset, while the entries appear only
        // when the array is non-null, e.g. {name=row1,metadataTableEntries=[...]}.
        StringBuffer sb = new StringBuffer("{name=" + this.getName());
        if (this.getMetadataTableEntries() != null) {
            sb.append(",");
            sb.append("metadataTableEntries=");
            sb.append(Arrays.toString(metadataTableEntries));
        }
        sb.append("}");
        return sb.toString();
    }
}
