/*
 * Defines connector kinds, each pairing a display label with a distinct power-of-two value, so
 * each kind holds one bit and several kinds can be combined in one int mask.
 */
package org.talend.studio.lineage.model;

public enum ConnectorKind {

    GET("Get", 2), INPUT("Input", 4), OUTPUT("Output", 8), CONNECTION("Connection", 16), BULKEXEC("BulkExec", 32), PUT("Put",
            64), REPORT("Report", 128), ELT("ELT", 256), ELTMAP("ELTMap", 512), EXTRACT("Extract", 1024), JOIN("Join",
                    2048), ICEBERG("Iceberg", 4096), XMLMAPOUT("tXMLMapOut", 8192), CDC("CDC",
                            16384), SCD("SCD", 32768), DBROW("Row", 65536), BULK("Bulk", 131072);


    private String name;

    private int value;

    private ConnectorKind(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the label rather than the constant name, so XMLMAPOUT prints as tXMLMapOut.
     */
    @Override
    public String toString() {
        return this.name;
    }

}
