/*
 * Reads runtime logs written one JSON object per line, turns them into RuntimeLog objects, and
 * offers lookups over the resulting list. parse builds the list and folds a componentparameters
 * log into an earlier componentparameters log when that earlier log matches it as an ELT output
 * connector. The filter and find helpers all go through filterLog and so return null when given a
 * null list. log2JsonList and log2Json turn brace-delimited name=value text into JSON strings and
 * then into typed objects. getPreparedParamValuesTCK reads prepared statement parameters out of a
 * log's custom info map.
 */
package org.talend.studio.runtimelog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.lineage.model.PreparedParamValue;

public class RuntimeLogUtil {

    private static final Logger                 LOGGER                                = LoggerFactory
            .getLogger(RuntimeLogUtil.class);

    /**
     * Matches each {...} block lazily, so a block ends at the first closing brace; DOTALL lets a
     * block span line breaks.
     */
    public static final Pattern                 SCHEMA_COLUMN_REG                     = Pattern.compile("\\{(.+?)\\}",
            Pattern.DOTALL);

    private static final String                 TCK_PREPARED_PARAM_KEY_PREFIX         = "P_configuration.preparedStatementParameters";

    private static final String                 TCK_PREPARED_PARAM_KEY_SUFFIX         = ".dataValue";

    /**
     * parse logs to list
     */
    public static List<RuntimeLog> parse(InputStream is) throws IOException {
        // Each non-empty line must be one complete JSON object; a line Jackson cannot map throws,
        // and the IOException ends the whole parse.
        List<RuntimeLog> logs = new ArrayList<>();
        boolean add = true;
        ObjectMapper om = new ObjectMapper();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!StringUtils.isEmpty(line)) {
                    add = true;
                    RuntimeLog log = om.readValue(line, RuntimeLog.class);
                    // if a componentparameters log matches an earlier componentparameters log as its ELT output
                    // connector, merge its info into that log and skip it.
                    l: if (StringUtils.equals(log.getCategory(), "componentparameters")) {
                        // Filters the whole list again for each componentparameters line, so only
                        // logs kept so far are candidates; a log already merged away can never be
                        // matched.
                        List<RuntimeLog> parmLogs = getComponentParameterLogs(logs);
                        for (RuntimeLog l : parmLogs) {
                            if (l.matchELTOutputConnector(log)) {
                                // Only the first matching earlier log receives the info, and keys
                                // it already holds are overwritten by the new values.
                                l.getCustomInfo().putAll(log.getCustomInfo());
                                add = false;
                                break l;
                            }
                        }
                    }
                    if (add) {
                        logs.add(log);
                    }
                }
            }
        }
        return logs;
    }

    /**
     * parse input file
     */
    public static List<RuntimeLog> parse(File logFile) throws IOException {
        // The stream is closed here after the inner parse has already closed its reader; closing
        // it twice does no harm.
        try (FileInputStream fis = new FileInputStream(logFile);) {
            return parse(fis);
        }
    }

    /**
     * filter logs by the given predicate
     */
    public static List<RuntimeLog> filterLog(List<RuntimeLog> logs, Predicate<RuntimeLog> predicate) {
        if (logs == null)
            return null;
        return logs.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Returns the first log whose custom info holds propName with a value equal to propValue; a
     * null propValue matches a key that is present but mapped to null.
     */
    public static RuntimeLog findLogByPropertyValue(List<RuntimeLog> logs, String propName, String propValue) {
        List<RuntimeLog> filteredLogs = filterLog(logs, l -> l.getCustomInfo().containsKey(propName)
                && StringUtils.equals(propValue, l.getCustomInfo().get(propName)));
        if (filteredLogs != null && !filteredLogs.isEmpty())
            return filteredLogs.get(0);
        else
            return null;

    }

    /**
     * Returns the first log with the given connector id, or null when there is none or logs is
     * null.
     */
    public static RuntimeLog findLogByConnectorId(List<RuntimeLog> logs, String connectorId) {
        List<RuntimeLog> filteredLogs = filterLog(logs, l -> StringUtils.equals(connectorId, l.getConnectorId()));
        if (filteredLogs != null && !filteredLogs.isEmpty())
            return filteredLogs.get(0);
        else
            return null;

    }

    public static List<RuntimeLog> getComponentParameterLogs(List<RuntimeLog> logs) {
        return filterLog(logs, l -> StringUtils.equals("componentparameters", l.getCategory()));
    }

    public static boolean valueContainsConnectionName(List<RuntimeLog> logs, String value) {
        Set<String> connectionNames = getConnectionNamesFromSchemaLogs(logs);
        return valueContainsConnectionName(connectionNames, value);
    }

    /**
     * Looks for the name followed by a dot, so connection row1 matches "row1.id" but not
     * "row10.id".
     */
    public static boolean valueContainsConnectionName(Set<String> connectionNames, String value) {
        for (String connectionName : connectionNames) {
            if (StringUtils.contains(value, connectionName + ".")) {
                return true;
            }
        }
        return false;
    }

    public static Set<String> getConnectionNamesFromSchemaLogs(List<RuntimeLog> logs) {
        List<RuntimeLog> schemaLogs = getSchemaLogs(logs);
        Set<String> connectionNames = schemaLogs.stream().map(RuntimeLog::getConnectionName).collect(Collectors.toSet());
        return connectionNames;
    }

    public static List<RuntimeLog> getSchemaLogs(List<RuntimeLog> logs) {
        return filterLog(logs, l -> StringUtils.equals("schema", l.getCategory()));
    }

    /**
     * Example: "{name=id, talend_type=id_Integer}" gives {"name":"id","talend_type":"id_Integer"};
     * fields are split on commas, and a field without '=' is dropped.
     */
    public static List<String> log2JsonList(String logInfo) {
        List<String> ret = new ArrayList<>();
        if (StringUtils.isEmpty(logInfo))
            return ret;
        Matcher m = SCHEMA_COLUMN_REG.matcher(logInfo);
        while (m.find()) {
            String item = m.group(1);
            StringBuffer sb = new StringBuffer("{");
            String[] cols = item.split(",");
            for (int i = 0; i < cols.length; i++) {
                // Only the text between the first and second '=' is used as the value.
                String[] pair = cols[i].trim().split("=");
                if (pair.length >= 2) {
                    if (i > 0)
                        sb.append(",");
                    sb.append("\"");
                    sb.append(pair[0]);
                    sb.append("\"");
                    sb.append(":");
                    boolean escape = false;
                    // A value that already starts with a quote is copied as it is; otherwise
                    // quotes are added around it, and it is JSON-escaped only when it holds a
                    // quote.
                    if (!StringUtils.startsWith(pair[1], "\"")) {
                        sb.append("\"");
                        escape = StringUtils.contains(pair[1], "\"");
                    }
                    if (escape) {
                        sb.append(StringEscapeUtils.escapeJson(pair[1]));
                    } else {
                        sb.append(pair[1]);
                    }

                    if (!StringUtils.endsWith(pair[1], "\"")) {
                        sb.append("\"");
                    }

                }
            }
            sb.append("}");
            ret.add(sb.toString());
        }

        return ret;
    }

    /**
     * Entries that cannot be mapped to c are logged and skipped, so the result can be shorter than
     * the number of blocks.
     */
    public static <T> List<T> log2Json(String logInfo, Class<T> c) {
        List<T> ret = new ArrayList<>();
        if (StringUtils.isEmpty(logInfo))
            return ret;

        List<String> jsonList = log2JsonList(logInfo);

        for (String json : jsonList) {
            ObjectMapper om = new ObjectMapper();
            try {
                T t = om.readValue(json, c);
                ret.add(t);
            } catch (JsonMappingException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (JsonProcessingException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        return ret;
    }

    public static List<PreparedParamValue> getPreparedParamValuesTCK(Map<String, String> customInfoMap) {
        List<PreparedParamValue> ret = new ArrayList<>();
        if (customInfoMap == null || customInfoMap.isEmpty()) {
            return ret;
        }

        Set<Map.Entry<String, String>> entries = customInfoMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            // Only keys that start with the prefix and end with .dataValue are used; the key's
            // other entries are found by replacing .dataValue with .index and .type.
            if (StringUtils.startsWith(entry.getKey(), TCK_PREPARED_PARAM_KEY_PREFIX)
                    && StringUtils.endsWith(entry.getKey(), TCK_PREPARED_PARAM_KEY_SUFFIX)) {
                PreparedParamValue pv = new PreparedParamValue();
                pv.setParameterValue(entry.getValue());
                String keyPrefix = StringUtils.remove(entry.getKey(), TCK_PREPARED_PARAM_KEY_SUFFIX);
                // Throws NumberFormatException when the matching .index entry is missing or not an
                // integer.
                pv.setParameterIndex(Integer.parseInt(customInfoMap.get(keyPrefix + ".index")));
                pv.setParameterType(customInfoMap.get(keyPrefix + ".type"));

                ret.add(pv);
            }
        }
        return ret;
    }
}
