/*
 * Turns SQL text into table-level and column-level lineage model objects.
 * parseAllTablesWithLineage runs SqlLineageExtractor on the text, and fromLineageResult converts
 * the extracted tables through toModelTable, which normalises quotes, backticks, brackets and
 * dotted qualifiers. It then records links from source columns to output columns in a QueryTables
 * holder. QueryTables holds the input and output lists, that column mapping and the names of
 * tables reached through a CTE, plus static name-lookup helpers. fillPreparedStatement separately
 * inlines parameter values into '?' placeholders, formatting each value with formatValue.
 */
package org.talend.studio.lineage.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.IProducer;
import org.talend.studio.lineage.model.PreparedParamValue;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.lineage.model.TableColumn;

public class SQLParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLParser.class);

    private SQLParser() {
    }

    /**
     * Input tables come first in the returned list, then output tables.
     */
    public static List<Table> parseTables(String sql, boolean columnValueMapping) {
        List<Table> ret = new ArrayList<>();
        SQLParser.QueryTables qt = parseAllTables(sql, columnValueMapping);
        ret.addAll(qt.inputTables);
        ret.addAll(qt.outputTables);
        return ret;
    }

    public static QueryTables parseAllTables(String sql, boolean columnValueMapping) {
        return parseAllTablesWithLineage(sql, columnValueMapping);
    }

    /**
     * Column-value mapping is off by default here.
     */
    public static QueryTables parseAllTables(String sql) {
        return parseAllTables(sql, false);
    }

    public static class QueryTables {

        /**
         * Public mutable lists that are filled by fromLineageResult and read directly by callers.
         */
        public CopyOnWriteArrayList<Table> inputTables = new CopyOnWriteArrayList<>();
        public CopyOnWriteArrayList<Table> outputTables = new CopyOnWriteArrayList<>();
        /**
         * Each source column maps to the set of output columns it feeds. It is written only
         * through addDirectTableColumnMapping and read through getColumnMapping.
         */
        private Map<TableColumn, Set<TableColumn>> savedTableColumnMapping = new HashMap<>();

        public Set<String> tablesReachedViaCte = new HashSet<>();

        public List<Table> filterInputAliasTables() {
            return filterTables(inputTables);
        }

        /**
         * Name and alias are checked separately, so a table whose name and alias both equal the
         * column's table name is added twice. The alias fallback only applies while nothing has
         * matched yet, including matches on earlier tables in the list. For example, after a table
         * named "o" has matched, a later table with alias "o" is no longer tried through the
         * fallback.
         */
        public static List<Table> findTable(List<Table> tables, ColumnKey col) {
            List<Table> foundTables = new ArrayList<>();
            for (Table t : tables) {
                if (StringUtils.equals(t.getName(), replaceChar(col.getTableName()))) {
                    foundTables.add(t);
                }
                if (StringUtils.equals(t.getAlias(), replaceChar(col.getTableName()))) {
                    foundTables.add(t);
                }
                if (foundTables.isEmpty()) {
                    //add support for table alias.column pattern
                    if (t.getAlias() != null && StringUtils.equals(t.getAlias(), replaceChar(col.getTableAlias()))) {
                        foundTables.add(t);
                    }
                }
            }

            return foundTables;
        }

        /**
         * Only names are compared here, not aliases. The lookup name is unquoted first, so
         * "`orders`" matches a table named "orders".
         */
        public static List<Table> findTable(List<Table> tables, String tableName) {
            List<Table> foundTables = new ArrayList<>();
            for (Table t : tables) {
                if (StringUtils.equals(t.getName(), replaceChar(tableName))) {
                    foundTables.add(t);
                }
            }
            return foundTables;
        }

        /**
         * Every backtick and double quote is removed, not just those at the ends. For example,
         * "`db`.\"t\"" becomes "db.t". Null or empty input is returned unchanged.
         */
        public static String replaceChar(String str) {
            if (StringUtils.isEmpty(str)) {
                return str;
            }
            //avoid mysql reserved word, so using ` to avoid it, it has to be removed
            str = StringUtils.replace(str, "`", "");
            str = StringUtils.replace(str, "\"", "");
            return str;
        }

        /**
         * A null mappedCol still registers srcCol, with an empty set. Because the targets are kept
         * in a set, duplicate pairs are stored once.
         */
        public void addDirectTableColumnMapping(TableColumn srcCol, TableColumn mappedCol) {
            Set<TableColumn> mappedCols = savedTableColumnMapping.get(srcCol);
            if (mappedCols == null) {
                mappedCols = new HashSet<>();
                savedTableColumnMapping.put(srcCol, mappedCols);
            }
            if (mappedCol != null) {
                mappedCols.add(mappedCol);
            }
        }

        /**
         * Returns a new map whose value sets are fresh HashSets. Callers can change those sets
         * without touching the saved mapping, but the key and column objects are shared.
         */
        public Map<TableColumn, Set<TableColumn>> getColumnMapping() {
            Map<TableColumn, Set<TableColumn>> ret = new HashMap<>();
            for (Map.Entry<TableColumn, Set<TableColumn>> entry : savedTableColumnMapping.entrySet()) {
                Set<TableColumn> vals = ret.get(entry.getKey());
                if (vals == null) {
                    vals = new HashSet<>();
                    ret.put(entry.getKey(), vals);
                }
                vals.addAll(entry.getValue());
            }
            return ret;
        }

    }

    /**
     * Drops any table whose name equals some other table's alias. For example, in [orders alias o,
     * o] the table named "o" is removed. Only tables with a non-empty alias trigger a removal.
     */
    public static List<Table> filterTables(List<Table> tables) {
        List<Table> ret = new ArrayList<>();
        if (tables == null || tables.isEmpty()) {
            return ret;
        } else {
            ret=new ArrayList<>(tables);
        }
        for (Table t1 : tables) {
            // only check table with alias
            if (!StringUtils.isEmpty(t1.getAlias())) {
                for (Table t2 : tables) {
                    if (StringUtils.equals(t2.getName(), t1.getAlias())) {
                        // filter out the table whose name is this alias
                        ret.remove(t2);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * New lineage-based parser using SqlLineageExtractor.
     * Returns QueryTables with the same model objects.
     * Falls back to empty result on errors.
     */
    public static QueryTables parseAllTablesWithLineage(String sql, boolean columnValueMapping) {
        // Blank SQL short-circuits to an empty holder without running the extractor.
        if (StringUtils.isBlank(sql)) {
            return new QueryTables();
        }
        try {
            SqlLineageExtractor extractor = new SqlLineageExtractor();
            extractor.setValueColumnReferenceEnabled(columnValueMapping);
            SqlLineageExtractor.LineageResult result = extractor.extract(sql);
            // The SQL text and the extraction result are logged at info level only in dev mode.
            if (IProducer.isDevMode()) {
                LOGGER.info("sql:" + sql);
                LOGGER.info("Lineage Result:" + result);
            }
            QueryTables qt = fromLineageResult(result);
            qt.tablesReachedViaCte.addAll(extractor.getTablesReachedViaCte());
            return qt;
        } catch (Exception e) {
            LOGGER.error("parseAllTablesWithLineage failed, falling back to standard parser. sql={}, error={}", sql, e.getMessage());
            // Any failure yields an empty QueryTables, so callers see empty lists rather than an
            // exception.
            return new QueryTables();
        }
    }

    public static QueryTables fromLineageResult(SqlLineageExtractor.LineageResult result) {
        QueryTables qt = new QueryTables();
        if (result == null) return qt;

        // Convert output table
        Table outputTable = null;
        // Output tables with a blank name, or a name starting with "(", are left out of the model
        // lists.
        if (result.outputTable != null && !StringUtils.isBlank(result.outputTable.name)
                && !result.outputTable.name.startsWith("(")) {
            outputTable = toModelTable(result.outputTable);
            qt.outputTables.add(outputTable);
        }

        // Convert input tables
        for (SqlLineageExtractor.LineageTable lt : result.inputTables) {
            // The same name filter as the output table applies to each input table.
            if (StringUtils.isBlank(lt.name) || lt.name.startsWith("(")) continue;
            qt.inputTables.add(toModelTable(lt));
        }

        // Build column-level mapping from the output columns' source columns.
        // Origins are matched by the table name they reference, not by bare column name.
        if (result.outputTable != null) {
            // Normalize output table name for matching (strip db prefix)
            String outTableName = QueryTables.replaceChar(result.outputTable.name);
            // The output name is reduced to its last dotted segment, then unbracketed, so it
            // matches the short name that toModelTable stored. For example, "db.dbo.[Orders]"
            // becomes "Orders".
            outTableName = stripBrackets(outTableName.contains(".")
                    ? outTableName.substring(outTableName.lastIndexOf(".") + 1)
                    : outTableName);
            Table outputModelTable = QueryTables.findTable(qt.outputTables, outTableName)
                    .stream().findFirst().orElse(null);

            for (SqlLineageExtractor.LineageColumn outCol : result.outputTable.columns) {
                // Reuse existing output column or create new
                TableColumn outputModelCol = outputModelTable != null
                        ? outputModelTable.getColumn(QueryTables.replaceChar(outCol.name))
                        : null;
                // When no output model table exists, a TableColumn is created that belongs to no
                // table and serves only as a mapping target. When the table exists but lacks the
                // column, as with "*" columns that toModelTable skipped, that output column gets
                // no mapping.
                if (outputModelCol == null) {
                    if (outputModelTable != null) {
                        // Table exists but column not found, skip
                        continue;
                    }
                    outputModelCol = new TableColumn();
                    outputModelCol.setName(QueryTables.replaceChar(outCol.name));
                }

                for (SqlLineageExtractor.ColumnOrigin origin : outCol.sourceColumns) {
                    // Origins with a blank column or table, or a table name starting with "[", are
                    // ignored.
                    if (StringUtils.isBlank(origin.column) || StringUtils.isBlank(origin.table)
                            || origin.table.startsWith("[")) continue;
                    // Match origin table name to input table
                    String originTableName = QueryTables.replaceChar(origin.table);
                    originTableName = stripBrackets(originTableName.contains(".")
                            ? originTableName.substring(originTableName.lastIndexOf(".") + 1)
                            : originTableName);
                    // Origins resolve only against tables already added to inputTables. Unmatched
                    // origins are dropped, and the first name match wins.
                    Table inputModelTable = QueryTables.findTable(qt.inputTables, originTableName)
                            .stream().findFirst().orElse(null);
                    if (inputModelTable == null) continue;

                    TableColumn srcCol = inputModelTable.getColumn(QueryTables.replaceChar(origin.column));
                    // The equality guard keeps a column from being mapped onto itself.
                    if (srcCol != null && !srcCol.equals(outputModelCol)) {
                        qt.addDirectTableColumnMapping(srcCol, outputModelCol);
                    }
                }
            }
        }

        return qt;
    }

    private static Table toModelTable(SqlLineageExtractor.LineageTable lt) {
        Table t = new Table();

        // Parse FQN: strip [brackets] wrapping the whole name, then split by '.'
        String name = lt.name;
        // Brackets are removed when they wrap the entire name. For example, "[dbo.t]" becomes
        // "dbo.t" before the split.
        if (StringUtils.startsWith(name, "[") && StringUtils.endsWith(name, "]")) {
            name = name.substring(1, name.length() - 1);
        }

        // Strip backticks/quotes first so split works on clean names
        name = QueryTables.replaceChar(name);

        // Split by '.' and strip brackets from each segment ONLY if fully wrapped
        String[] parts = name.split("\\.");
        // Only the last three segments are used. For example, "srv.db.dbo.t" gives dbName "db",
        // schema "dbo" and name "t", and "srv" is discarded.
        if (parts.length >= 3) {
            t.setDbName(stripBrackets(parts[parts.length - 3]));
            t.setSchema(stripBrackets(parts[parts.length - 2]));
            t.setName(stripBrackets(parts[parts.length - 1]));
        } else if (parts.length == 2) {
            t.setSchema(stripBrackets(parts[0]));
            t.setName(stripBrackets(parts[1]));
        } else {
            t.setName(stripBrackets(name));
        }

        // The alias is kept as given, without removing quotes or brackets.
        if (!StringUtils.isBlank(lt.alias)) {
            t.setAlias(lt.alias);
        }

        // Columns
        for (SqlLineageExtractor.LineageColumn lc : lt.columns) {
            // Blank and "*" columns are skipped, which is why output "*" columns later find no
            // match.
            if (StringUtils.isBlank(lc.name) || lc.name.equals("*")) continue;
            TableColumn tc = new TableColumn();
            // Index -1 marks a column whose position is not derived from the SQL.
            tc.setIndex(-1);
            tc.setName(QueryTables.replaceChar(lc.name));
            t.addColumn(tc);
        }

        return t;
    }

    /**
     * Strips [brackets] from a name ONLY if it is fully wrapped.
     */
    private static String stripBrackets(String s) {
        // Strings shorter than two characters, such as a lone "[", are returned as they are.
        if (s == null || s.length() < 2) return s;
        if (s.startsWith("[") && s.endsWith("]")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String fillPreparedStatement(String preparedStatement, List<PreparedParamValue> values) {
        if (StringUtils.isEmpty(preparedStatement)) {
            return preparedStatement;
        }

        StringBuilder result = new StringBuilder();
        int paramIndex = 0;

        // Every '?' character is taken as a placeholder in order, with no tracking of quotes or
        // comments. Values beyond the number of placeholders are ignored.
        for (int i = 0; i < preparedStatement.length(); i++) {
            char currentChar = preparedStatement.charAt(i);

            if (currentChar == '?') {
                if (paramIndex < values.size()) {
                    PreparedParamValue value = values.get(paramIndex);
                    result.append(formatValue(value));
                    paramIndex++;
                } else {
                    // If we run out of values, keep the placeholder
                    result.append('?');
                }
            } else {
                result.append(currentChar);
            }
        }

        return result.toString();
    }

    private static String formatValue(PreparedParamValue value) {
        // A missing value or parameter value renders as the SQL literal NULL.
        if (value == null || value.getParameterValue() == null) {
            return "NULL";
        }
        String stringValue = value.getParameterValue();
        // dotted identifier-like value (e.g. table.column) is quoted as-is
        if (StringUtils.contains(stringValue, ".")) {
            String[] parts = stringValue.split("\\.");
            // Both parts before and after the first dot must start with a Java identifier
            // character. For example, "orders.id" becomes "'orders.id'" whatever its type. "3.14"
            // fails on '3' and falls through, and "a." splits into one part and also falls
            // through.
            if (parts.length > 1 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty() &&
                    Character.isJavaIdentifierStart(parts[0].trim().charAt(0)) &&
                    Character.isJavaIdentifierStart(parts[1].trim().charAt(0))) {
                return "'" + stringValue.replace("'", "''") + "'";
            }
        }
        // Quote string values
        if (StringUtils.equals(value.getParameterType(), "String") ||
                StringUtils.equals(value.getParameterType(), "Date")) {
            // Escape single quotes within the string
            stringValue = stringValue.replace("'", "''");
            // Only the "String" and "Date" types are quoted. For example, O'Brien becomes
            // 'O''Brien'. Other types, such as Integer or Boolean, are returned raw.
            return "'" + stringValue.replaceAll("'", "\\'") + "'";
        }

        // Return other types (Integer, Boolean, etc.) as-is
        return stringValue;
    }

}
