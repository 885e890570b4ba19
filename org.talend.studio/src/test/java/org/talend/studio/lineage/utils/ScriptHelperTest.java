/*
 * Checks that config-style scripts run against a component's parameters, with the runtime log of
 * its connection used for values the component lacks. Also checks how the Aurora subtype is picked
 * from the database version.
 */
package org.talend.studio.lineage.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.studio.runtimelog.RuntimeLog;

class ScriptHelperTest {

    @Test
    void execScriptInJavaRunsCallChainsWithTheDelegateConnectionAsFallback() throws Exception {
        RuntimeLog connection = new RuntimeLog();
        // The connection log is found through its connector_id, which the input refers to in
        // P_CONNECTION.
        connection.setCustomInfo(Map.of("connector_id", "tMysqlConnection_1", "P_JDBC_URL", "jdbc:mysql://h:3307/sales"));
        List<RuntimeLog> logs = List.of(connection);
        Map<String, String> input = Map.of("connector_type", "tMysqlInput", "P_CONNECTION", "tMysqlConnection_1", "P_QUERY",
                "SELECT id FROM sales.orders");

        // The input has neither P_JDBC_URL nor P_URL, so the port 3307 can only come from the
        // connection's URL.
        assertEquals("3307", ScriptHelper.execScriptInJava("parseJDBCUrl('P_JDBC_URL', 'P_URL').getPort();", input, logs));
        // P_TABLE is missing, so the table comes from parsing P_QUERY, with the schema prefix
        // "sales." dropped.
        assertEquals("orders", ScriptHelper.execScriptInJava("parseTable('P_QUERY','P_TABLE')", input, logs));
        assertThrows(Exception.class, () -> ScriptHelper.execScriptInJava("noSuchMethod()", input, logs));
    }

    @Test
    void guessesAuroraSubTypeFromDbVersion() {
        // The subtype is the lowercased database name before the underscore in P_DB_VERSION.
        assertEquals("postgresql", ScriptHelper.guessQRIResourceSubType(
                Map.of("connector_type", "tAmazonAuroraOutput", "P_DB_VERSION", "POSTGRESQL_13")));
        assertEquals("mysql", ScriptHelper.guessQRIResourceSubType(
                Map.of("connector_type", "tAmazonAuroraOutput", "P_DB_VERSION", "MYSQL_8")));
    }
}
