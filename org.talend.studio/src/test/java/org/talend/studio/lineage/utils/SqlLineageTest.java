/*
 * Checks SqlLineageExtractor's table and column lineage and SQLParser.parseTables. Aliases are
 * resolved to real tables, and subqueries and non-equality joins must not add false origins.
 */
package org.talend.studio.lineage.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.lineage.utils.SqlLineageExtractor.LineageResult;

class SqlLineageTest {

    @Test
    void extractsTableAndColumnLineage() throws Exception {
        LineageResult r = new SqlLineageExtractor()
                .extract("INSERT INTO agg (user_id, total) SELECT t.user_id, SUM(t.amount) FROM txns t GROUP BY t.user_id");
        assertEquals("agg", r.outputTable.name);
        assertEquals(List.of("txns"), r.inputTables.stream().map(t -> t.name).collect(Collectors.toList()));
        // SUM(t.amount) is traced through the alias t to txns.amount, the only origin of total.
        assertEquals("[txns.amount]", r.outputTable.columns.stream().filter(c -> c.name.equals("total")).findFirst().get()
                .sourceColumns.toString());
    }

    @Test
    void parseTablesListsTheQueryTables() {
        List<Table> tables = SQLParser.parseTables("SELECT a.id, b.name FROM sales.orders a JOIN customers b ON a.cid = b.id", false);
        // getTablePath joins schema and name, and the tables keep the order in which they appear
        // in the query.
        assertEquals(List.of("sales.orders", "customers"), tables.stream().map(Table::getTablePath).collect(Collectors.toList()));
        // Text that cannot be parsed gives an empty list instead of an exception.
        assertTrue(SQLParser.parseTables("not a statement", false).isEmpty());
    }

    @Test
    void subqueryAliasesAndNonEqualityConditionsAddNoFalseOrigins() throws Exception {
        // The subquery reuses the alias t for another table, which must not add a false origin
        // from it to a.
        LineageResult r = new SqlLineageExtractor().extract(
                "INSERT INTO out (a) SELECT t.a FROM src t JOIN (SELECT t.id FROM other t) s ON s.id = t.id");
        assertEquals("[src.a]", r.outputTable.columns.get(0).sourceColumns.toString());
        r = new SqlLineageExtractor()
                .extract("INSERT INTO out (a) SELECT s.a FROM (SELECT x.a FROM src x JOIN lim y ON x.a < y.maxa) s");
        assertEquals("[src.a]", r.outputTable.columns.get(0).sourceColumns.toString());
    }
}
