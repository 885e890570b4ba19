/*
 * Checks the type, host, port, database and schema that JDBCURLParser pulls from URLs of several
 * databases.
 */
package org.talend.studio.lineage.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JDBCURLParserTest {

    /**
     * The five parts are joined with "|", so a part that is not set shows as "null".
     */
    private static String parse(String url) {
        JDBCResult r = new JDBCURLParser(url).parse();
        return r.getType() + "|" + r.getHost() + "|" + r.getPort() + "|" + r.getDb() + "|" + r.getSchema();
    }

    @Test
    void parsesTypeHostPortDatabaseAndSchema() {
        assertEquals("mysql|dbhost|3307|sales|null", parse("jdbc:mysql://dbhost:3307/sales?useSSL=false"));
        assertEquals("postgresql|pg|5432|shop|public", parse("jdbc:postgresql://pg/shop?currentSchema=public"));
        assertEquals("oracle|ora|1521|ORCL|null", parse("jdbc:oracle:thin:@ora:1521:ORCL"));
        // A URL without the jdbc: prefix is rejected in the constructor, while an unknown database
        // type fails only in parse.
        assertThrows(IllegalArgumentException.class, () -> new JDBCURLParser("mysql://dbhost/sales"));
        assertThrows(IllegalArgumentException.class, () -> new JDBCURLParser("jdbc:unknowndb://h/d").parse());
    }

    @Test
    void oracleServiceUrlAndIngresDefaultPort() {
        assertEquals("oracle|ora|1522|svc|null", parse("jdbc:oracle:thin:@//ora:1522/svc"));
        // With no port in the Oracle service form, 1521 is filled in.
        assertEquals("oracle|ora|1521|svc|null", parse("jdbc:oracle:thin:@//ora/svc"));
        // Ingres gets the port 21071 when none is given, and the options after ";" do not end up
        // in the database name.
        assertEquals("ingres|ing|21071|db|null", parse("jdbc:ingres://ing/db;auto=multi"));
    }

    @Test
    void multiHostSnowflakeAndLocalUrls() {
        // Only the first host and port of a multi-host list are kept.
        assertEquals("mysql|h1|3306|sales|null", parse("jdbc:mysql://h1:3306,h2:3307/sales"));
        assertEquals("snowflake|acct.snowflakecomputing.com|443|DB1|PUBLIC",
                parse("jdbc:snowflake://acct.snowflakecomputing.com:443/?db=DB1&schema=PUBLIC"));
        // A URL with no host part leaves everything but the type unset.
        assertEquals("db2|null|null|null|null", parse("jdbc:db2:sample"));
    }
}
