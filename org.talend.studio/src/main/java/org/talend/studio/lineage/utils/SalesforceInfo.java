package org.talend.studio.lineage.utils;

/**
 * Salesforce endpoint, user and table (module or query) of a component, as resolved by
 * ScriptHelper.parseSalesforceInfo. The getters are public because config scripts call them by name
 * through ScriptHelper.execScriptInJava.
 */
public class SalesforceInfo {

    private String endpoint;

    private String user;

    private String table;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
