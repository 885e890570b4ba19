package org.talend.studio.lineage.utils;

/**
 * The parts of a JDBC URL that lineage needs: database type, host, port, database and schema. Any
 * part the URL does not give stays null. The getters are public because config scripts call them by
 * name through ScriptHelper.execScriptInJava.
 */
public class JDBCResult {

    private String type;

    private String host;

    private String port;

    private String db;

    private String schema;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
