/*
 * Fixed set of four lineage producer types.
 */
package org.talend.studio.lineage.model;

public enum LineageProducerType {
    QDA,
    QDI,
    EXTERNAL,
    TMC
}
