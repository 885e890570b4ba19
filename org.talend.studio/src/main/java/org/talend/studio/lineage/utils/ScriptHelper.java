/*
 * Resolves lineage details for one component (table, schema, database name, host, port, container,
 * endpoint and subtype) from its customInfo map of parameter values. When a value is missing, the
 * code falls back to the customInfo of a delegate connection log found in the runtime log list.
 * That log is located through P_CONNECTION or the referenced component instance id, or else by
 * matching this component's P_DESTINATION against another log's P_ORIGIN. Query text goes to
 * SQLParser or CPQLParser, and JDBC URLs go to JDBCURLParser; the first parsed table wins.
 * execScriptInJava lets callers name these methods in a string that is evaluated by reflection on
 * a new instance, whose two fields are set only by the constructor.
 */
package org.talend.studio.lineage.utils;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.ConfigUtil;
import org.talend.studio.lineage.model.ConnectorKind;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.runtimelog.RuntimeLog;
import org.talend.studio.runtimelog.RuntimeLogUtil;

public class ScriptHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptHelper.class);
    

    /**
     * Keys are substrings looked for in the connector type by guessQRIResourceSubType, and the
     * lowercased value becomes the subtype. This lookup runs before the AmazonAurora, ELT and
     * ConnectorKind rules.
     */
    public static final Map<String,String> AMAZON_DATABASE_SUBTYPES = new HashMap<String,String>();
    
    static{
        AMAZON_DATABASE_SUBTYPES.put("AmazonOracle", "Oracle");
        AMAZON_DATABASE_SUBTYPES.put("AmazonMysql", "Mysql");
    }

    /**
     * Key under which customInfo holds the component type name that isDBRow, isSchemaDB,
     * updateResultType and the subtype guessing test.
     */
    public static final String CONNECTOR_TYPE = "connector_type";
    
    /**
     * Group 1 is the lazily matched text between "tELT" and "Map", with an optional "Unite" left
     * out. For example, "tELTFooMap" and "tELTFooUniteMap" both give "Foo", which
     * guessQRIResourceSubType lowercases to "foo".
     */
    public static final Pattern ELT_CONNECTOR_TYPE = Pattern.compile("tELT(.+?)(?:Unite)?(Map)");
    
    public static final Pattern DBROW_CONNECTOR_TYPE = Pattern.compile("t(.+?)(Row)");
    
    /**
     * isSchemaDB compares these as lowercased substrings of the connector type, so an entry
     * matches anywhere in the name; for example, "gbq" inside a longer type still counts.
     */
    private static final String[] SCHEMA_DB_NAMES = {
            "Sybase", "MSSql", "Sqlserver", "Oracle", "Redshift", "Postgresql", "Postgres",
            "DB2", "Greenplum", "Informix", "Vertica", "Couchbase", "Solr", "BigQuery", "gbq", "SAPHana",
            "AzureSynapse", "Snowflake", "Exasol", "deltalake"};

    /**
     * isQuotedTableName only tests these as prefixes; no closing quote is checked.
     */
    private static final String[] TABLE_NAME_QUOTES = {"`", "\"", "["};
    
    /**
     * Exact, case-sensitive names that end in "Row" but that isDBRow must still reject.
     */
    public static final String[] DBROW_COMPONENTS_EXCLUDES = {
        "tAggregateRow",
        "tFilterRow",
        "tLogRow",
        "tRowGenerator",
        "tFileInputFullRow",
        "tJavaRow",
        "tExtractFullRow",
        "tSortRow",
        "tUniqRow",
        "tSplitRow"};
    
    /**
     * Parameter values of the component being resolved. Instance lookups read this map first and
     * consult the delegate log's map only as a fallback.
     */
    private Map<String, String> customInfo;

    /**
     * All runtime logs. They are searched for the delegate connection of this component.
     */
    private List<RuntimeLog> logs;

    public ScriptHelper(Map<String, String> customInfos, List<RuntimeLog> logs) {
        this.customInfo = customInfos;
        this.logs = logs;
    }
    
    /**
     * Starts from the default table name and the db name read straight from customInfo. If the
     * query parameter holds non-blank text, the first table name from CPQLParser replaces the
     * default name, while the db name is never taken from the query. No delegate fallback is used
     * here, and a blank parameter name skips its lookup.
     */
    public Table parseCPQLTable(String queryParamName, String defaultTableParamName, String dbParamName) {
        Table dt = new Table();
        
        if (!StringUtils.isBlank(defaultTableParamName)) {
            dt.setName(customInfo.get(defaultTableParamName));
        }
        
        if (!StringUtils.isBlank(dbParamName)) {
            dt.setDbName(customInfo.get(dbParamName));
        }
        
        // Without a query name or query text, the defaults set above are returned unchanged.
        if (StringUtils.isBlank(queryParamName)) {
            return dt;
        }
        
        String sqlQuery = customInfo.get(queryParamName);
        if (StringUtils.isBlank(sqlQuery)) {
            return dt;
        }
        
        List<String> tables = CPQLParser.parseTables(sqlQuery);
        if (!tables.isEmpty()) {
            dt.setName(tables.get(0));
        }                
        
        return dt;
    }
    
    public Table parseTableWithSchema(String queryParamName, String schemaParamName, String defaultTableParamName) {
        // Each single name becomes a one-element array; a null name yields [null], which
        // resolveParamsValue skips as blank.
        return parseTableWithSchemaWithParams(new String[] {queryParamName}, new String[] {schemaParamName}, new String[] {defaultTableParamName});
    }
    
    /**
     * Returns on the first listed name contained in the lowercased type. For example,
     * "tPostgresqlInput" contains "postgresql" and gives true. connectorType must be non-null,
     * because toLowerCase is called on it.
     */
    public static boolean isSchemaDB(String connectorType) {
        boolean isSchemaDB = false;

        for (String schemaDB : SCHEMA_DB_NAMES) {
            if (StringUtils.contains(connectorType.toLowerCase(), schemaDB.toLowerCase())) {
                isSchemaDB = true;
                break;
            }
        }

        return isSchemaDB;
    }
    
    /**
     * Case-insensitive substring test; a null type gives false.
     */
    public static boolean isOracleDB(String connectorType) {
        return StringUtils.containsIgnoreCase(connectorType, "Oracle");
    }
    
    /**
     * Uses only this component's connector type, never the delegate's.
     */
    private boolean isSchemaDB() {
        String connectorType = customInfo.get(CONNECTOR_TYPE);
        return isSchemaDB(connectorType);
    }
    
    /**
     * A null name gives false, because StringUtils.startsWith treats null as no match.
     */
    public static boolean isQuotedTableName(String tableName) {
        for (String quote : TABLE_NAME_QUOTES) {
            if(StringUtils.startsWith(tableName, quote)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A type ending in "Row" counts unless it exactly matches an exclusion. For example, "tFooRow"
     * gives true, "tSortRow" gives false, and a null type gives false.
     */
    public boolean isDBRow() {
        String connectorType = customInfo.get(CONNECTOR_TYPE);
        if (StringUtils.endsWith(connectorType, "Row")) {
            for (String exclude : DBROW_COMPONENTS_EXCLUDES) {
                if (StringUtils.equals(connectorType, exclude)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }    
    
    /**
     * Defaults come first: the table name and the schema are resolved from the parameter lists.
     * The first table parsed from the query then overrides them field by field, but only with
     * non-empty values, so an empty parsed name keeps the default.
     */
    public Table parseTableWithSchemaWithParams(String[] queryParamNames, String[] schemaParamNames,
            String[] defaultTableParamNames) {
        Table dt = new Table();

        String tableName = resolveParamsValue(defaultTableParamNames);
        if (tableName != null) {
            dt.setName(tableName);
        }

        String schemaName = resolveParamsValue(schemaParamNames);
        // A schema parameter is kept only for connector types listed in SCHEMA_DB_NAMES.
        if (schemaName != null && isSchemaDB()) {
            dt.setSchema(schemaName);
        }

        // A blank or missing query ends resolution with just the parameter defaults.
        String sqlQuery = resolveParamsValue(queryParamNames);
        if (StringUtils.isBlank(sqlQuery)) {
            return dt;
        }

        // isDBRow is recomputed from the connector type on every call and passed along with the
        // query.
        List<Table> tables = SQLParser.parseTables(sqlQuery, isDBRow());
        if (!tables.isEmpty()) {
            if (!StringUtils.isEmpty(tables.get(0).getName())) {
                dt.setName(tables.get(0).getName());
            }
            // The parsed qualifier is stored as the schema for schema databases and as the dbName
            // otherwise. For example, a parsed table with schema "a" and name "b" on a non-schema
            // type gives name "b" and dbName "a".
            if (!StringUtils.isEmpty(tables.get(0).getSchema())) {
                boolean isSchemaDB = isSchemaDB();
                if (isSchemaDB) {
                    dt.setSchema(tables.get(0).getSchema());
                }else {
                    dt.setDbName(tables.get(0).getSchema());
                }
            }
        }

        return dt;
    }
    
    /**
     * Walks the names in order and returns the first non-blank value, checking this component and
     * then the delegate for each name before moving to the next. With ["A","B"], a blank local A
     * that is set on the delegate returns the delegate's A before the local B is tried. A null
     * array or no hit returns null; the delegate log is looked up once per call.
     */
    private String resolveParamsValue(String[] params) {
        if (params != null) {
            RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
            for (String param : params) {
                if (!StringUtils.isBlank(param) && !StringUtils.isBlank(customInfo.get(param))) {
                    return customInfo.get(param);
                }else if (delegateConnectionLog != null && !StringUtils.isBlank(param) && !StringUtils.isBlank(delegateConnectionLog.getCustomInfo().get(param))) {
                    return delegateConnectionLog.getCustomInfo().get(param);
                }
            }
        }
        return null;
    }

    /**
     * Name-only variant; the null schema name means no schema is resolved.
     */
    public String parseTable(String queryParamName, String defaultParamName) {
        return parseTableWithSchema(queryParamName, null, defaultParamName).getName();
    }

    /**
     * Both default names are tried in order through resolveParamsValue; the null schema array
     * resolves to null, so no schema is set.
     */
    public String parseTableWithParams(String queryParamName, String param1, String param2) {
        return parseTableWithSchemaWithParams(new String[] {queryParamName}, null, new String[] {param1, param2}).getName();
    }
    
    public String parseTableWith3Params(String queryParamName, String param1, String param2, String param3) {
        return parseTableWithSchemaWithParams(new String[] {queryParamName}, null, new String[] {param1, param2, param3}).getName();
    }

    /**
     * Returns the schema from parseTableWithSchemaWithParams, which sets one only when the
     * connector type is a schema database.
     */
    public String parseSchema(String queryParamName, String defaultSchemaParamName) {
        return parseTableWithSchema(queryParamName, defaultSchemaParamName, null).getSchema();
    }

    public String getDelegateConnection() {
        return getDelegateConnectorId(customInfo);
    }

    public RuntimeLog getDelegateConnectionLog() {
        return getDelegateConnectionLog(logs, customInfo);
    }

    /**
     * P_CONNECTION takes precedence. containsKey is used, so a key that is present with an empty
     * or null value still wins and ends the search.
     */
    public static String getDelegateConnectorId(Map<String, String> customInfo) {
        if (customInfo.containsKey("P_CONNECTION")) {
            return customInfo.get("P_CONNECTION");
        }else if (customInfo.containsKey("P_connection.referencedComponent.componentInstanceId")) {
            return customInfo.get("P_connection.referencedComponent.componentInstanceId");
        }else {
            return null;
        }
    }


    /**
     * With a connector id, the delegate log is found by that id. Without one, this component's
     * P_DESTINATION value is matched against the logs' P_ORIGIN property. Returns null when
     * neither key is present.
     */
    public static RuntimeLog getDelegateConnectionLog(List<RuntimeLog> logs, Map<String, String> customInfo) {
        String delegateConnectorId = getDelegateConnectorId(customInfo);
        if (delegateConnectorId != null) {
            return RuntimeLogUtil.findLogByConnectorId(logs, delegateConnectorId);
        }else if (customInfo.containsKey("P_DESTINATION")){
            return RuntimeLogUtil.findLogByPropertyValue(logs, "P_ORIGIN", customInfo.get("P_DESTINATION"));
        }
        return null;
    }
    
    /**
     * Unlike resolveParamsValue, this tests key presence: a key present locally with a blank value
     * is returned, and the delegate is not consulted.
     */
    public static String getParamValue(List<RuntimeLog> logs, Map<String, String> customInfo, String paramName) {
        if (customInfo.containsKey(paramName)) {
            return customInfo.get(paramName);
        }else {
            RuntimeLog delegateConnectionLog = getDelegateConnectionLog(logs, customInfo);
            if (delegateConnectionLog != null && delegateConnectionLog.getCustomInfo().containsKey(paramName)) {
                return delegateConnectionLog.getCustomInfo().get(paramName);
            }
        }
        return null;
    }
    
    public String getParamValue(String paramName) {
        return getParamValue(this.logs, this.customInfo, paramName);
    }

    /**
     * Returns account followed by the host suffix. Each part is taken from the first non-blank of
     * the two parameter names. When a delegate log is found by connector id, its values replace
     * the local ones even if the local ones are set. For example, account "acme" with suffix
     * ".example.com" gives "acme.example.com:443".
     */
    public String parseSnowflakeContainer(String jdbcUrlSuffixParam1, String jdbcUrlSuffixParam2, String accountParam1, String accountParam2) {
        RuntimeLog delegateConnectionLog = null;
        String jdbcUrlSuffix = customInfo.get(jdbcUrlSuffixParam1);
        if (StringUtils.isBlank(jdbcUrlSuffix)) {
            jdbcUrlSuffix = customInfo.get(jdbcUrlSuffixParam2);
        }
        // Only the connector id route is used here; the P_DESTINATION lookup of
        // getDelegateConnectionLog is not.
        String delegateConnection = getDelegateConnection();
        if (delegateConnection != null) {
            delegateConnectionLog = RuntimeLogUtil.findLogByConnectorId(logs, delegateConnection);
            if (delegateConnectionLog != null) {
                jdbcUrlSuffix = delegateConnectionLog.getCustomInfo().get(jdbcUrlSuffixParam1);
                if (StringUtils.isBlank(jdbcUrlSuffix)) {
                    jdbcUrlSuffix = delegateConnectionLog.getCustomInfo().get(jdbcUrlSuffixParam2);
                }
            }
        }
        // A blank suffix falls back to the built-in host suffix.
        if (StringUtils.isBlank(jdbcUrlSuffix)) {
            jdbcUrlSuffix = ".snowflakecomputing.com:443";
        }
        // Any colon in the suffix is taken to mean that a port is already present; otherwise 443
        // is appended.
        if (jdbcUrlSuffix.indexOf(":") < 0) {
            jdbcUrlSuffix = jdbcUrlSuffix + ":443";
        }

        String account = customInfo.get(accountParam1);
        if (StringUtils.isBlank(account)) {
            account = customInfo.get(accountParam2);
        }
        // delegateConnectionLog is non-null only if the lookup above succeeded.
        if (delegateConnectionLog != null) {
            account = delegateConnectionLog.getCustomInfo().get(accountParam1);
            if (StringUtils.isBlank(account)) {
                account = delegateConnectionLog.getCustomInfo().get(accountParam2);
            }
        }

        // A missing account leaves just the suffix, such as ".example.com:443".
        if (account == null) {
            account = "";
        }

        return account + jdbcUrlSuffix;
    }
    
    /**
     * Boolean.parseBoolean accepts only "true" in any case, so a blank, missing or other flag
     * selects the table parameter. The query path passes no default name, so its result comes only
     * from the parsed query.
     */
    public String parseTableFromQueryOrTable(String enableQueryParam, String queryParamName, String tableParamName) {
        String enableQuery = customInfo.get(enableQueryParam);
        
        boolean useQuery = false;
        if (!StringUtils.isBlank(enableQuery)) {
            useQuery = Boolean.parseBoolean(enableQuery);
        }
        if (useQuery) {
            return parseTable(queryParamName, null);
        }else {
            return parseTable(null, tableParamName);
        }
    }
    
    /**
     * Lookup order is the local parameter, then the delegate's parameter, then the host parsed
     * from the JDBC URL. The first non-blank value wins.
     */
    public String parseOracleHost(String hostParam, String urlParam1, String urlParam2) {
        String host = customInfo.get(hostParam);
        if (!StringUtils.isBlank(host)) {
            return host;
        }
        
        RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
        if (delegateConnectionLog != null) {
            host = delegateConnectionLog.getCustomInfo().get(hostParam);
            if (!StringUtils.isBlank(host)) {
                return host;
            }
        }
        
        JDBCResult result = parseJDBCUrl(urlParam1, urlParam2);
        if (result != null) {
            host = result.getHost();
        }
            
        return host;
    }
    
    /**
     * Same three-step fallback as parseOracleHost, ending with the port from the parsed JDBC URL.
     */
    public String parseOraclePort(String portParam, String urlParam1, String urlParam2) {
        String port = customInfo.get(portParam);
        if (!StringUtils.isBlank(port)) {
            return port;
        }

        RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
        if (delegateConnectionLog != null) {
            port = delegateConnectionLog.getCustomInfo().get(portParam);
            if (!StringUtils.isBlank(port)) {
                return port;
            }
        }
        
        JDBCResult result = parseJDBCUrl(urlParam1, urlParam2);
        if (result != null) {
            port = result.getPort();
        }
            
        return port;
        
    }

    /**
     * Same three-step fallback as parseOracleHost, ending with the db from the parsed JDBC URL.
     */
    public String parseOracleDB(String dbParam, String urlParam1, String urlParam2) {
        String db = customInfo.get(dbParam);
        if (!StringUtils.isBlank(db)) {
            return db;
        }

        RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
        if (delegateConnectionLog != null) {
            db = delegateConnectionLog.getCustomInfo().get(dbParam);
            if (!StringUtils.isBlank(db)) {
                return db;
            }
        }
        
        JDBCResult result = parseJDBCUrl(urlParam1, urlParam2);
        if (result != null) {
            db = result.getDb();
        }
            
        return db;
    }

    /**
     * The second URL name wins when both keys exist locally, because it is assigned last; the
     * delegate's URL values are read only if the local value is blank. A blank URL returns an
     * empty JDBCResult. Parser exceptions are logged and the result built so far is returned.
     */
    public JDBCResult parseJDBCUrl(String urlParamName1, String urlParamName2) {
        JDBCResult result = new JDBCResult();
        if (urlParamName1 == null && urlParamName2 == null) {
            return result;
        }
        
        String jdbcUrl = null;
        if (customInfo.containsKey(urlParamName1)) {
            jdbcUrl = customInfo.get(urlParamName1);
        }
        if (customInfo.containsKey(urlParamName2)) {
            jdbcUrl = customInfo.get(urlParamName2);
        }

        if (StringUtils.isBlank(jdbcUrl)) {
            RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
            if (delegateConnectionLog != null) {
                if (delegateConnectionLog.getCustomInfo().containsKey(urlParamName1)) {
                    jdbcUrl = delegateConnectionLog.getCustomInfo().get(urlParamName1);
                }
                if (delegateConnectionLog.getCustomInfo().containsKey(urlParamName2)) {
                    jdbcUrl = delegateConnectionLog.getCustomInfo().get(urlParamName2);
                }
            }
        }
        
        if (StringUtils.isBlank(jdbcUrl)) {
            return result;
        }
        
        jdbcUrl = jdbcUrl.replace("\\/", "/");
        
        try {
            JDBCURLParser parser = new JDBCURLParser(jdbcUrl);
            result = parser.parse();
            updateResultType(result);
        } catch (Exception e) {
            LOGGER.error("parseJDBCUrl, connector_type: {}, jdbcUrl: {}, error: {}", getConnectorType(), jdbcUrl, e.getMessage());
        }       
        return result;
    }
    
    /**
     * Lets JDBCURLParser work from the whole customInfo map and the delegate log instead of a
     * single URL. Failures are logged only at debug level, and the empty result is returned.
     */
    public JDBCResult parseJDBCUrlDefault() {
        JDBCResult result = new JDBCResult();

        try {
            JDBCURLParser parser = new JDBCURLParser(this.customInfo, getDelegateConnectionLog());
            result = parser.parse();
            updateResultType(result);
        } catch (Exception e) {
            LOGGER.debug("parseJDBCUrlDefault, connector_type: {}, error: {}", getConnectorType(), e.getMessage());
        }
        return result;
    }

    /**
     * Case-sensitive substring tests on the connector type override the parsed type; "SingleStore"
     * is checked before "DeltaLake".
     */
    protected void updateResultType(JDBCResult result) {
        if(StringUtils.contains(getConnectorType(), "SingleStore")) {
            result.setType("singlestore");
        }else if (StringUtils.contains(getConnectorType(), "DeltaLake")) {
            result.setType("deltalake");
        }
    }

    /**
     * Quote trimming is delegated to ComponentInfoParser, with the delegate log as its fallback
     * source.
     */
    public String trimQuotes(String paramName) {
        return ComponentInfoParser.trimQuotes(customInfo, paramName, getDelegateConnectionLog());
    }
 
    public String getLocalHostName() {
        return ConfigUtil.getHostName();
    }
    
    /**
     * The input value is used unless it is null or empty, so a whitespace-only value is kept.
     * Case-sensitive substrings are tested in order, and "OpportunityRole" comes before
     * "Opportunity" because the latter is contained in it. For example, "getOpportunityRoles"
     * gives "OpportunityRoles", and "getLeadActivities" gives "Leads" because "activities" is
     * lowercase. No match returns "".
     */
    public String resolveMarketoOperationParam(String inputOperationParam, String outputOperationParam) {
        String value = customInfo.get(inputOperationParam);
        if (value == null || value.length() == 0) {
            value = customInfo.get(outputOperationParam);
        }
        if (value != null && value.length() > 0) {
            if (value.indexOf("activities") >= 0) {
                return "Activities";
            }else if (value.indexOf("Lead") >= 0) {
                return "Leads";
            }else if (value.indexOf("CustomObject") >= 0) {
                return "CustomObjects";
            }else if (value.indexOf("Companies") >= 0 || value.indexOf("Company") >= 0) {
                return "Companies";
            }else if (value.indexOf("OpportunityRole") >= 0) {
                return "OpportunityRoles";
            }else if (value.indexOf("Opportunities") >= 0 || value.indexOf("Opportunity") >= 0) {
                return "Opportunities";
            }
        }
        return "";
    }
    
    /**
     * Only the exact value "HANA_JDBC" gives "saphana"; anything else, including a missing value,
     * gives "sap".
     */
    public String resolveSAPADSOConnectionType() {
        String ret = customInfo.get("P_CONNECTION_TYPE");
        if("HANA_JDBC".equals(ret)) {
            return "saphana";
        }
        return "sap";
    }
    
    /**
     * Returns null unless the connector type contains "Salesforce". Endpoint, user and table are
     * each taken from the first name in their list that yields a non-blank value, checking the
     * local value and then the delegate for each name. If none matches, the field keeps the last
     * lookup's value, which may be null.
     */
    public SalesforceInfo parseSalesforceInfo() {
        if (!StringUtils.contains(getConnectorType(), "Salesforce")) {
            return null;
        }
        
        SalesforceInfo info = new SalesforceInfo();
        RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
        
        String[] endpointParamNames = {"P_configuration.connectionConfig.endpointConfig.endpoint", "P_configuration.dataset.datastore.connectionConfig.endpointConfig.endpoint", "P_connection.endpoint", "P_endpoint", "P_configuration.connectionConfig.endpointConfig.endpoint"};

        String[] userParamNames = {"P_configuration.dataset.datastore.connectionConfig.basicConnection.userId", "P_configuration.connectionConfig.basicConnection.userId", "P_configuration.connectionConfig.jwtAuthProperties.subject", "P_configuration.dataset.datastore.connectionConfig.jwtAuthProperties.subject", "P_userPassword.userId", "P_connection.userPassword.userId"};
        // One of these keys holds a query; its raw text is stored as the table without being
        // parsed.
        String[] tableParamNames = {"P_configuration.dataset.moduleName", "P_configuration.dataSet.sqlQuery", "P_module.moduleName"};
        
        String endpoint = "";
        for (String paramName : endpointParamNames) {
            endpoint = customInfo.get(paramName);
            if (!StringUtils.isBlank(endpoint)) {
                break;
            }else if (delegateConnectionLog != null) {
                endpoint = delegateConnectionLog.getCustomInfo().get(paramName);
                if (!StringUtils.isBlank(endpoint)) {
                    break;
                }
            }
        }

        String user = "";
        for (String paramName : userParamNames) {
            user = customInfo.get(paramName);
            if (!StringUtils.isBlank(user)) {
                break;
            }else if (delegateConnectionLog != null) {
                user = delegateConnectionLog.getCustomInfo().get(paramName);
                if (!StringUtils.isBlank(user)) {
                    break;
                }
            }
        }
        
        String table = "";
        for (String paramName : tableParamNames) {
            table = customInfo.get(paramName);
            if (!StringUtils.isBlank(table)) {
                break;
            }else if (delegateConnectionLog != null) {
                table = delegateConnectionLog.getCustomInfo().get(paramName);
                if (!StringUtils.isBlank(table)) {
                    break;
                }
            }
        }
        
        info.setEndpoint(endpoint);
        info.setUser(user);
        info.setTable(table);
        
        return info;
    }
    
    /**
     * All three names are tried locally first, and only then all three on the delegate. This
     * differs from resolveParamsValue, which alternates per name. Blank names are skipped, and the
     * result may be null or blank when nothing is found.
     */
    public String resolveComponent3Param(String param1, String param2, String param3) {
        String ret = "";
        if (!StringUtils.isBlank(param1)) {
            ret = customInfo.get(param1);
        }
        if (StringUtils.isBlank(ret) && !StringUtils.isBlank(param2)) {
            ret = customInfo.get(param2);
        }
        if (StringUtils.isBlank(ret) && !StringUtils.isBlank(param3)) {
            ret = customInfo.get(param3);
        }
        
        RuntimeLog delegateConnectionLog = getDelegateConnectionLog();
        if (StringUtils.isBlank(ret) && delegateConnectionLog != null) {
            if (!StringUtils.isBlank(param1)) {
                ret = delegateConnectionLog.getCustomInfo().get(param1);
            }
            if (StringUtils.isBlank(ret) && !StringUtils.isBlank(param2)) {
                ret = delegateConnectionLog.getCustomInfo().get(param2);
            }
            if (StringUtils.isBlank(ret) && !StringUtils.isBlank(param3)) {
                ret = delegateConnectionLog.getCustomInfo().get(param3);
            }
        }
        return ret;
    }
    /**
     * Passing null as the third name makes resolveComponent3Param skip it.
     */
    public String resolveComponentParam(String param1, String param2) {
        return resolveComponent3Param(param1, param2, null);
    }
    
    public String parseContainer() {
        return ComponentInfoParser.parseContainer(customInfo, getDelegateConnectionLog());
    }

    public Table parseDBTable() {
        return ComponentInfoParser.parseTable(customInfo, getDelegateConnectionLog());
    }
    
    /**
     * Sources are tried in order: service "." operation, then user "." report, then the first
     * table parsed from the query. A missing second part is concatenated as "null", and "" is
     * returned when none apply.
     */
    public String resolveWorkdayNodeLabel() {
        String ret = "";
        ret = customInfo.get("P_configuration.dataSet.wws.service");
        if (!StringUtils.isBlank(ret)) {
            String operation = customInfo.get("P_configuration.dataSet.wws.operation");
            return ret + "." + operation;
        }
        
        ret = customInfo.get("P_configuration.dataSet.raas.user");
        if (!StringUtils.isBlank(ret)) {
            String report = customInfo.get("P_configuration.dataSet.raas.report");
            return ret + "." + report;
        }
        
        ret = customInfo.get("P_configuration.dataSet.wql.query");
        if (!StringUtils.isBlank(ret)) {
            List<Table> tables = SQLParser.parseTables(ret, isDBRow());
            if (!tables.isEmpty()) {
                return tables.get(0).getName();
            }
        }
        
        return "";
    }
    
    /**
     * The endpoint and the tenant each come from the first non-blank of the login, jwt and wsSec
     * form keys. "${tenant}" is replaced only when both are present; for example, "${tenant}.svc"
     * with tenant "t1" gives "t1.svc". Otherwise the endpoint is returned as is, or "" if it is
     * empty.
     */
    public String resolveWorkdayEndpointPattern() {
        String pattern = "${tenant}";
        String endpoint = customInfo.get("P_configuration.dataSet.datastore.loginForm.endpointPattern");
        if (StringUtils.isBlank(endpoint)) {
            endpoint = customInfo.get("P_configuration.dataSet.datastore.jwtForm.endpointPattern");
        }
        if (StringUtils.isBlank(endpoint)) {
            endpoint = customInfo.get("P_configuration.dataSet.datastore.wsSecForm.endpointPattern");
        }
        String tenant = customInfo.get("P_configuration.dataSet.datastore.loginForm.tenantAlias");
        if (StringUtils.isBlank(tenant)) {
            tenant = customInfo.get("P_configuration.dataSet.datastore.jwtForm.tenantAlias");
        }
        if (StringUtils.isBlank(tenant)) {
            tenant = customInfo.get("P_configuration.dataSet.datastore.wsSecForm.tenantAlias");
        }
        if (StringUtils.isNotEmpty(endpoint)) {
            if(endpoint.indexOf(pattern) >=0 && StringUtils.isNotEmpty(tenant)) {
                return endpoint.replace(pattern, tenant);
            }
            return endpoint;
        }
        
        return "";
    }
    
    
    
    /**
     * Returns "1" when the upper-case flag is "true" (any case), else "2" when the lower-case flag
     * is, else "0". The upper-case flag wins when both are set.
     */
    public String getSchemaNameConvertor(String upperCaseParam, String lowerCaseParam) {
        if (StringUtils.isNotEmpty(upperCaseParam)) {
            String value = customInfo.get(upperCaseParam);
            if (Boolean.valueOf(value)){
                return String.valueOf(1);
            }
        }
        
        if (StringUtils.isNotEmpty(lowerCaseParam)) {
            String value = customInfo.get(lowerCaseParam);
            if (Boolean.valueOf(value)){
                return String.valueOf(2);
            }
        }
        
        return String.valueOf(0);
    }

    /**
     * The second name is tried only when the first gives an empty region. The result may still be
     * empty or null.
     */
    public String getAWSDefaultRegion(String param1, String param2) {
        String region = ComponentInfoParser.getAWSDefaultRegion(customInfo, param1, getDelegateConnectionLog());
        if (StringUtils.isNotEmpty(region)) {
            return region;
        }
        if (StringUtils.isNotEmpty(param2)) {
            region = ComponentInfoParser.getAWSDefaultRegion(customInfo, param2, getDelegateConnectionLog());
        }
        return region;
    }
    
    public String guessQRIResourceSubType() {
        return guessQRIResourceSubType(this.customInfo);
    }
    
    /**
     * Rules are tried in order: AMAZON_DATABASE_SUBTYPES substrings, then "AmazonAurora" with
     * P_DB_VERSION containing "mysql" or "postgresql", then the ELT pattern, then ConnectorKind
     * names. If nothing matches, an error is logged and "" is returned. A null connector type
     * reaching the ELT matcher raises an exception.
     */
    public static String guessQRIResourceSubType(Map<String, String> customInfo) {
        String connectorType = customInfo.get(CONNECTOR_TYPE);

        for (Map.Entry<String, String> entry : AMAZON_DATABASE_SUBTYPES.entrySet()) {
            if (StringUtils.contains(connectorType, entry.getKey())) {
                return entry.getValue().toLowerCase();
            }
        }

        if (StringUtils.contains(connectorType, "AmazonAurora")) {
            String dbVersion = customInfo.get("P_DB_VERSION");
            if (dbVersion != null) {
                dbVersion = dbVersion.toLowerCase();
                if (StringUtils.contains(dbVersion, "mysql")) {
                    return "mysql";
                } else if(StringUtils.contains(dbVersion, "postgresql")){
                    return "postgresql";
                }
            }
        }
        
        // find is used, so the ELT pattern may match anywhere in the type.
        Matcher m = ELT_CONNECTOR_TYPE.matcher(connectorType);
        if(m.find()) {
            return m.group(1).toLowerCase();
        }
        
        for(ConnectorKind reg:ConnectorKind.values()) {
            if(StringUtils.contains(connectorType, reg.getName())) {
                // Drops the first character and removes everything from the first occurrence of
                // the kind name onward; the name is used as a regex. For example, "tFooInput" with
                // a kind named "Input" gives "foo".
                return connectorType.substring(1).replaceAll(reg.getName()+".*", "").toLowerCase();
            }
        }
        
        LOGGER.error("can not guess qri sub type for component: {}", connectorType);
        return "";
    }
    
    /**
     * Trims the script and strips trailing semicolons, then evaluates it against a fresh helper.
     * For example, " parseTable('P_QUERY', 'P_TABLE'); " calls parseTable("P_QUERY", "P_TABLE").
     */
    public static String execScriptInJava(String script, Map<String, String> customInfo, List<RuntimeLog> logs) throws Exception {
        LOGGER.debug("script: {}", script);
        script = StringUtils.stripEnd(StringUtils.trim(script), ";");
        ScriptHelper sh = new ScriptHelper(customInfo, logs);
        return execScriptInJavaRecursive(script, 0, sh);
    }
    
    // Evaluates a chained call expression such as "method('a', 'b').next()" by reflection,
    // invoking each call on the result of the previous one.
    static String execScriptInJavaRecursive(String script, int index, Object obj) throws Exception {
        LOGGER.debug("script: {}, index: {}, obj: {}, method: {}", script, index, obj);
        // The text from index up to the next '(' is the method name.
        int idx = script.indexOf('(', index);
        String m = script.substring(index, idx);
        // The first ')' closes the argument list, so arguments cannot contain ')' or commas. Each
        // comma-separated piece is trimmed and stripped of single quotes.
        int idxParam = script.indexOf(')', idx);
        List<String> params = new ArrayList<>();
        // At least one character between the parentheses is needed for any arguments; "()" gives
        // none.
        if (idxParam - idx > 1) {
            String paramStr = script.substring(idx + 1, idxParam);
            String[] paramArr = paramStr.split(",");
            for(String p : paramArr) {
                params.add(p.trim().replace("'", ""));
            }
        }
        
        Method matchedMethod = null;
        Method[] methods = obj.getClass().getMethods();
        // The match is by name and argument count, taking the first public method that fits.
        // getMethods has no fixed order, so overloads with the same argument count are not
        // distinguished.
        for (Method method : methods) {
            if (StringUtils.equals(method.getName(), m) && method.getParameterCount() == params.size()) {
                matchedMethod = method;
                break;
            }
        }
        
        if(matchedMethod == null) {
            throw new Exception("Can not find matched method!");
        }
        
        // All arguments are passed as Strings, so only methods taking String parameters can be
        // invoked successfully.
        Object ret = matchedMethod.invoke(obj, params.toArray());
        // The end of the script or a null result ends the chain, and the final value is cast to
        // String. A '.' after ')' continues on the returned object. In "a().b()", ')' is at 2, '.'
        // at 3, and the recursion resumes at 4.
        if (script.length() == idxParam + 1 || ret == null) {
            return (String) ret;
        }else {
            if (script.charAt(idxParam + 1) == '.') {
                return execScriptInJavaRecursive(script, idxParam + 2, ret);
            }
        }
        // Any other character after ')' yields null.
        return null;
    }
    
    /**
     * Returns "user" when P_configuration.spaceId is missing or empty, otherwise "space".
     */
    public String getQDFSubType() {
        if(StringUtils.isEmpty(customInfo.get("P_configuration.spaceId"))) {
            return "user";
        }else {
            return "space";
        }
    }
    
    /**
     * The container is the space id. When it is missing, an error is logged and null is returned,
     * matching the "user" case of getQDFSubType.
     */
    public String getQDFContainer() {
        if(StringUtils.isEmpty(customInfo.get("P_configuration.spaceId"))) {
            LOGGER.error("can not getQDF user-id for component: {}", getConnectorType());
            return null;
        }
        return customInfo.get("P_configuration.spaceId");
    }
    
    public String getConnectorType() {
        return customInfo.get(CONNECTOR_TYPE);
    }
    
    /**
     * Applies only to "tFileInputJSON" with P_USEURL "true" and a non-empty URL value, returning
     * its protocol such as "https". Every other case, or a malformed URL, gives null.
     */
    public String getQriSubType(String param) {
        String connectorType = getConnectorType();
        String pv = customInfo.get(param);
        
        if(StringUtils.equals(connectorType, "tFileInputJSON") && Boolean.parseBoolean(customInfo.get("P_USEURL")) && !StringUtils.isEmpty(pv)) {
            try {
                URL url = new URL(pv);
                return url.getProtocol();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Returns host:port, using the explicit port, else the protocol's default port, else 80. For
     * example, an https URL without a port gives "host:443".
     */
    public String getHostName(String param) {
        String connectorType = getConnectorType();
        String pv = customInfo.get(param);
        
        if(StringUtils.equals(connectorType, "tFileInputJSON") && Boolean.parseBoolean(customInfo.get("P_USEURL")) && !StringUtils.isEmpty(pv)) {
            try {
                URL url = new URL(pv);
                return String.format("%s:%s", url.getHost(),url.getPort() != -1 ? url.getPort() : (url.getDefaultPort() != -1 ? url.getDefaultPort() : 80));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Same conditions as getQriSubType; returns the URL path, such as "/data/in.json".
     */
    public String getFilePath(String param) {
        String connectorType = getConnectorType();
        String pv = customInfo.get(param);
        
        if(StringUtils.equals(connectorType, "tFileInputJSON") && Boolean.parseBoolean(customInfo.get("P_USEURL")) && !StringUtils.isEmpty(pv)) {
            try {
                URL url = new URL(pv);
                return url.getPath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Keeps only the last path segment; for example, "/data/in.json" gives "in.json".
     */
    public String getFileName(String param) {
        String fp = getFilePath(param);
        if(!StringUtils.isEmpty(fp)) {
            return FilenameUtils.getName(fp);
        }
        return null;
    }
    
    /**
     * Destination, file name and report type must all be non-blank; otherwise null is returned.
     */
    public String getJasperOutputPath(String destinationParam, String fileNameParam,String reportTypeParam) {
        String destination = customInfo.get(destinationParam);
        String fileName = customInfo.get(fileNameParam);
        String reportType = customInfo.get(reportTypeParam);
        
        if(!StringUtils.isBlank(destination) && !StringUtils.isBlank(fileName) && !StringUtils.isBlank(reportType)) {
            return joinJasperOutputPath(destination, fileName, reportType);
        }
        return null;
    }
    
    public String getJasperOutputExecPath(String destinationParam, String useDefaultOutputNameParam, String outputNameParam, String jrxmlFileParam, String reportTypeParam) {
        String destination = customInfo.get(destinationParam);
        String reportType = customInfo.get(reportTypeParam);
        
        if(!StringUtils.isBlank(destination) && !StringUtils.isBlank(reportType)) {
            // With the flag "true", the file name is the jrxml base name; for example,
            // "/r/sales.jrxml" gives "sales". Otherwise the explicit output name is used.
            boolean useDefaultOutputName = Boolean.parseBoolean(customInfo.get(useDefaultOutputNameParam));
            String fileName;
        
            if(useDefaultOutputName) {
                fileName = FilenameUtils.getBaseName(customInfo.get(jrxmlFileParam));
            }else {
                fileName = customInfo.get(outputNameParam);
            }
            
            if(StringUtils.isBlank(fileName)) {
                return null;
            }else {
                return joinJasperOutputPath(destination, fileName, reportType);
            }
        }
        return null;
    }
    

    /**
     * A "/" separator is added only if the destination does not already end in "/" or "\", and the
     * report type is lowercased as the extension. For example, "/out", "sales" and "PDF" give
     * "/out/sales.pdf".
     */
    private String joinJasperOutputPath(String destination, String fileName, String reportType) {
        String separator = (!destination.endsWith("/") && !destination.endsWith("\\")) ? "/" : "";
        return destination + separator + fileName + "." + reportType.toLowerCase();
    }
    
    /**
     * Case-sensitive substring test for "Bulk"; a null type gives false.
     */
    public boolean isBulkComponent() {
        String connectorType = getConnectorType();
        if(StringUtils.contains(connectorType, "Bulk")) {
            return true;
        }
        return false;
    }
    
    
    
}
