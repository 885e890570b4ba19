/*
 * Turns a JDBC connection URL into a JDBCResult that holds the database type, host, port, database
 * and schema. A constructor first gets the URL, either directly or by looking up known parameter
 * keys in a component map and then in a runtime log's custom info. It rejects any value that does
 * not begin with "jdbc:". parse asks getDbType for the subprotocol, maps driver aliases onto a
 * type name, checks that name against the supported list and hands the text after "jdbc:" to one
 * per-database method. Those methods split the text on "//", "/", ":", ";" or "?", read database
 * and schema from key=value properties through parseProperties, and several supply a default port
 * when the URL names none. The url field is the only state and the constructor fixes it, so parse
 * can run more than once and builds a new result each time.
 */
package org.talend.studio.lineage.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.runtimelog.RuntimeLog;

public class JDBCURLParser {

    /**
     * Used only to log at info level when a MySQL or MariaDB URL lists more than one host.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCURLParser.class);

    private static final String JDBC_PREFIX = "jdbc:"; //$NON-NLS-1$

    private static final String JDBC_SEPARATOR = ":"; //$NON-NLS-1$

    private static final String JDBC_SUBNAME_SEPARATOR = "//"; //$NON-NLS-1$

    /**
     * A type must appear here, compared ignoring case, or parse throws before it dispatches.
     * Aliases such as "exa" or "firebirdsql" are not listed because getDbType maps them to a
     * listed name first.
     */
    private static final String[] SUPPORTED_DB_TYPES = new String[]{"mysql", "postgresql", "oracle", "sqlserver", "db2", "mariadb", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "databricks", "sybase", "informix", "greenplum", "vertica", "redshift", "ingres", "sqlite", "snowflake", "teradata", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "vectorwise", "as400", "access", "aurora", "firebird", "exasol"}; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    /**
     * A constructor sets this once and checks there that it begins with "jdbc:", so getDbType and
     * parse can strip that prefix without checking again.
     */
    private String url;

    /**
     * The map constructor looks these up in this order, first in the component map and then in the
     * runtime log, so an earlier key takes priority over a later one.
     */
    private static final String[] JDBC_URL_PARAMS = new String[]{"P_configuration.jdbcUrl", //$NON-NLS-1$
            "P_configuration.dataSet.dataStore.jdbcUrl", "P_JDBC_URL", "P_RAC_URL"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    public JDBCURLParser(Map<String, String> componentInfoMap, RuntimeLog delegatedLog) {
        if (componentInfoMap == null) {
            throw new IllegalArgumentException("Component info map cannot be null."); //$NON-NLS-1$
        }

        // The loop stops at the first key the map contains, even if its value is empty or null.
        // Later keys in the same map are then not tried, and the empty value falls through to the
        // runtime log lookup below.
        for (String param : JDBC_URL_PARAMS) {
            if (componentInfoMap.containsKey(param)) {
                url = componentInfoMap.get(param);
                break;
            }
        }

        // The log is consulted only when the map gave no usable URL and a log was passed. Its
        // custom info is searched with the same key order.
        if (StringUtils.isEmpty(url) && delegatedLog != null) {
            for (String param : JDBC_URL_PARAMS) {
                if (delegatedLog.getCustomInfo().containsKey(param)) {
                    url = delegatedLog.getCustomInfo().get(param);
                    break;
                }
            }
        }

        // When both sources fail, url is null or empty and lands here too. The message adds the
        // map's "connector_type" entry so the failing component can be identified.
        if (StringUtils.isEmpty(url) || !url.startsWith(JDBC_PREFIX)) {
            throw new IllegalArgumentException(
                    "Invalid JDBC URL: " + url + ", connector_type: " + componentInfoMap.get("connector_type")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Rejects null, empty, or any URL that does not start with "jdbc:". startsWith is
     * case-sensitive, so "JDBC:..." is refused.
     */
    public JDBCURLParser(String url) {
        this.url = url;
        if (StringUtils.isEmpty(url) || !url.startsWith(JDBC_PREFIX)) {
            throw new IllegalArgumentException("Invalid JDBC URL: " + url); //$NON-NLS-1$
        }
    }

    public JDBCResult parse() {
        JDBCResult result = new JDBCResult();
        // getDbType returns null when the text after "jdbc:" is made only of colons.
        // isSupportedDbType rejects null, so the exception below is thrown before the switch
        // dereferences the type.
        String type = getDbType();

        String workingUrl = url.substring(JDBC_PREFIX.length());

        if (!isSupportedDbType(type)) {
            throw new IllegalArgumentException("Unsupported DB type in JDBC URL: " + type); //$NON-NLS-1$
        }

        switch (type.toLowerCase()) {
            case "mariadb": //$NON-NLS-1$
                result = parseMariaDBUrl(workingUrl, type);
                break;
            case "databricks": //$NON-NLS-1$
                result = parseDataBricksUrl(workingUrl, type);
                break;
            case "mysql": //$NON-NLS-1$
                // jdbc:mysql://[host]:[port],[host]:[port].../[database]?[property=value]
                // [property]: user, password
                result = parseMysqlUrl(workingUrl, type);
                break;
            case "sqlserver": //$NON-NLS-1$
                result = parseSqlServerUrl(workingUrl, type);
                break;
            case "oracle": //$NON-NLS-1$
                result = parseOracleUrl(workingUrl, type);
                break;
            case "sybase": //$NON-NLS-1$
                result = parseSybaseUrl(workingUrl, type);
                break;
            case "informix": //$NON-NLS-1$
                result = parseInformixUrl(workingUrl, type);
                break;
            case "db2": //$NON-NLS-1$
                result = parseDB2Url(workingUrl, type);
                break;
            case "greenplum": //$NON-NLS-1$
                result = parseGreenplumUrl(workingUrl, type);
                break;
            case "postgresql": //$NON-NLS-1$
                result = parsePostgresqlUrl(workingUrl, type);
                break;
            case "vertica": //$NON-NLS-1$
                result = parseVerticaUrl(workingUrl, type);
                break;
            case "redshift": //$NON-NLS-1$
                // jdbc:redshift://[host]:[port]/[database]
                result = parseRedshiftUrl(workingUrl, type);
                break;
            case "ingres": //$NON-NLS-1$
                // jdbc:ingres://host:port/database;attr=value;attr=value...
                result = parseIngresUrl(workingUrl, type);
                break;
            case "as400": //$NON-NLS-1$
                result = parseAS400Url(workingUrl, type);
                break;
            case "access": //$NON-NLS-1$
                result = parseAccessUrl(workingUrl, type);
                break;
            case "sqlite": //$NON-NLS-1$
                result = parseSQLiteUrl(workingUrl, type);
                break;
            case "snowflake": //$NON-NLS-1$
                result = parseSnowflakeUrl(workingUrl, type);
                break;
            case "teradata": //$NON-NLS-1$
                result = parseTeradataUrl(workingUrl, type);
                break;
            case "exasol": //$NON-NLS-1$
                result = parseExasolUrl(workingUrl, type);
                break;
            case "vectorwise": //$NON-NLS-1$
                result = parseVectorwiseUrl(workingUrl, type);
                break;
            case "firebird": //$NON-NLS-1$
                result = parseFirebirdUrl(workingUrl, type);
                break;
            // Every supported type without a case above, e.g. aurora, is parsed
            // generically. The port stays null when the URL has none.
            default:
                result = parseUrlDefault(workingUrl, type);
                break;
        }

        return result;

    }

    protected JDBCResult parseIngresUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:ingres://host:port/database;attr=value;attr=value...
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            // Attributes are dropped before the split on "/", so a "/" inside an attribute value
            // cannot end up as the database name.
            if (subnamePart.contains(";")) { //$NON-NLS-1$
                subnamePart = subnamePart.split(";")[0]; //$NON-NLS-1$
            }

            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }
        }
        if (result.getPort() == null) {
            result.setPort("21071"); //$NON-NLS-1$
        }

        return result;
    }

    protected String getDbType() {
        String workingUrl = url.substring(JDBC_PREFIX.length());

        // String.split drops trailing empty strings, so parts is empty only when the text is all
        // colons. "jdbc:" alone gives [""] and thus an empty type, which parse rejects.
        String[] parts = workingUrl.split(JDBC_SEPARATOR);

        if (parts.length > 0) {
            String type = parts[0];

            if (StringUtils.equals(type, "informix-sqli")) { //$NON-NLS-1$
                type = "informix"; //$NON-NLS-1$
            } else if (StringUtils.equals(type, "jtds")) { //$NON-NLS-1$
                // With no second part, as in "jdbc:jtds", the alias itself is returned; it is not
                // in the supported list, so parse throws.
                if (parts.length > 1) {
                    type = parts[1];
                }
            } else if (StringUtils.equals(type, "pivotal")) { //$NON-NLS-1$
                if (parts.length > 1) {
                    type = parts[1];
                }
            } else if (StringUtils.equals(type, "sqlanywhere")) { //$NON-NLS-1$
                type = "sybase"; //$NON-NLS-1$
            } else if (StringUtils.equals(type, "exa")) { //$NON-NLS-1$
                type = "exasol"; //$NON-NLS-1$
            } else if (StringUtils.equals(type, "aws-wrapper")) { //$NON-NLS-1$
                if (parts.length > 1) {
                    type = parts[1];
                }
            } else if (StringUtils.equals(type, "ucanaccess")) { //$NON-NLS-1$
                type = "access"; //$NON-NLS-1$
            } else if (StringUtils.equals(type, "firebirdsql")) { //$NON-NLS-1$
                type = "firebird"; //$NON-NLS-1$
            }
            return type;
        }

        // Reached only when split produced no parts, which parse treats as an unsupported type.
        return null;
    }

    /**
     * The port is always the fixed value; a port in the host part is left out of the host. db
     * and schema come from the query after "?", split on "&".
     */
    protected JDBCResult parseSnowflakeUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:snowflake://<account-id>.snowflakecomputing.com:443/?_...<connection_property>=<value>...
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            String[] hostAndProps = subnamePart.split("/"); //$NON-NLS-1$
            String hostPart = hostAndProps[0].split(JDBC_SEPARATOR)[0];

            result.setHost(hostPart);
            result.setPort("443"); //$NON-NLS-1$

            if (hostAndProps.length > 1) {
                String propertiesPart = hostAndProps[1];
                // Text before "?" in that segment is discarded; without a "?" the whole segment is
                // parsed as properties. Keys come back lowercased, so "DB=" and "db=" both match.
                if (propertiesPart.contains("?")) { //$NON-NLS-1$
                    propertiesPart = propertiesPart.split("\\?")[1]; //$NON-NLS-1$
                }
                Map<String, String> pros = parseProperties(propertiesPart, "&"); //$NON-NLS-1$
                if (pros.containsKey("db")) { //$NON-NLS-1$
                    result.setDb(pros.get("db")); //$NON-NLS-1$
                }
                if (pros.containsKey("schema")) { //$NON-NLS-1$
                    result.setSchema(pros.get("schema")); //$NON-NLS-1$
                }
            }
        }
        return result;
    }

    protected JDBCResult parseTeradataUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:teradata://<your-teradata-server>/CHARSET=UTF16,TYPE=FASTEXPORT
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            String[] hostAndProps = subnamePart.split("/"); //$NON-NLS-1$
            String hostPart = hostAndProps[0];

            result.setHost(hostPart);

            // Set before the properties are read, so a "dbs_port" property can overwrite it.
            result.setPort("1025"); //$NON-NLS-1$

            if (hostAndProps.length > 1) {
                String propertiesPart = hostAndProps[1];
                Map<String, String> pros = parseProperties(propertiesPart, ","); //$NON-NLS-1$
                if (pros.containsKey("database")) { //$NON-NLS-1$
                    result.setDb(pros.get("database")); //$NON-NLS-1$
                }
                if (pros.containsKey("dbs_port")) { //$NON-NLS-1$
                    result.setPort(pros.get("dbs_port")); //$NON-NLS-1$
                }

            }
        }
        return result;
    }

    /**
     * Generic host[:port]/database parse, with 4803 filled in when the host part has no port.
     * Without "//", only the type and this default port are set.
     */
    protected JDBCResult parseVectorwiseUrl(String workingUrl, String dbType) {
        JDBCResult result = parseUrlDefault(workingUrl, dbType);
        if (result.getPort() == null) {
            result.setPort("4803"); //$NON-NLS-1$
        }
        return result;
    }

    protected JDBCResult parseAS400Url(String workingUrl, String dbType) {
        JDBCResult result = parseUrlDefault(workingUrl, dbType);
        if (result.getPort() == null) {
            result.setPort("446"); //$NON-NLS-1$
        }
        return result;
    }

    protected JDBCResult parseAccessUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);
        // jdbc:ucanaccess://<path-to-your-data-file-directory>;<connection-property-list>
        String subnamePart = workingUrl.substring("ucanaccess:".length()); //$NON-NLS-1$
        if (subnamePart.contains(";")) { //$NON-NLS-1$
            subnamePart = subnamePart.split(";")[0]; //$NON-NLS-1$
        }
        result.setDb(subnamePart);

        return result;
    }

    protected JDBCResult parseAuroraUrl(String workingUrl, String dbType) {
        // jdbc:aws-wrapper:mysql://localhost/mydb
        workingUrl = JDBC_PREFIX + workingUrl;
        String subnamePart = workingUrl.substring((JDBC_PREFIX + "aws-wrapper:").length()); //$NON-NLS-1$

        JDBCResult result = parseUrlDefault(subnamePart, dbType);
        if (result.getPort() == null) {
            if (StringUtils.equalsIgnoreCase(dbType, "mysql")) { //$NON-NLS-1$
                result.setPort("3306"); //$NON-NLS-1$
            } else if (StringUtils.equalsIgnoreCase(dbType, "postgresql")) { //$NON-NLS-1$
                result.setPort("5432"); //$NON-NLS-1$
            }
        }

        return result;
    }

    protected JDBCResult parseFirebirdUrl(String workingUrl, String dbType) {
        JDBCResult result = parseUrlDefault(workingUrl, dbType);
        if (result.getPort() == null) {
            result.setPort("3050"); //$NON-NLS-1$
        }
        return result;
    }

    protected JDBCResult parseExasolUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:exa://<your-exasol-server>:<port>;schema=<your-schema>;<properties>
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            String[] hostPortAndProps = subnamePart.split(";"); //$NON-NLS-1$
            String hostPortPart = hostPortAndProps[0];

            if (hostPortPart.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPortPart.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPortPart);
                result.setPort("8563"); //$NON-NLS-1$
            }

            // A limit of 2 keeps everything after the first ";" together for parseProperties.
            // Without a ";", an empty string is passed, which yields an empty map.
            Map<String, String> pros = parseProperties(subnamePart.contains(";") ? subnamePart.split(";", 2)[1] : StringUtils.EMPTY, ";"); //$NON-NLS-1$ //$NON-NLS-2$
            if (pros.containsKey("database")) { //$NON-NLS-1$
                result.setDb(pros.get("database")); //$NON-NLS-1$
            }
            if (pros.containsKey("schema")) { //$NON-NLS-1$
                result.setSchema(pros.get("schema")); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * H2 over TCP: reads host[:port] after "//" and takes the first path segment after it as db.
     * No default port is applied, so the port stays unset unless the URL gives one.
     */
    protected JDBCResult parseH2Url(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:h2:tcp://localhost/projects/inventory
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];
            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }
        }
        return result;
    }

    /**
     * The file path after "sqlite:" is stored as host, not db. "sqlite:/var/data/app.db" gives
     * host "/var/data/app.db" and leaves port and db unset.
     */
    protected JDBCResult parseSQLiteUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:sqlite:/path/to/your/sqlite/database/file.db
        String subnamePart = workingUrl.substring("sqlite:".length()); //$NON-NLS-1$
        result.setHost(subnamePart);

        return result;
    }

    protected JDBCResult parseUrlDefault(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];
            // "[\\?;]" is a regex character class, so split cuts at whichever of "?" or ";" comes
            // first.
            if (subnamePart.contains("?") || subnamePart.contains(";")) { //$NON-NLS-1$ //$NON-NLS-2$
                subnamePart = subnamePart.split("[\\?;]")[0]; //$NON-NLS-1$
            }
            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            // Only the first two ":"-separated pieces are used; anything after a second ":" is
            // ignored.
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }
        }
        return result;
    }

    private JDBCResult parseRedshiftUrl(String workingUrl, String dbType) {
        JDBCResult result = parseUrlDefault(workingUrl, dbType);
        if (result.getPort() == null) {
            result.setPort("5439"); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Generic parse with port 5433 when the host part has none.
     */
    private JDBCResult parseVerticaUrl(String workingUrl, String dbType) {
        JDBCResult result = parseUrlDefault(workingUrl, dbType);
        if (result.getPort() == null) {
            result.setPort("5433"); //$NON-NLS-1$
        }
        return result;
    }

    private JDBCResult parsePostgresqlUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:postgresql://localhost:5432/testdb?currentSchema=test_schema
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];
            if (subnamePart.contains("?")) { //$NON-NLS-1$
                subnamePart = subnamePart.split("\\?")[0]; //$NON-NLS-1$
            }
            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
                result.setPort("5432"); //$NON-NLS-1$
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }

            // The query comes from the whole workingUrl, not the trimmed subname. parseProperties
            // lowercases keys, which is why the lookup uses "currentschema".
            if (workingUrl.contains("?")) { //$NON-NLS-1$
                String propertiesPart = workingUrl.split("\\?")[1]; //$NON-NLS-1$
                Map<String, String> pros = parseProperties(propertiesPart, "&"); //$NON-NLS-1$
                if (pros.containsKey("currentschema")) { //$NON-NLS-1$
                    result.setSchema(pros.get("currentschema")); //$NON-NLS-1$
                }
            }
        }
        return result;
    }

    private JDBCResult parseGreenplumUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:pivotal:greenplum://;Database=<database_name>
        String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

        String[] hostPortAndProps = subnamePart.split(";"); //$NON-NLS-1$
        String hostPortPart = hostPortAndProps[0];

        if (hostPortPart.contains(JDBC_SEPARATOR)) {
            String[] hostPortParts = hostPortPart.split(JDBC_SEPARATOR);
            result.setHost(hostPortParts[0]);
            result.setPort(hostPortParts[1]);
        } else {
            result.setHost(hostPortPart);
            result.setPort("5432"); //$NON-NLS-1$
        }

        Map<String, String> pros = parseProperties(subnamePart.contains(";") ? subnamePart.split(";", 2)[1] : StringUtils.EMPTY, ";"); //$NON-NLS-1$ //$NON-NLS-2$
        if (pros.containsKey("databasename")) { //$NON-NLS-1$
            result.setDb(pros.get("databasename")); //$NON-NLS-1$
        }

        return result;
    }

    private JDBCResult parseDB2Url(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);
        if (!workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            return result;
        }

        String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];
        String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

        String hostPort = hostPortDb[0];
        if (hostPort.contains(JDBC_SEPARATOR)) {
            String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
            result.setHost(hostPortParts[0]);
            result.setPort(hostPortParts[1]);
        } else {
            result.setHost(hostPort);
            result.setPort("50000"); //$NON-NLS-1$
        }
        return result;
    }

    private JDBCResult parseInformixUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

        // jdbc:informix-sqli://123.45.67.890:1538/testdb:INFORMIXSERVER=myserver
        // jdbc:informix-sqli://[::1]:1538/testdb:INFORMIXSERVER=myserver
        if (subnamePart.contains("/")) { //$NON-NLS-1$
            String[] hostPortDBParts = subnamePart.split("/"); //$NON-NLS-1$

            if (hostPortDBParts[0].contains(JDBC_SEPARATOR)) {
                String[] hostPorts = hostPortDBParts[0].split(JDBC_SEPARATOR);
                result.setHost(hostPorts[0]);
                result.setPort(hostPorts[1]);
            } else {
                result.setHost(hostPortDBParts[0]);
                result.setPort("1526"); //$NON-NLS-1$
            }

            // Only the text before the first ":" in the database segment is kept as db.
            if (hostPortDBParts.length > 1) {
                if (hostPortDBParts[1].contains(JDBC_SEPARATOR)) {
                    String[] dbAndProps = hostPortDBParts[1].split(JDBC_SEPARATOR);
                    result.setDb(dbAndProps[0]);
                } else {
                    result.setDb(hostPortDBParts[1]);
                }
            }
        }

        return result;
    }

    private JDBCResult parseSybaseUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        if (workingUrl.startsWith("sybase:Tds:")) { //$NON-NLS-1$
            // jdbc:sybase:Tds:[host]:[port]/[database]
            String subnamePart = workingUrl.substring("sybase:Tds:".length()); //$NON-NLS-1$
            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
                result.setPort("2638"); //$NON-NLS-1$
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }
        } else if (workingUrl.startsWith("sqlanywhere:")) { //$NON-NLS-1$
            // jdbc:sqlanywhere:host=[host]:[port];databasename=[db]
            String subnamePart = workingUrl.substring("sqlanywhere:".length()); //$NON-NLS-1$
            // Keys are lowercased by parseProperties, so "Host=sa1:2638;DatabaseName=demo" is read
            // as host sa1, port 2638, db demo.
            Map<String, String> props = parseProperties(subnamePart, ";"); //$NON-NLS-1$
            if (props.containsKey("host")) { //$NON-NLS-1$
                String hostPort = props.get("host"); //$NON-NLS-1$
                if (hostPort.contains(JDBC_SEPARATOR)) {
                    String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                    result.setHost(hostPortParts[0]);
                    result.setPort(hostPortParts[1]);
                } else {
                    result.setHost(hostPort);
                    result.setPort("2638"); //$NON-NLS-1$
                }
            }
            if (props.containsKey("databasename")) { //$NON-NLS-1$
                result.setDb(props.get("databasename")); //$NON-NLS-1$
            }
        } else if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];
            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
                result.setPort("2638"); //$NON-NLS-1$
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }
        }
        return result;
    }

    /**
     * Everything after the first "@" is treated as the address. The "thin:" part and any
     * "user/password" before "@" are skipped, and a "?" query is cut off. A URL with no "@" yields
     * only the type.
     */
    private JDBCResult parseOracleUrl(String workingUrl, String dbType) {
        final String ORACLE_SUBNAME_SEPARATOR = "@"; //$NON-NLS-1$

        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:oracle:thin + [username/password@]:[host]:[port]:[sid] or jdbc:oracle:thin + [username/password@]//[host]:[port]/[sid]
        if (workingUrl.contains(ORACLE_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(ORACLE_SUBNAME_SEPARATOR)[1];
            if (subnamePart.contains("?")) { //$NON-NLS-1$
                subnamePart = subnamePart.split("\\?")[0]; //$NON-NLS-1$
            }
            // Service-name form: "//orahost:1522/ORCLPDB" splits on runs of "/" into ["",
            // "orahost:1522", "ORCLPDB"], which gives host orahost, port 1522, db ORCLPDB. The
            // port defaults to 1521.
            if (subnamePart.startsWith("/")) { //$NON-NLS-1$
                String[] hostPortDb = subnamePart.split("/+"); //$NON-NLS-1$
                // hostPortDb[0] is ""
                String hostPort = hostPortDb[1];
                if (hostPort.contains(JDBC_SEPARATOR)) {
                    String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                    result.setHost(hostPortParts[0]);
                    result.setPort(hostPortParts[1]);
                } else {
                    result.setHost(hostPort);
                    result.setPort("1521"); //$NON-NLS-1$
                }

                if (hostPortDb.length > 2) {
                    result.setDb(hostPortDb[2]);
                }
            } else {
                // [host]:[port]:[sid]
                String[] hostPortDb = subnamePart.split(JDBC_SEPARATOR);
                // SID form: "orahost:1521:ORCL" gives host, port and db from three pieces, and a
                // bare "orahost" gets port 1521. There are zero pieces only when the subname
                // consists solely of ":" characters; the raw text is then kept as host.
                if (hostPortDb.length >= 2) {
                    result.setHost(hostPortDb[0]);
                    result.setPort(hostPortDb[1]);
                    if (hostPortDb.length > 2) {
                        result.setDb(hostPortDb[2]);
                    }
                } else if (hostPortDb.length >= 1) {
                    result.setHost(hostPortDb[0]);
                    result.setPort("1521"); //$NON-NLS-1$
                } else {
                    result.setHost(subnamePart);
                }
            }
        }
        return result;
    }

    private JDBCResult parseSqlServerUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR) && workingUrl.startsWith("sqlserver:")) { //$NON-NLS-1$
            // jdbc:sqlserver://[serverName[\instanceName][:portNumber]][;property=value[;property=value]]
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            String[] hostPortAndProps = subnamePart.split(";"); //$NON-NLS-1$
            String hostPortPart = hostPortAndProps[0];

            if (hostPortPart.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPortPart.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPortPart);
                result.setPort("1433"); //$NON-NLS-1$
            }

            Map<String, String> pros = parseProperties(subnamePart.contains(";") ? subnamePart.split(";", 2)[1] : StringUtils.EMPTY, ";"); //$NON-NLS-1$ //$NON-NLS-2$
            if (pros.containsKey("databasename")) { //$NON-NLS-1$
                result.setDb(pros.get("databasename")); //$NON-NLS-1$
            } else if (pros.containsKey("database")) { //$NON-NLS-1$
                result.setDb(pros.get("database")); //$NON-NLS-1$
            }
            if (pros.containsKey("servername")) { //$NON-NLS-1$
                result.setHost(pros.get("servername")); //$NON-NLS-1$
            }
            if (pros.containsKey("server")) { //$NON-NLS-1$
                result.setHost(pros.get("server")); //$NON-NLS-1$
            }
            if (pros.containsKey("instancename")) { //$NON-NLS-1$
                result.setHost(result.getHost() + "\\" + pros.get("instancename")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (pros.containsKey("portnumber")) { //$NON-NLS-1$
                result.setPort(pros.get("portnumber")); //$NON-NLS-1$
            }

        } else if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR) && workingUrl.startsWith("jtds:")) { //$NON-NLS-1$
            // jdbc:jtds:[server_type]://[host]:[port]/[database]
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$
            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
                result.setPort("1433"); //$NON-NLS-1$
            }

            if (hostPortDb.length > 1) {
                // The jTDS database segment may carry ";"-separated properties; only the text
                // before the first ";" is kept.
                result.setDb(hostPortDb[1].split(";")[0]); //$NON-NLS-1$
            }
        }

        return result;
    }

    protected JDBCResult parseMysqlUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);
        // jdbc:mysql://[host]:[port],[host]:[port].../[database]?[property=value]
        // [property]: user, password
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            if (subnamePart.contains("?")) { //$NON-NLS-1$
                subnamePart = subnamePart.split("\\?")[0]; //$NON-NLS-1$
            }

            // This comma split only decides whether to log; the host is chosen further down.
            String[] hostPortDBs = subnamePart.split(","); //$NON-NLS-1$
            if (hostPortDBs.length > 1) {
                LOGGER.info("Multiple hosts detected in MySQL JDBC URL, using the first one for lineage: {}", subnamePart); //$NON-NLS-1$
            }

            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            // A leading "(" marks the key=value form, which contains commas of its own. The host
            // part is then cut at its first ")" instead of at ","; otherwise the first
            // comma-separated entry is taken.
            String hostPort = hostPortDb[0].startsWith("(") ? hostPortDb[0].substring(0, hostPortDb[0].indexOf(")") + 1) : hostPortDb[0].split(",")[0]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (hostPort.startsWith("address=(") && hostPort.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
                // address=(host=dbhost)(port=3306)
                String address = hostPort.substring("address=(".length(), hostPort.indexOf(")")); //$NON-NLS-1$ //$NON-NLS-2$
                if (address.startsWith("host=")) { //$NON-NLS-1$
                    String hostPart = address.substring("host=".length()); //$NON-NLS-1$
                    result.setHost(hostPart);
                }
                if (hostPort.contains("(port=")) { //$NON-NLS-1$
                    String portPart = hostPort.substring(hostPort.indexOf("(port=") + "(port=".length()); //$NON-NLS-1$ //$NON-NLS-2$
                    portPart = portPart.substring(0, portPart.indexOf(")")); //$NON-NLS-1$
                    result.setPort(portPart);
                }
            } else if (hostPort.startsWith("(")) { //$NON-NLS-1$
                // (host=127.0.0.1,port=3306,user=hr,password=***)
                String innerPart = hostPort.substring(1, hostPort.length() - 1);
                Map<String, String> props = parseProperties(innerPart, ","); //$NON-NLS-1$
                if (props.containsKey("host")) { //$NON-NLS-1$
                    result.setHost(props.get("host")); //$NON-NLS-1$
                }
                if (props.containsKey("port")) { //$NON-NLS-1$
                    result.setPort(props.get("port")); //$NON-NLS-1$
                }
            } else if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }

            // Applied after every notation, so any form that lacks a port gets 3306.
            if (result.getPort() == null) {
                result.setPort("3306"); //$NON-NLS-1$
            }
        }
        return result;
    }

    protected JDBCResult parseDataBricksUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);
        // databricks://<security-and-cluster-and-database-properties>
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];
            if (subnamePart.contains(";")) { //$NON-NLS-1$
                subnamePart = subnamePart.split(";")[0]; //$NON-NLS-1$
            }

            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            String hostPort = hostPortDb[0];
            if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
                result.setPort("443"); //$NON-NLS-1$
            }

            if (hostPortDb.length > 1) {
                result.setSchema(hostPortDb[1]);
            }

            // A limit of 2 keeps every property after the first ";" together. Keys arrive
            // lowercased, hence lookups such as "conncatalog".
            Map<String, String> pros = parseProperties(workingUrl.contains(";") ? workingUrl.split(";", 2)[1] : StringUtils.EMPTY, ";"); //$NON-NLS-1$ //$NON-NLS-2$
            if (pros.containsKey("conncatalog")) { //$NON-NLS-1$
                result.setDb(pros.get("conncatalog")); //$NON-NLS-1$
            } else if (pros.containsKey("catalog")) { //$NON-NLS-1$
                result.setDb(pros.get("catalog")); //$NON-NLS-1$
            }
            if (pros.containsKey("connschema")) { //$NON-NLS-1$
                result.setSchema(pros.get("connschema")); //$NON-NLS-1$
            } else if (pros.containsKey("schema")) { //$NON-NLS-1$
                result.setSchema(pros.get("schema")); //$NON-NLS-1$
            }
        }

        return result;
    }

    /**
     * Splits on the delimiter, which String.split treats as a regex; the delimiters passed here
     * (";", "&", ",") have no special meaning in a regex. Pieces without "=" are skipped, keys are
     * lowercased, and values are kept as written. A repeated key keeps its last value, and null or
     * empty input returns an empty map.
     */
    protected Map<String, String> parseProperties(String propertiesPart, String delimiter) {
        // user=root;password=123456
        // databasename=AppDB
        // dbis_spark_database=test_sch
        Map<String, String> properties = new HashMap<>();
        if (StringUtils.isEmpty(propertiesPart)) {
            return properties;
        }
        String[] props = propertiesPart.split(delimiter);
        for (String prop : props) {
            if (prop.contains("=")) { //$NON-NLS-1$
                // A limit of -1 keeps a trailing empty value, so "password=" maps to "" instead of
                // yielding a one-element array with no index 1.
                String[] keyValue = prop.split("=", -1); //$NON-NLS-1$
                properties.put(keyValue[0].toLowerCase(), keyValue[1]);
            }
        }
        return properties;
    }

    protected JDBCResult parseMariaDBUrl(String workingUrl, String dbType) {
        JDBCResult result = new JDBCResult();
        result.setType(dbType);

        // jdbc:mariadb://host:port/data
        // jdbc:mariadb:loadbalance://server1[3306],server2[3307]/db
        if (workingUrl.contains(JDBC_SUBNAME_SEPARATOR)) {
            String subnamePart = workingUrl.split(JDBC_SUBNAME_SEPARATOR)[1];

            if (subnamePart.contains("?")) { //$NON-NLS-1$
                subnamePart = subnamePart.split("\\?")[0]; //$NON-NLS-1$
            }

            String[] hostPortDBs = subnamePart.split(","); //$NON-NLS-1$
            if (hostPortDBs.length > 1) {
                LOGGER.info("Multiple hosts detected in MariaDB JDBC URL, using the first one for lineage: {}", subnamePart); //$NON-NLS-1$
            }

            String[] hostPortDb = subnamePart.split("/"); //$NON-NLS-1$

            // The first comma-separated entry before "/" is the host used, and the port falls back
            // to 3306 below when that entry has none.
            String hostPort = hostPortDb[0].split(",")[0]; //$NON-NLS-1$
            if (hostPort.startsWith("address=(") && hostPort.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
                // address=(host=dbhost)(port=3306)
                String address = hostPort.substring("address=(".length(), hostPort.indexOf(")")); //$NON-NLS-1$ //$NON-NLS-2$
                if (address.startsWith("host=")) { //$NON-NLS-1$
                    String hostPart = address.substring("host=".length()); //$NON-NLS-1$
                    result.setHost(hostPart);
                }
                if (hostPort.contains("(port=")) { //$NON-NLS-1$
                    String portPart = hostPort.substring(hostPort.indexOf("(port=") + "(port=".length()); //$NON-NLS-1$ //$NON-NLS-2$
                    portPart = portPart.substring(0, portPart.indexOf(")")); //$NON-NLS-1$
                    result.setPort(portPart);
                }
            } else if (hostPort.contains(JDBC_SEPARATOR)) {
                String[] hostPortParts = hostPort.split(JDBC_SEPARATOR);
                result.setHost(hostPortParts[0]);
                result.setPort(hostPortParts[1]);
            } else {
                result.setHost(hostPort);
            }

            if (hostPortDb.length > 1) {
                result.setDb(hostPortDb[1]);
            }

            if (result.getPort() == null) {
                result.setPort("3306"); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * Membership test that ignores case. A null type returns false, since equalsIgnoreCase(null)
     * is false.
     */
    protected boolean isSupportedDbType(String type) {
        for (String dbType : SUPPORTED_DB_TYPES) {
            if (dbType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

}
