/*
 * Names four graph kinds: data asset, resource, table and field.
 */
package org.talend.studio.lineage.model;

public enum LineageGraphType {
    DATA_ASSET,
    RESOURCE,
    TABLE,
    FIELD
}
