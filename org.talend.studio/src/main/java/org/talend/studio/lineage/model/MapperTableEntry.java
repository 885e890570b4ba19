/*
 * Jackson-mapped column entry of a mapper table. Unknown properties are ignored and null fields
 * are left out. The type has a getter but no setter, so only deserialization fills it. toString
 * always shows the name and adds expression and type only when each is non-null.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One column entry of a mapper table: its name, the expression that fills it and its type.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapperTableEntry {

    @JsonProperty("name")
    private String name;

    @JsonProperty("expression")
    private String expression;

    @JsonProperty("type")
    private String type;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return this.expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // For example, name "total" with expression "row1.a" and no type prints
        // "{name=total,expression=row1.a}".
        StringBuffer sb = new StringBuffer("{name=" + this.getName());
        if (this.getExpression() != null) {
            sb.append(",expression=");
            sb.append(this.getExpression());
        }
        if (this.getType() != null) {
            sb.append(",type=");
            sb.append(this.getType());
        }
        sb.append("}");
        return sb.toString();
    }
}
