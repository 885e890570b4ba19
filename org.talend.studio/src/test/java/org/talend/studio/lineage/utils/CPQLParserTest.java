/*
 * Checks that parseTables returns the labels of node patterns that stand alone. The second case
 * compares as a set, so order across UNION parts is not asserted. Nodes joined by a relationship
 * give no labels.
 */
package org.talend.studio.lineage.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CPQLParserTest {

    @Test
    void returnsLabelsOfLoneNodePatterns() {
        assertEquals(List.of("Person"), CPQLParser.parseTables("MATCH (p:Person) WHERE p.age > 30 RETURN p.name"));
        assertEquals(Set.of("Order", "Invoice"), new HashSet<>(
                CPQLParser.parseTables("MATCH (o:Order) RETURN o.id AS id UNION MERGE (i:Invoice {id: 1}) RETURN i.id AS id")));
        assertEquals(List.of(), CPQLParser.parseTables("MATCH (a:Person)-[:KNOWS]->(b:Person) RETURN a, b"));
    }
}
