package org.talend.studio.lineage.model;

public enum LineageNodeType {
    DATASET,
    DA_APP,         // DAApp node
    EXTERNAL,       // external node
    TMC_TASK,       // TMC task node
    TABLE,          // Table node
    FIELD           // Field node
}
