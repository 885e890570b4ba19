/*
 * Names four edge relation kinds: load, store, process and other.
 */
package org.talend.studio.lineage.model;

public enum LineageEdgeRelation {
    LOAD,
    STORE,
    PROCESS,
    OTHER
}
