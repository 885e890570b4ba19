package org.talend.studio.lineage.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TrimFunction;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeDelete;
import net.sf.jsqlparser.statement.merge.MergeInsert;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

public class SqlLineageExtractor {

    // -------------------------------------------------------------------------
    // Data model
    // -------------------------------------------------------------------------
    /**
     * Lineage output: outputTable is the destination/scratch table for this SQL;
     * inputTables is a flat deduplicated list of the tables read.
     */
    public static class LineageResult {
        /** The output (destination or scratch) table for this statement. */
        public final LineageTable outputTable;
        /** Deduplicated, flat list of all input tables, without columns whose name is wrapped in parentheses. */
        public final List<LineageTable> inputTables;

        public LineageResult(final LineageTable output, final List<LineageTable> inputs) {
            removeFakeColumns(output);
            removeFakeColumns(inputs);
            this.outputTable = output;
            this.inputTables = Collections.unmodifiableList(deduplicateInputTables(inputs));
        }

        private static void removeFakeColumns(final List<LineageTable> tables) {
            if (tables == null)
                return;
            for (LineageTable t : tables) {
                removeFakeColumns(t);
            }
        }

        private static void removeFakeColumns(final LineageTable table) {
            table.columns.removeIf(c -> c.name.startsWith("(") && c.name.endsWith(")"));
        }

        private static List<LineageTable> deduplicateInputTables(final List<LineageTable> inputs) {
            if (inputs == null || inputs.isEmpty()) {
                return new ArrayList<>();
            }
            Map<String, LineageTable> merged = new LinkedHashMap<>();
            for (LineageTable table : inputs) {
                if (table == null) {
                    continue;
                }
                String key = String.valueOf(table.name) + "\u0000" + String.valueOf(table.alias);
                LineageTable existing = merged.get(key);
                if (existing == null) {
                    existing = new LineageTable(table.name, table.alias);
                    merged.put(key, existing);
                }
                mergeColumns(existing, table);
            }
            return new ArrayList<>(merged.values());
        }

        private static void mergeColumns(final LineageTable target, final LineageTable source) {
            for (LineageColumn sourceCol : source.columns) {
                LineageColumn existing = findColumn(target, sourceCol.name);
                if (existing == null) {
                    target.columns.add(new LineageColumn(sourceCol.name, sourceCol.sourceExpression,
                            new ArrayList<>(sourceCol.sourceColumns)));
                    continue;
                }
                List<ColumnOrigin> mergedOrigins = new ArrayList<>(existing.sourceColumns);
                for (ColumnOrigin origin : sourceCol.sourceColumns) {
                    boolean alreadyPresent = false;
                    for (ColumnOrigin existingOrigin : mergedOrigins) {
                        if (Objects.equals(existingOrigin.table, origin.table)
                                && Objects.equals(existingOrigin.column, origin.column)) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if (!alreadyPresent) {
                        mergedOrigins.add(origin);
                    }
                }
                String mergedExpr = existing.sourceExpression != null ? existing.sourceExpression
                        : sourceCol.sourceExpression;
                replaceColumn(target, new LineageColumn(existing.name, mergedExpr, mergedOrigins));
            }
        }

        private static LineageColumn findColumn(final LineageTable table, final String columnName) {
            for (LineageColumn column : table.columns) {
                if (Objects.equals(column.name, columnName)) {
                    return column;
                }
            }
            return null;
        }

        private static void replaceColumn(final LineageTable table, final LineageColumn replacement) {
            for (int i = 0; i < table.columns.size(); i++) {
                if (Objects.equals(table.columns.get(i).name, replacement.name)) {
                    table.columns.set(i, replacement);
                    return;
                }
            }
            table.columns.add(replacement);
        }

        /**
         * Returns all LineageTables as a flat List with the outputTable first (index 0 = output),
         * followed by all input tables.
         */
        public List<LineageTable> toFlatList() {
            List<LineageTable> all = new ArrayList<>();
            if (outputTable != null) {
                all.add(outputTable);
            }
            all.addAll(inputTables);
            return all;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("=== Lineage Result ===\n");
            sb.append("OUTPUT:\n").append(outputTable);
            sb.append("INPUTS:\n");
            for (LineageTable t : inputTables) {
                sb.append(t);
            }
            return sb.toString();
        }
    }

    public static class LineageTable {
        public final String name;
        public final String alias;
        public final List<LineageColumn> columns = new ArrayList<>();

        public LineageTable(final String name, final String alias) {
            this.name = normalizeQualifiedName(name);
            this.alias = normalizeIdentifier(alias);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Table: ").append(name).append(" alias=").append(alias).append("\n");
            for (LineageColumn c : columns) {
                sb.append(c).append("\n");
            }
            return sb.toString();
        }
    }

    public static class LineageColumn {
        /** Output column name (as seen by the consumer of this table). */
        public final String name;
        /** Raw SQL expression that produces this column (for display). */
        public final String sourceExpression;
        /**
         * Ultimate (chased) origin columns for this output column.
         * Sub-query alias references (e.g. t.user_id) are expanded to the real
         * physical table/column they eventually source from (e.g. orders.user_id).
         */
        public final List<ColumnOrigin> sourceColumns;

        public LineageColumn(final String name, final String sourceExpression,
                final List<ColumnOrigin> originColumns) {
            this.name = normalizeIdentifier(name);
            this.sourceExpression = sanitizeExpression(sourceExpression);
            this.sourceColumns = Collections.unmodifiableList(new ArrayList<>(originColumns));
        }

        @Override
        public String toString() {
            return "  Column: " + name + ", srcExpr=" + sourceExpression + ", origins=" + sourceColumns;
        }
    }

    // -------------------------------------------------------------------------
    // Column origin (table + column name pair)
    // -------------------------------------------------------------------------

    public static class ColumnOrigin {
        public final String table; // null = unresolved/computed
        public final String column;

        public ColumnOrigin(final String table, final String column) {
            this.table = normalizeQualifiedName(table);
            this.column = normalizeIdentifier(column);
        }

        @Override
        public String toString() {
            return (table != null && !table.isEmpty() ? table + "." : "") + column;
        }
    }

    // -------------------------------------------------------------------------
    // Core extractor
    // -------------------------------------------------------------------------

    // alias (or real table name) -> [ColumnOrigin, ...]
    // Populated for FROM/JOIN tables, sub-SELECT aliases and CTE aliases.
    private final Map<String, Map<String, List<ColumnOrigin>>> lineageContexts = new HashMap<>();

    // alias -> real table name  (for resolving alias prefixes in sub-queries)
    private final Map<String, String> tableAliasToRealName = new HashMap<>();

    // Real/unqualified names of CTE definitions (for detecting CTE references in FROM)
    private final Set<String> cteAliases = new LinkedHashSet<>();

    // Expanded real input tables for each CTE name (populated during processCteItems).
    // When a CTE is referenced as a FROM source, addFromItemTables substitutes these
    // real tables instead of the intermediate CTE placeholder.
    private final Map<String, List<LineageTable>> cteInputTables = new HashMap<>();

    // Physical table names that were reached through a CTE expansion.
    private final Set<String> tablesReachedViaCte = new LinkedHashSet<>();

    private boolean valueColumnReferenceEnabled = false;

    /** Strips common SQL identifier quoting characters (backticks, double quotes, brackets). */
    private static String normalizeIdentifier(final String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        String normalized = name.trim();
        boolean changed;
        do {
            changed = false;
            if (normalized.length() >= 2) {
                if ((normalized.startsWith("`") && normalized.endsWith("`"))
                        || (normalized.startsWith("\"") && normalized.endsWith("\""))
                        || (normalized.startsWith("[") && normalized.endsWith("]"))) {
                    normalized = normalized.substring(1, normalized.length() - 1);
                    changed = true;
                }
            }
        } while (changed && normalized.length() >= 2);
        return normalized;
    }

    private static String normalizeQualifiedName(final String name) {
        if (name == null || name.isEmpty() || name.startsWith("(")) {
            return name;
        }
        String[] parts = name.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(normalizeIdentifier(part));
        }
        return sb.toString();
    }

    /**
     * Returns true when the short (last-segment) name of the fully-qualified table
     * name is a pseudo/dummy table that should be silently excluded from lineage
     * output. Currently handles: {@code dual}.
     *
     * <p>
     * Examples: {@code dual}, {@code DUAL}, {@code SYS.DUAL} → all pseudo tables.
     */
    private static boolean isPseudoTable(final String fqn) {
        if (fqn == null || fqn.isEmpty()) {
            return false;
        }
        // Extract the short name (last segment after the last '.')
        String shortName = fqn;
        int lastDot = fqn.lastIndexOf('.');
        if (lastDot >= 0) {
            shortName = fqn.substring(lastDot + 1);
        }
        return "dual".equalsIgnoreCase(shortName);
    }

    /** Removes backtick, bracket and double-quote quoting from expression text, leaving the bare name. */
    private static String sanitizeExpression(final String expression) {
        if (expression == null || expression.isEmpty()) {
            return expression;
        }
        return expression
                .replaceAll("`([^`]+)`", "$1")
                .replaceAll("\\[([^\\]]+)\\]", "$1")
                .replaceAll("\"([^\"]+)\"", "$1");
    }

    /** Enables or disables treatment of {@code alias.column} custom values as column refs. */
    public SqlLineageExtractor setValueColumnReferenceEnabled(final boolean enabled) {
        this.valueColumnReferenceEnabled = enabled;
        return this;
    }

    public boolean isValueColumnReferenceEnabled() {
        return valueColumnReferenceEnabled;
    }

    /**
     * Returns the set of physical table names (in parse order) that were reached
     * via a CTE alias expansion during the last {@link #extract} call.
     */
    public Set<String> getTablesReachedViaCte() {
        return Collections.unmodifiableSet(tablesReachedViaCte);
    }

    public LineageResult extract(final String sql) throws Exception {
        if (sql == null || sql.isBlank()) {
            return null;
        }
        if (SqlLineageExtractor.isDdlStatement(sql)) {
            // DDL (CREATE, DROP, ALTER, etc.) does not produce column-level lineage.
            return null;
        }
        lineageContexts.clear();
        tableAliasToRealName.clear();
        cteAliases.clear();
        cteInputTables.clear();
        tablesReachedViaCte.clear();
        // Normalize dialect-specific syntax incompatible with JSqlParser:
        // 1. SQL Server identifiers like #TMPDATAAREA and [name]
        //    \u2192 wrap in double-quotes so JSqlParser accepts them.
        // 2. SQL Server UPDATE ... FROM \u2192 rewrite to UPDATE ... SET ... FROM ...
        String sqlForParse = SqlLineageExtractor.normalizeSqlServerSyntax(sql);
        sqlForParse = SqlLineageExtractor.normalizeUpdateFromSet(sqlForParse);
        Statement stmt = CCJSqlParserUtil.parse(sqlForParse);

        if (stmt instanceof Merge) {
            return handleMerge((Merge) stmt);
        } else if (stmt instanceof Insert) {
            return handleInsert((Insert) stmt);
        } else if (stmt instanceof Update) {
            return handleUpdate((Update) stmt);
        } else if (stmt instanceof Delete) {
            return handleDelete((Delete) stmt);
        } else if (stmt instanceof Select) {
            processCteItems((Select) stmt);
            List<LineageTable> inputTables = new ArrayList<>();
            LineageTable output = buildSelectLineage((Select) stmt, null, null, inputTables);
            return new LineageResult(output, inputTables);
        }
        throw new UnsupportedOperationException("Unsupported statement type: " + stmt.getClass().getSimpleName());
    }

    /**
     * Returns true when the statement starts with a DDL keyword (CREATE, DROP, ALTER, ...).
     */
    static boolean isDdlStatement(final String sql) {
        if (sql == null) {
            return false;
        }
        int start = 0;
        while (start < sql.length() && Character.isWhitespace(sql.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < sql.length() && Character.isLetter(sql.charAt(end))) {
            end++;
        }
        if (end == start) {
            return false;
        }
        String keyword = sql.substring(start, end).toUpperCase();
        switch (keyword) {
            case "CREATE":
            case "DROP":
            case "ALTER":
            case "TRUNCATE":
            case "COMMENT":
            case "RENAME":
            case "GRANT":
            case "REVOKE":
                return true;
            default:
                return false;
        }
    }

    // -------------------------------------------------------------------------
    // SQL Server UPDATE ... FROM \u2192 JSqlParser-compatible normalization
    // -------------------------------------------------------------------------

    /**
     * SQL Server allows {@code UPDATE t FROM table [alias] SET col = val WHERE ...}
     * but JSqlParser expects the SET clause immediately after the target name.
     * This method detects that pattern and rewrites the statement by moving the FROM
     * clause after the SET clause:
     * {@code UPDATE t SET col = val [FROM table [alias]] [WHERE ...]}
     *
     * <p>The FROM clause content (table + alias) is preserved verbatim; only the
     * position changes. Standard UPDATE statements (where SET appears first) are
     * returned unchanged.
     */
    static String normalizeUpdateFromSet(final String sql) {
        if (sql == null) {
            return sql;
        }
        // Only act on UPDATE ... FROM patterns
        Pattern detect = Pattern.compile("(?is)^\\s*UPDATE\\s+(\\S+)\\s+(FROM)\\s", Pattern.DOTALL);
        Matcher m = detect.matcher(sql);
        if (!m.find()) {
            return sql; // not UPDATE...FROM pattern
        }
        String tableName = m.group(1);
        int fromStart = m.start(2); // position of "FROM" keyword

        // Walk forward to find where the FROM clause ends (before SET)
        int depth = 0;
        int setPos = -1;
        for (int i = fromStart; i < sql.length() - 3; i++) {
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && sql.regionMatches(true, i, "SET ", 0, 4)
                    && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))) {
                setPos = i;
                break;
            }
        }
        if (setPos < 0) {
            return sql; // can't find SET
        }

        String fromClause = sql.substring(fromStart, setPos).trim(); // "FROM table [AS] alias"
        String setAndRest = sql.substring(setPos); // "SET col = ..."

        // Find WHERE in setAndRest (at depth=0)
        depth = 0;
        int wherePos = -1;
        for (int i = 0; i < setAndRest.length() - 5; i++) {
            char c = setAndRest.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && setAndRest.regionMatches(true, i, "WHERE ", 0, 6)
                    && (i == 0 || !Character.isLetterOrDigit(setAndRest.charAt(i - 1)))) {
                wherePos = i;
                break;
            }
        }

        String setClause;
        String whereClause;
        if (wherePos >= 0) {
            setClause = setAndRest.substring(0, wherePos).trim();
            whereClause = " " + setAndRest.substring(wherePos).trim();
        } else {
            setClause = setAndRest.trim();
            whereClause = "";
        }

        return "UPDATE " + tableName + " " + setClause + " " + fromClause + whereClause;
    }

    // -------------------------------------------------------------------------
    // SQL Server identifier pre-processor
    // -------------------------------------------------------------------------

    /**
     * Pre-processes SQL text so that SQL Server identifiers JSqlParser cannot parse
     * are double-quoted:
     * {@code #xxx} bare tokens (e.g. temp-table names like {@code #TMPDATAAREA}) \u2192 {@code "#xxx"};
     * {@code [name]} bracket identifiers \u2192 {@code "name"}.
     * Single-quoted string literals and double-quoted tokens are passed through untouched.
     */
    static String normalizeSqlServerSyntax(final String sql) {
        if (sql == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sql.length() + 16);
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // String literal: copy verbatim (handle escaped '' pairs)
            if (c == '\'') {
                sb.append(c);
                i++;
                while (i < sql.length()) {
                    char sc = sql.charAt(i);
                    sb.append(sc);
                    i++;
                    if (sc == '\'') {
                        if (i < sql.length() && sql.charAt(i) == '\'') {
                            sb.append(sql.charAt(i++)); // escaped '' \u2192 copy both, continue string
                        } else {
                            break;
                        }
                    }
                }
                continue;
            }
            // Double-quoted token: copy verbatim
            if (c == '"') {
                sb.append(c);
                i++;
                while (i < sql.length()) {
                    char dc = sql.charAt(i);
                    sb.append(dc);
                    i++;
                    if (dc == '"') {
                        if (i < sql.length() && sql.charAt(i) == '"') {
                            sb.append(sql.charAt(i++)); // "" \u2192 escaped, keep going
                        } else {
                            break;
                        }
                    }
                }
                continue;
            }
            // Bracket identifier [name] \u2192 "name" (standard SQL double-quoted identifier)
            if (c == '[') {
                // Find matching ']' (no nesting in bracket-delimited identifiers)
                int end = sql.indexOf(']', i + 1);
                if (end < 0) {
                    // Malformed \u2014 just copy the '[' and continue
                    sb.append(c);
                    i++;
                    continue;
                }
                String content = sql.substring(i + 1, end);
                sb.append('"').append(content.replace("\"", "\"\"")).append('"');
                i = end + 1;
                continue;
            }
            // Identifier token (letter start OR underscore-start) \u2192 consume full token
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < sql.length()) {
                    char ic = sql.charAt(i);
                    if (Character.isLetterOrDigit(ic) || ic == '_' || ic == '#') {
                        i++;
                    } else {
                        break;
                    }
                }
                String token = sql.substring(start, i);
                // Wrap in double-quotes if the token contains '#' (e.g. #TMPDATAAREA)
                if (token.indexOf('#') >= 0) {
                    sb.append('"').append(token.replace("\"", "\"\"")).append('"');
                } else {
                    sb.append(token);
                }
                continue;
            }
            // Everything else: copy verbatim
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // CTE pre-processing
    // -------------------------------------------------------------------------

    /**
     * Pre-processes all CTE (WITH clause) items so their lineage contexts are
     * available when the main SELECT body is processed.
     */
    private void processCteItems(final Select sel) {
        List<WithItem<?>> withItems = sel.getWithItemsList();
        if (withItems == null) {
            return;
        }
        for (WithItem<?> wit : withItems) {
            if (wit.getAlias() == null) {
                continue;
            }
            String cteAlias = normalizeIdentifier(wit.getAlias().getName());
            // Unwrap all parenthesis layers around the CTE body so all CTEs are handled uniformly.
            Select cteSelect = wit.getSelect();
            while (cteSelect instanceof ParenthesedSelect) {
                cteSelect = ((ParenthesedSelect) cteSelect).getSelect();
            }
            // Collect real (physical) input tables for this CTE.
            // These will be substituted when the CTE appears as a FROM source in later queries.
            List<LineageTable> realTables = new ArrayList<>();
            if (cteSelect instanceof PlainSelect) {
                PlainSelect cteBody = (PlainSelect) cteSelect;
                // Register FROM/JOIN aliases so columns in this CTE resolve to real names
                buildFromItemContext(cteBody.getFromItem(), null);
                if (cteBody.getJoins() != null) {
                    for (Join j : cteBody.getJoins()) {
                        buildFromItemContext(j.getRightItem(), null);
                    }
                }
                // Maps exposed output column -> ultimate physical origin column(s)
                lineageContexts.put(cteAlias, buildAliasLineage(cteBody));
                collectSubqueryInputTables(cteBody, realTables);
                // Column-reference scan over SELECT, WHERE, JOIN, GROUP BY, HAVING and ORDER BY.
                enrichFromPlainSelect(cteBody, realTables);
            } else if (cteSelect instanceof SetOperationList) {
                buildFromSetOpList((SetOperationList) cteSelect, cteAlias);
                collectSubqueryInputTables(cteSelect, realTables);
                // Same column-reference scan applies to UNION CTEs.
                for (Select branch : ((SetOperationList) cteSelect).getSelects()) {
                    if (branch instanceof PlainSelect) {
                        enrichFromPlainSelect((PlainSelect) branch, realTables);
                    }
                }
            }
            cteAliases.add(cteAlias);
            cteInputTables.put(cteAlias, realTables);
        }
    }

    // -------------------------------------------------------------------------
    // SELECT lineage
    // -------------------------------------------------------------------------

    private LineageTable buildSelectLineage(
            final Select sel, final String nameHint, final String aliasHint, final List<LineageTable> inputTables) {

        if (sel instanceof PlainSelect) {
            PlainSelect plain = (PlainSelect) sel;
            Map<String, String> outerAliases = new HashMap<>(tableAliasToRealName);
            LineageTable output = new LineageTable(nameHint != null ? nameHint : "(select)", aliasHint);

            // Register FROM/JOIN aliases
            buildFromItemContext(plain.getFromItem(), null);
            if (plain.getJoins() != null) {
                for (Join join : plain.getJoins()) {
                    buildFromItemContext(join.getRightItem(), null);
                }
            }

            // Build output column list with ultimate origins
            for (SelectItem<?> sitem : plain.getSelectItems()) {
                Expression expr = sitem.getExpression();
                if (expr instanceof AllColumns) {
                    expandAllColumns(plain, output);
                } else if (expr instanceof AllTableColumns) {
                    expandTableColumns(((AllTableColumns) expr).getTable().getName(), output);
                } else {
                    String colAlias = sitem.getAlias() != null ? sitem.getAlias().getName() : null;
                    if (colAlias == null && expr instanceof Column) {
                        colAlias = ((Column) expr).getColumnName();
                    }
                    if (colAlias == null) {
                        colAlias = expr.toString();
                    }
                    output.columns.add(new LineageColumn(colAlias, expr.toString(), collectUltimateOrigins(expr, plain)));
                }
            }

            // FROM/JOIN source tables
            addFromItemTables(plain.getFromItem(), inputTables);
            if (plain.getJoins() != null) {
                for (Join join : plain.getJoins()) {
                    addFromItemTables(join.getRightItem(), inputTables);
                }
            }

            // Add all column accesses (including WHERE, HAVING etc.) to real input tables
            enrichInputColumns(plain, output, inputTables);
            tableAliasToRealName.clear();
            tableAliasToRealName.putAll(outerAliases);
            return output;

        } else if (sel instanceof ParenthesedSelect) {
            return buildSelectLineage(((ParenthesedSelect) sel).getSelect(), nameHint, aliasHint, inputTables);

        } else if (sel instanceof SetOperationList) {
            return buildUnionLineage((SetOperationList) sel, nameHint, aliasHint, inputTables);
        }
        // Generic fallback
        return new LineageTable(nameHint != null ? nameHint : "(select)", aliasHint);
    }

    private LineageTable buildUnionLineage(
            final SetOperationList setop, final String nameHint, final String aliasHint, final List<LineageTable> inputTables) {

        LineageTable output = new LineageTable(nameHint != null ? nameHint : "(union)", aliasHint);
        List<List<LineageColumn>> perBranchCols = new ArrayList<>();

        for (Select branch : setop.getSelects()) {
            List<LineageTable> branchInputs = new ArrayList<>();
            LineageTable branchOutput = buildSelectLineage(branch, null, null, branchInputs);
            perBranchCols.add(branchOutput.columns);
            inputTables.addAll(branchInputs);
        }

        if (!perBranchCols.isEmpty()) {
            int numCols = perBranchCols.get(0).size();
            for (int i = 0; i < numCols; i++) {
                LineageColumn firstCol = perBranchCols.get(0).get(i);
                List<ColumnOrigin> mergedOrigins = new ArrayList<>();
                for (List<LineageColumn> branchCols : perBranchCols) {
                    if (i < branchCols.size()) {
                        mergedOrigins.addAll(branchCols.get(i).sourceColumns);
                    }
                }
                output.columns.add(new LineageColumn(firstCol.name, firstCol.sourceExpression, mergedOrigins));
            }
        }
        return output;
    }

    // -------------------------------------------------------------------------
    // FROM/JOIN context registration
    // -------------------------------------------------------------------------

    /**
     * Registers FROM/JOIN aliases so that alias-qualified column references can be
     * resolved to their origin columns during select item processing.
     */
    private void buildFromItemContext(final FromItem item, final String contextAlias) {
        if (item == null) {
            return;
        }
        if (item instanceof Table) {
            buildFromTable((Table) item);
        } else if (item instanceof ParenthesedSelect) {
            ParenthesedSelect ps = (ParenthesedSelect) item;
            String alias = ps.getAlias() != null ? ps.getAlias().getName() : contextAlias;
            buildFromParenthesedSelect(ps, alias);
        }
    }

    private void buildFromTable(final Table tbl) {
        String fqn = normalizeQualifiedName(tbl.getFullyQualifiedName());
        String alias = tbl.getAlias() != null ? normalizeIdentifier(tbl.getAlias().getName()) : fqn;

        // If this name already has a lineage context (e.g. a CTE), only register the alias
        // pointing to that existing context.
        if (lineageContexts.containsKey(fqn)) {
            if (!alias.equals(fqn)) {
                lineageContexts.putIfAbsent(alias, lineageContexts.get(fqn));
            }
        } else {
            lineageContexts.putIfAbsent(fqn, new HashMap<>());
            if (!alias.equals(fqn)) {
                lineageContexts.putIfAbsent(alias, new HashMap<>());
                tableAliasToRealName.put(alias, fqn);
            }
        }
    }

    private void buildFromParenthesedSelect(final ParenthesedSelect ps, final String alias) {
        Select inner = ps.getSelect();
        Map<String, String> outerAliases = new HashMap<>(tableAliasToRealName);
        // Normalise backtick/dquote quoted aliases so that `t` and t share the same map key.
        String normAlias = normalizeIdentifier(alias);
        if (inner instanceof PlainSelect) {
            PlainSelect p = (PlainSelect) inner;
            buildFromItemContext(p.getFromItem(), null);
            if (p.getJoins() != null) {
                for (Join j : p.getJoins()) {
                    buildFromItemContext(j.getRightItem(), null);
                }
            }
            if (normAlias != null) {
                lineageContexts.put(normAlias, buildAliasLineage(p));
            }
        } else if (inner instanceof SetOperationList) {
            buildFromSetOpList((SetOperationList) inner, normAlias);
        } else if (inner instanceof ParenthesedSelect) {
            buildFromParenthesedSelect((ParenthesedSelect) inner, normAlias);
        }
        tableAliasToRealName.clear();
        tableAliasToRealName.putAll(outerAliases);
    }

    private void buildFromSetOpList(final SetOperationList setop, final String alias) {
        // Merged ultimate origins keyed by the first branch's column names.
        // Later branches are aligned by position (same as SQL semantics), which handles
        // branches that use different aliases for the same column.
        Map<String, List<ColumnOrigin>> unionLineage = new LinkedHashMap<>();
        List<String> columnOrder = new ArrayList<>(); // stable column order
        boolean firstBranch = true;

        for (Select s : setop.getSelects()) {
            if (!(s instanceof PlainSelect)) {
                continue;
            }
            PlainSelect p = (PlainSelect) s;
            buildFromItemContext(p.getFromItem(), null);
            if (p.getJoins() != null) {
                for (Join j : p.getJoins()) {
                    buildFromItemContext(j.getRightItem(), null);
                }
            }
            Map<String, List<ColumnOrigin>> branchLineage = buildAliasLineage(p);
            if (firstBranch) {
                // Use the first branch's column order for the merged output
                columnOrder.addAll(branchLineage.keySet());
                unionLineage.putAll(branchLineage);
                firstBranch = false;
            } else {
                // Merge by position: zip branchLineage values into unionLineage in column order.
                List<String> branchKeys = new ArrayList<>(branchLineage.keySet());
                for (int i = 0; i < columnOrder.size() && i < branchKeys.size(); i++) {
                    unionLineage
                            .computeIfAbsent(columnOrder.get(i), k -> new ArrayList<>())
                            .addAll(branchLineage.getOrDefault(branchKeys.get(i), Collections.emptyList()));
                }
            }
        }
        // Unnamed derived tables (alias == null) get no lineage context entry.
        if (alias != null) {
            lineageContexts.put(alias, unionLineage);
        }
    }

    // -------------------------------------------------------------------------
    // FROM source table collection
    // -------------------------------------------------------------------------

    private void addFromItemTables(final FromItem item, final List<LineageTable> tables) {
        if (item == null) {
            return;
        }
        if (item instanceof Table) {
            Table t = (Table) item;
            String fqn = normalizeQualifiedName(t.getFullyQualifiedName());
            // If this is a reference to a CTE, substitute the real input tables
            // instead of adding the intermediate CTE placeholder.
            if (cteAliases.contains(fqn)) {
                List<LineageTable> expanded = cteInputTables.getOrDefault(fqn, Collections.emptyList());
                tables.addAll(expanded);
                // Record that these physical tables were reached via this CTE.
                for (LineageTable lt : expanded) {
                    tablesReachedViaCte.add(lt.name);
                }
                return;
            }
            if (isPseudoTable(fqn)) {
                return; // skip pseudo/dummy tables (DUAL, etc.) — not real lineage sources
            }
            tables.add(new LineageTable(fqn, t.getAlias() != null ? normalizeIdentifier(t.getAlias().getName()) : null));
        } else if (item instanceof ParenthesedSelect) {
            ParenthesedSelect ps = (ParenthesedSelect) item;
            String alias = ps.getAlias() != null ? normalizeIdentifier(ps.getAlias().getName()) : null;
            tables.add(buildSubqueryLineageTable(alias, "(subquery)"));
            // Also collect all real physical tables referenced inside this sub-query.
            collectSubqueryInputTables(ps.getSelect(), tables);
        }
    }

    /**
     * Builds a {@link LineageTable} representing a sub-SELECT or CTE reference,
     * expanding each known output column to its ultimate physical origin columns.
     */
    private LineageTable buildSubqueryLineageTable(final String alias, final String defaultName) {
        LineageTable result = new LineageTable(defaultName, alias);
        if (alias != null && lineageContexts.containsKey(alias)) {
            for (Map.Entry<String, List<ColumnOrigin>> e : lineageContexts.get(alias).entrySet()) {
                result.columns.add(new LineageColumn(e.getKey(), alias + "." + e.getKey(), new ArrayList<>(e.getValue())));
            }
        }
        return result;
    }

    /**
     * Recursively collects all {@link LineageTable}s referenced
     * inside a sub-select's FROM/JOIN clauses, resolving through nested sub-queries.
     */
    private void collectSubqueryInputTables(final Select sel, final List<LineageTable> tables) {
        if (sel instanceof PlainSelect) {
            PlainSelect p = (PlainSelect) sel;
            addFromItemTables(p.getFromItem(), tables);
            if (p.getJoins() != null) {
                for (Join j : p.getJoins()) {
                    addFromItemTables(j.getRightItem(), tables);
                }
            }
        } else if (sel instanceof ParenthesedSelect) {
            collectSubqueryInputTables(((ParenthesedSelect) sel).getSelect(), tables);
        } else if (sel instanceof SetOperationList) {
            for (Select s : ((SetOperationList) sel).getSelects()) {
                collectSubqueryInputTables(s, tables);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Alias lineage: maps each output column alias -> ultimate origin columns
    // -------------------------------------------------------------------------

    /**
     * Builds {@code Map<outputColumnAlias, List<ColumnOrigin>>} for a SELECT.
     *
     * <p>
     * Sub-SELECT references (e.g. {@code t.max_amt}) are expanded recursively to
     * their ultimate physical source columns, so "User Name" can be traced back to
     * {@code users.name} even if it flows through N levels of intermediate sub-SELECTs.
     */
    private Map<String, List<ColumnOrigin>> buildAliasLineage(final PlainSelect plain) {
        Map<String, List<ColumnOrigin>> result = new LinkedHashMap<>();
        for (SelectItem<?> sitem : plain.getSelectItems()) {
            Expression expr = sitem.getExpression();
            if (expr instanceof AllColumns || expr instanceof AllTableColumns) {
                continue;
            }
            String colAlias = sitem.getAlias() != null ? sitem.getAlias().getName() : null;
            if (colAlias == null && expr instanceof Column) {
                colAlias = ((Column) expr).getColumnName();
            }
            if (colAlias == null) {
                colAlias = expr.toString();
            }
            List<ColumnOrigin> origins = collectUltimateOrigins(expr, plain);
            if (expr instanceof Column) {
                addDistinctOrigins(origins, collectEquivalentColumnOrigins((Column) expr, plain));
            }
            result.put(normalizeIdentifier(colAlias), origins);
        }
        return result;
    }

    private List<ColumnOrigin> collectEquivalentColumnOrigins(final Column column, final PlainSelect plain) {
        List<ColumnOrigin> equivalents = new ArrayList<>();
        if (column == null || plain == null) {
            return equivalents;
        }
        List<ColumnOrigin> baseOrigins = collectUltimateOrigins(column, plain);
        collectEquivalentColumnOriginsFromExpression(plain.getWhere(), plain, baseOrigins, equivalents);
        if (plain.getJoins() != null) {
            for (Join join : plain.getJoins()) {
                for (Expression onExpr : join.getOnExpressions()) {
                    collectEquivalentColumnOriginsFromExpression(onExpr, plain, baseOrigins, equivalents);
                }
            }
        }
        return equivalents;
    }

    private void collectEquivalentColumnOriginsFromExpression(
            final Expression expr,
            final PlainSelect plain,
            final List<ColumnOrigin> baseOrigins,
            final List<ColumnOrigin> equivalents) {
        if (expr == null) {
            return;
        }
        if (expr instanceof net.sf.jsqlparser.expression.Parenthesis) {
            collectEquivalentColumnOriginsFromExpression(
                    ((net.sf.jsqlparser.expression.Parenthesis) expr).getExpression(), plain, baseOrigins, equivalents);
            return;
        }
        if (expr instanceof net.sf.jsqlparser.expression.NotExpression) {
            collectEquivalentColumnOriginsFromExpression(
                    ((net.sf.jsqlparser.expression.NotExpression) expr).getExpression(), plain, baseOrigins, equivalents);
            return;
        }
        if (expr instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression) expr;
            String op = be.getStringExpression().toUpperCase();
            if ("AND".equals(op) || "OR".equals(op)) {
                collectEquivalentColumnOriginsFromExpression(be.getLeftExpression(), plain, baseOrigins, equivalents);
                collectEquivalentColumnOriginsFromExpression(be.getRightExpression(), plain, baseOrigins, equivalents);
                return;
            }
            if (!(be instanceof EqualsTo) || !(be.getLeftExpression() instanceof Column)
                    || !(be.getRightExpression() instanceof Column)) {
                return;
            }
            List<ColumnOrigin> leftOrigins = collectUltimateOrigins(be.getLeftExpression(), plain);
            List<ColumnOrigin> rightOrigins = collectUltimateOrigins(be.getRightExpression(), plain);
            if (originListsOverlap(baseOrigins, leftOrigins)) {
                addDistinctOrigins(equivalents, rightOrigins);
            }
            if (originListsOverlap(baseOrigins, rightOrigins)) {
                addDistinctOrigins(equivalents, leftOrigins);
            }
        }
    }

    private boolean originListsOverlap(final List<ColumnOrigin> left, final List<ColumnOrigin> right) {
        if (left == null || right == null) {
            return false;
        }
        for (ColumnOrigin l : left) {
            for (ColumnOrigin r : right) {
                if (Objects.equals(l.table, r.table) && Objects.equals(l.column, r.column)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addDistinctOrigins(final List<ColumnOrigin> target, final List<ColumnOrigin> additions) {
        if (target == null || additions == null) {
            return;
        }
        for (ColumnOrigin addition : additions) {
            boolean exists = false;
            for (ColumnOrigin existing : target) {
                if (Objects.equals(existing.table, addition.table) && Objects.equals(existing.column, addition.column)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                target.add(addition);
            }
        }
    }

    // -------------------------------------------------------------------------
    // SELECT * / table.* expansion
    // -------------------------------------------------------------------------

    private void expandAllColumns(final PlainSelect plain, final LineageTable output) {
        for (String alias : getSourceAliases(plain)) {
            expandTableColumns(alias, output);
        }
    }

    private void expandTableColumns(final String tableAlias, final LineageTable output) {
        Map<String, List<ColumnOrigin>> ctx = lineageContexts.get(tableAlias);
        if (ctx != null && !ctx.isEmpty()) {
            for (Map.Entry<String, List<ColumnOrigin>> e : ctx.entrySet()) {
                output.columns
                        .add(new LineageColumn(e.getKey(), tableAlias + "." + e.getKey(), new ArrayList<>(e.getValue())));
            }
        } else {
            // Real table: we know the alias is the table but we don't know its columns.
            // Record a wildcard representation.
            output.columns
                    .add(
                            new LineageColumn(
                                    "*", tableAlias + ".*", Collections.singletonList(new ColumnOrigin(tableAlias, "*"))));
        }
    }

    private List<String> getSourceAliases(final PlainSelect plain) {
        List<String> aliases = new ArrayList<>();
        if (plain.getFromItem() != null) {
            aliases.add(getItemAlias(plain.getFromItem()));
        }
        if (plain.getJoins() != null) {
            for (Join j : plain.getJoins()) {
                aliases.add(getItemAlias(j.getRightItem()));
            }
        }
        aliases.removeIf(a -> a == null || a.isEmpty());
        return aliases;
    }

    private String getItemAlias(final FromItem item) {
        if (item == null) {
            return null;
        }
        if (item.getAlias() != null) {
            return normalizeIdentifier(item.getAlias().getName());
        }
        if (item instanceof Table) {
            return normalizeQualifiedName(((Table) item).getFullyQualifiedName());
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // INSERT
    // -------------------------------------------------------------------------

    private LineageResult handleInsert(final Insert insert) {
        List<LineageTable> inputTables = new ArrayList<>();
        // Register target table as output (not in inputs)
        String tgtName = normalizeQualifiedName(insert.getTable().getFullyQualifiedName());
        String tgtAlias = insert.getTable().getAlias() != null ? normalizeIdentifier(insert.getTable().getAlias().getName())
                : null;
        LineageTable target = new LineageTable(tgtName, tgtAlias);

        if (insert.getSelect() != null) {
            Select sel = insert.getSelect();
            if (sel instanceof Values) {
                // INSERT ... VALUES \u2014 no real subquery lineage; record physical input columns
                handleInsertValues(insert.getColumns(), (Values) sel, target, inputTables);
            } else {
                processCteItems(sel);
                List<Column> tgtColumns = insert.getColumns();
                LineageTable selectResult = buildSelectLineage(sel, null, null, inputTables);
                List<LineageColumn> selectCols = selectResult.columns;
                // Map selectResult output columns to target column names (by position)
                for (int i = 0; tgtColumns != null && i < tgtColumns.size() && i < selectCols.size(); i++) {
                    target.columns
                            .add(
                                    new LineageColumn(
                                            tgtColumns.get(i).getColumnName(),
                                            selectCols.get(i).sourceExpression,
                                            new ArrayList<>(selectCols.get(i).sourceColumns)));
                }
            }
        } else if (insert.getValues() != null) {
            handleInsertValues(insert.getColumns(), insert.getValues(), target, inputTables);
        }
        return new LineageResult(target, inputTables);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void handleInsertValues(
            final List<Column> tgtColumns, final Object valuesNode, final LineageTable target,
            final List<LineageTable> inputTables) {
        // Normalize valuesNode to a list of Expressions
        List<Expression> exprs = new ArrayList<>();
        if (valuesNode instanceof Values) {
            ExpressionList<?> valExprs = ((Values) valuesNode).getExpressions();
            if (valExprs != null) {
                for (Object item : valExprs) {
                    if (item instanceof Expression) {
                        exprs.add((Expression) item);
                    }
                }
            }
        } else if (valuesNode instanceof ExpressionList) {
            for (Object item : (ExpressionList<?>) valuesNode) {
                if (item instanceof Expression) {
                    exprs.add((Expression) item);
                }
            }
        }
        // Input tables referenced in VALUES expressions, with the columns read from each,
        // keyed by table name.
        Map<String, LineageTable> valuesInputMap = new LinkedHashMap<>(); // keyed by table name

        for (int i = 0; tgtColumns != null && i < tgtColumns.size() && i < exprs.size(); i++) {
            Expression valExpr = exprs.get(i);
            List<ColumnOrigin> origins = collectUltimateOrigins(valExpr, null);
            // Use the origins as source expression if available (e.g. src_table.column);
            // fall back to the raw SQL expression (e.g. a string literal) when no column refs are found.
            String srcExpr = originsToExpression(origins, valExpr.toString());
            target.columns
                    .add(new LineageColumn(tgtColumns.get(i).getColumnName(), srcExpr, origins));

            // Collect input columns for every origin that names a table
            for (ColumnOrigin origin : origins) {
                if (origin.table != null && !origin.table.isEmpty()) {
                    String bracketedName = '[' + origin.table + ']';
                    LineageTable inputTbl = valuesInputMap
                            .computeIfAbsent(origin.table, tblName -> new LineageTable(bracketedName, null));
                    addPhysicalColumnIfAbsent(inputTbl, origin.table, origin.column);
                }
            }
        }
        // Add all collected input tables to the caller's inputTables list
        inputTables.addAll(valuesInputMap.values());
    }

    /**
     * Collects source table references from origins into {@code fakeInputMap}.
     * Skips origins without a table, tables with a lineage context, and the target table.
     */
    private void collectFakeInputTablesFromOrigins(
            final List<ColumnOrigin> origins, final String tgtFqn, final String tgtAlias,
            final Map<String, LineageTable> fakeInputMap) {
        for (ColumnOrigin origin : origins) {
            if (origin.table != null && !origin.table.isEmpty()
                    && !lineageContexts.containsKey(origin.table)
                    && !isTargetTable(origin.table, tgtFqn, tgtAlias)) {
                String bracketedName = '[' + origin.table + ']';
                LineageTable inputTbl = fakeInputMap
                        .computeIfAbsent(origin.table, k -> new LineageTable(bracketedName, null));
                addPhysicalColumnIfAbsent(inputTbl, origin.table, origin.column);
            }
        }
    }

    /**
     * Checks if a source table name refers to the target table (name, alias, or short name).
     */
    private boolean isTargetTable(String tableName, String tgtFqn, String tgtAlias) {
        if (tableName == null || tableName.isEmpty()) {
            return false;
        }
        tableName = normalizeQualifiedName(tableName);
        tgtFqn = normalizeQualifiedName(tgtFqn);
        tgtAlias = normalizeIdentifier(tgtAlias);
        if (tableName.equals(tgtFqn)) {
            return true;
        }
        if (tgtAlias != null && tableName.equals(tgtAlias)) {
            return true;
        }
        String shortTargetName = getShortTableName(tgtFqn);
        String shortTableName = getShortTableName(tableName);
        return shortTargetName != null && shortTargetName.equals(shortTableName);
    }

    /**
     * Extracts the short name from a fully-qualified table name (last component after the last dot).
     */
    private String getShortTableName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            return tableName;
        }
        tableName = normalizeQualifiedName(tableName);
        int lastDot = tableName.lastIndexOf('.');
        return lastDot >= 0 ? tableName.substring(lastDot + 1) : tableName;
    }

    // -------------------------------------------------------------------------
    // UPDATE
    // -------------------------------------------------------------------------

    private LineageResult handleUpdate(final Update update) {
        List<LineageTable> inputTables = new ArrayList<>();
        Table tgt = update.getTable();
        String tgtFqn = normalizeQualifiedName(tgt.getFullyQualifiedName());
        String tgtAliasName = tgt.getAlias() != null ? normalizeIdentifier(tgt.getAlias().getName()) : null;
        LineageTable output = new LineageTable(tgtFqn, tgtAliasName);

        // Register target table alias
        buildFromTable(tgt);

        // Register FROM/JOIN aliases (UPDATE ... FROM / JOIN)
        if (update.getFromItem() != null) {
            buildFromItemContext(update.getFromItem(), null);
        }
        if (update.getJoins() != null) {
            for (Join j : update.getJoins()) {
                buildFromItemContext(j.getRightItem(), null);
            }
        }

        // Output columns: SET clause expressions (sourceColumns resolve aliases properly)
        if (update.getUpdateSets() != null) {
            for (UpdateSet us : update.getUpdateSets()) {
                if (handleTupleUpdateSetFromSelect(us, output, inputTables)) {
                    continue;
                }
                List<Column> updCols = us.getColumns();
                ExpressionList<?> updVals = us.getValues();
                for (int i = 0; updCols != null && i < updCols.size() && i < updVals.size(); i++) {
                    output.columns
                            .add(
                                    new LineageColumn(
                                            updCols.get(i).getColumnName(),
                                            updVals.get(i).toString(),
                                            collectUltimateOrigins(
                                                    updVals.get(i),
                                                    null)));
                }
            }
        }

        // Correlated scalar subquery in SET: SET col = (SELECT ... WHERE sub.fk = tgt.id)
        // Walk the correlation predicates to find output columns that come from input tables.
        if (update.getUpdateSets() != null) {
            // Build target name candidates for correlation detection:
            // fully-qualified name + alias + short name (without schema prefix)
            Set<String> tgtNames = new LinkedHashSet<>();
            tgtNames.add(tgtFqn);
            if (tgtAliasName != null)
                tgtNames.add(tgtAliasName);
            int lastDot = tgtFqn.lastIndexOf('.');
            if (lastDot >= 0) {
                tgtNames.add(tgtFqn.substring(lastDot + 1)); // short name
            }
            for (UpdateSet us : update.getUpdateSets()) {
                ExpressionList<?> vals = us.getValues();
                if (vals == null)
                    continue;
                for (int i = 0; i < vals.size(); i++) {
                    Object val = vals.get(i);
                    if (val instanceof ParenthesedSelect) {
                        Select sel = ((ParenthesedSelect) val).getSelect();
                        if (sel instanceof PlainSelect) {
                            Expression where = ((PlainSelect) sel).getWhere();
                            extractCorrelatedPredicates(where, tgtNames, output);
                        }
                    }
                }
            }
        }

        // FROM and JOIN source tables (multi-table UPDATE)
        if (update.getFromItem() != null) {
            addFromItemTables(update.getFromItem(), inputTables);
        }
        if (update.getJoins() != null) {
            for (Join j : update.getJoins()) {
                addFromItemTables(j.getRightItem(), inputTables);
            }
        }

        // Collect table references from correlated sub-SELECTs in SET values:
        // SET col = (SELECT MAX(amount) FROM orders WHERE orders.user_id = users.id)
        if (update.getUpdateSets() != null) {
            for (UpdateSet us : update.getUpdateSets()) {
                ExpressionList<?> vals = us.getValues();
                for (int i = 0; vals != null && i < vals.size(); i++) {
                    collectExpressionInputTables(vals.get(i), inputTables);
                }
            }
        }

        // Correlated subquery tables in WHERE clause
        if (update.getWhere() != null) {
            collectExpressionInputTables(update.getWhere(), inputTables);
        }

        // When referenceEnabled is ON: add an input table for every A.xxx origin found in the
        // SET values and WHERE clause, unless A has a lineage context or is the target.
        if (valueColumnReferenceEnabled) {
            Map<String, LineageTable> fakeInputMap = new LinkedHashMap<>();
            for (LineageColumn outCol : output.columns) {
                collectFakeInputTablesFromOrigins(outCol.sourceColumns, tgtFqn, tgtAliasName, fakeInputMap);
            }
            if (update.getWhere() != null) {
                List<ColumnOrigin> whereOrigins = collectUltimateOrigins(update.getWhere(), null);
                collectFakeInputTablesFromOrigins(whereOrigins, tgtFqn, tgtAliasName, fakeInputMap);
            }
            inputTables.addAll(fakeInputMap.values());
        }

        // Register all source tables in an alias map for column collection
        Map<String, LineageTable> allTables = buildAliasToTableMap(inputTables);
        allTables.putIfAbsent(tgtFqn, output);
        if (tgtAliasName != null) {
            allTables.putIfAbsent(tgtAliasName, output);
        }

        // Comprehensive column collection from all expression trees
        Set<ColumnOrigin> updateRefs = new LinkedHashSet<>();
        if (update.getUpdateSets() != null) {
            for (UpdateSet us : update.getUpdateSets()) {
                ExpressionList<?> vals = us.getValues();
                for (int i = 0; i < vals.size(); i++) {
                    collectRawRefs((Expression) vals.get(i), null, updateRefs);
                }
            }
        }
        if (update.getWhere() != null) {
            collectRawRefs(update.getWhere(), null, updateRefs);
        }
        // Add to known tables only
        for (ColumnOrigin ref : updateRefs) {
            if (ref.table == null || ref.table.isEmpty() || ref.column == null) {
                continue;
            }
            LineageTable tbl = allTables.get(ref.table);
            if (tbl != null) {
                addColumnIfAbsent(tbl, ref.column);
            }
        }
        // Also add all column origins from output columns to known tables only
        // This ensures SET value columns (e.g., mm.COL2) appear in the source table
        for (LineageColumn outCol : output.columns) {
            for (ColumnOrigin origin : outCol.sourceColumns) {
                if (origin.table != null && !origin.table.isEmpty()) {
                    LineageTable tbl = allTables.get(origin.table);
                    if (tbl != null) {
                        addColumnIfAbsent(tbl, origin.column);
                    }
                }
            }
        }

        // If FROM or JOIN is a sub-query, enrich correlated column accesses into the inner tables
        // (e.g. sales.dept_id appearing in a sub-SELECT WHERE alongside dept.id)
        if (update.getFromItem() instanceof ParenthesedSelect) {
            enrichFromSelect((ParenthesedSelect) update.getFromItem(), inputTables);
        }
        if (update.getJoins() != null) {
            for (Join j : update.getJoins()) {
                if (j.getRightItem() instanceof ParenthesedSelect) {
                    enrichFromSelect((ParenthesedSelect) j.getRightItem(), inputTables);
                }
            }
        }
        return new LineageResult(output, inputTables);
    }

    private boolean handleTupleUpdateSetFromSelect(final UpdateSet updateSet, final LineageTable output,
            final List<LineageTable> inputTables) {
        if (updateSet == null) {
            return false;
        }
        List<Column> updCols = updateSet.getColumns();
        ExpressionList<?> updVals = updateSet.getValues();
        if (updCols == null || updVals == null || updCols.size() <= 1 || updVals.size() != 1) {
            return false;
        }
        Object onlyValue = updVals.get(0);
        if (!(onlyValue instanceof ParenthesedSelect)) {
            return false;
        }
        ParenthesedSelect scalarSelect = (ParenthesedSelect) onlyValue;
        List<LineageTable> selectInputs = new ArrayList<>();
        LineageTable selectResult = buildSelectLineage(scalarSelect.getSelect(), "(scalar_subquery)", null, selectInputs);
        for (int i = 0; i < updCols.size() && i < selectResult.columns.size(); i++) {
            LineageColumn sourceCol = selectResult.columns.get(i);
            output.columns.add(
                    new LineageColumn(
                            updCols.get(i).getColumnName(),
                            sourceCol.sourceExpression,
                            new ArrayList<>(sourceCol.sourceColumns)));
        }
        inputTables.addAll(selectInputs);
        return true;
    }

    /**
     * Extracts equality predicates that span the target table and an external input:
     * These represent correlated scalar subquery predicates in UPDATE SET values,
     * e.g. {@code orders.user_id = users.id} where users is the target.
     * For each such predicate, the non-target column (the external input) is
     * added directly as an origin for the corresponding output column (the target
     * column side).
     */
    private void extractCorrelatedPredicates(
            final Expression where, final Set<String> tgtNames, final LineageTable output) {
        if (where == null) {
            return;
        }
        if (where instanceof EqualsTo) {
            EqualsTo eq = (EqualsTo) where;
            Expression left = eq.getLeftExpression();
            Expression right = eq.getRightExpression();
            if (!(left instanceof Column) || !(right instanceof Column)) {
                return;
            }
            Column leftCol = (Column) left;
            Column rightCol = (Column) right;
            String leftTable = leftCol.getTable() != null
                    ? normalizeQualifiedName(leftCol.getTable().getFullyQualifiedName())
                    : null;
            String rightTable = rightCol.getTable() != null
                    ? normalizeQualifiedName(rightCol.getTable().getFullyQualifiedName())
                    : null;

            // Check short names too: FQN "public.users" -> short "users"
            String leftTableShort = leftTable != null && leftTable.contains(".")
                    ? leftTable.substring(leftTable.lastIndexOf('.') + 1)
                    : leftTable;
            String rightTableShort = rightTable != null && rightTable.contains(".")
                    ? rightTable.substring(rightTable.lastIndexOf('.') + 1)
                    : rightTable;

            boolean leftIsTarget = leftTable != null && (tgtNames.contains(leftTable) || tgtNames.contains(leftTableShort));
            boolean rightIsTarget = rightTable != null && (tgtNames.contains(rightTable) || tgtNames.contains(rightTableShort));

            if (leftIsTarget && rightTable != null && !tgtNames.contains(rightTable) && !tgtNames.contains(rightTableShort)) {
                // left is target column, right is external input column
                String colName = normalizeIdentifier(leftCol.getColumnName());
                String srcTable = rightTable;
                String srcCol = normalizeIdentifier(rightCol.getColumnName());
                addCorrelatedOutputColumn(output, colName, srcTable, srcCol);
            } else if (rightIsTarget && leftTable != null && !tgtNames.contains(leftTable)
                    && !tgtNames.contains(leftTableShort)) {
                // right is target column, left is external input column
                String colName = normalizeIdentifier(rightCol.getColumnName());
                String srcTable = leftTable;
                String srcCol = normalizeIdentifier(leftCol.getColumnName());
                addCorrelatedOutputColumn(output, colName, srcTable, srcCol);
            }
        } else if (where instanceof BinaryExpression) {
            extractCorrelatedPredicates(((BinaryExpression) where).getLeftExpression(), tgtNames, output);
            extractCorrelatedPredicates(((BinaryExpression) where).getRightExpression(), tgtNames, output);
        } else if (where instanceof Parenthesis) {
            extractCorrelatedPredicates(((Parenthesis) where).getExpression(), tgtNames, output);
        }
    }

    /** Adds a correlated source column (srcTable.srcCol) to an existing output column (or creates it). */
    private void addCorrelatedOutputColumn(
            final LineageTable output, final String colName, final String srcTable, final String srcCol) {
        for (int i = 0; i < output.columns.size(); i++) {
            LineageColumn existing = output.columns.get(i);
            if (colName.equals(existing.name)) {
                // Check for duplicate origin and add if needed
                boolean found = false;
                for (ColumnOrigin co : existing.sourceColumns) {
                    if (srcTable.equals(co.table) && srcCol.equals(co.column)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    List<ColumnOrigin> origins = new ArrayList<>(existing.sourceColumns);
                    origins.add(new ColumnOrigin(srcTable, srcCol));
                    output.columns.set(i, new LineageColumn(existing.name, existing.sourceExpression, origins));
                }
                return;
            }
        }
        // Column not found in output - add it with the external origin
        List<ColumnOrigin> origins = new ArrayList<>();
        origins.add(new ColumnOrigin(srcTable, srcCol));
        output.columns.add(new LineageColumn(colName, srcTable + "." + srcCol, origins));
    }

    /**
     * Recursively collects the input tables of sub-SELECTs found in an expression tree.
     * Handles scalar sub-SELECTs in SET values and correlated sub-SELECTs in WHERE conditions.
     */
    private void collectExpressionInputTables(final Expression expr, final List<LineageTable> inputTables) {
        if (expr == null) {
            return;
        }
        if (expr instanceof ParenthesedSelect) {
            ParenthesedSelect ps = (ParenthesedSelect) expr;
            List<LineageTable> subqueryInputs = new ArrayList<>();
            buildSelectLineage(ps.getSelect(), "(scalar_subquery)", null, subqueryInputs);
            inputTables.addAll(subqueryInputs);
            return;
        }
        if (expr instanceof Parenthesis) {
            collectExpressionInputTables(((Parenthesis) expr).getExpression(), inputTables);
            return;
        }
        if (expr instanceof NotExpression) {
            collectExpressionInputTables(((NotExpression) expr).getExpression(), inputTables);
            return;
        }
        if (expr instanceof Function) {
            Function f = (Function) expr;
            if (f.getParameters() != null) {
                for (Expression arg : f.getParameters()) {
                    collectExpressionInputTables(arg, inputTables);
                }
            }
            return;
        }
        if (expr instanceof TrimFunction) {
            TrimFunction trim = (TrimFunction) expr;
            if (trim.getExpression() != null) {
                collectExpressionInputTables(trim.getExpression(), inputTables);
            }
            if (trim.getFromExpression() != null) {
                collectExpressionInputTables(trim.getFromExpression(), inputTables);
            }
            return;
        }
        if (expr instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) expr;
            if (ce.getSwitchExpression() != null) {
                collectExpressionInputTables(ce.getSwitchExpression(), inputTables);
            }
            if (ce.getWhenClauses() != null) {
                for (WhenClause wc : ce.getWhenClauses()) {
                    collectExpressionInputTables(wc, inputTables);
                }
            }
            if (ce.getElseExpression() != null) {
                collectExpressionInputTables(ce.getElseExpression(), inputTables);
            }
            return;
        }
        if (expr instanceof WhenClause) {
            WhenClause wc = (WhenClause) expr;
            collectExpressionInputTables(wc.getWhenExpression(), inputTables);
            collectExpressionInputTables(wc.getThenExpression(), inputTables);
            return;
        }
        if (expr instanceof CastExpression) {
            collectExpressionInputTables(((CastExpression) expr).getLeftExpression(), inputTables);
            return;
        }
        if (expr instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression) expr;
            collectExpressionInputTables(be.getLeftExpression(), inputTables);
            collectExpressionInputTables(be.getRightExpression(), inputTables);
        }
    }

    // -------------------------------------------------------------------------
    // DELETE
    // -------------------------------------------------------------------------

    private LineageResult handleDelete(final Delete delete) {
        List<LineageTable> inputTables = new ArrayList<>();
        String tgtName = normalizeQualifiedName(delete.getTable().getFullyQualifiedName());
        String tgtAlias = delete.getTable().getAlias() != null ? normalizeIdentifier(delete.getTable().getAlias().getName())
                : null;
        LineageTable output = new LineageTable(tgtName, tgtAlias);
        buildFromTable(delete.getTable());

        if (delete.getWhere() != null) {
            Map<String, LineageTable> fakeInputMap = new LinkedHashMap<>();
            extractDeleteOutputColumns(delete.getWhere(), tgtName, tgtAlias, output, fakeInputMap);
            collectDeleteWhereInputTables(delete.getWhere(), inputTables, tgtName, tgtAlias, output, fakeInputMap);
            inputTables.addAll(fakeInputMap.values());
        }
        if (delete.getJoins() != null) {
            for (Join j : delete.getJoins()) {
                addFromItemTables(j.getRightItem(), inputTables);
            }
        }
        deduplicateColumns(output);
        return new LineageResult(output, inputTables);
    }

    /**
     * Dismantles a DELETE WHERE expression to extract output columns (Condition Mapping style).
     * For each sub-condition, captures the target column that is filtered on, and lists all input
     * columns involved in that filter.
     * Example: WHERE PHYT_EDI_LOT.AA1 = EDI_LOT.AA1
     *   → output column: AA1 with sourceExpression = "EDI_LOT.AA1" and sourceColumns = [EDI_LOT.AA1]
     */
    private void extractDeleteOutputColumns(
            final Expression whereExpr, final String tgtFqn, final String tgtAlias,
            final LineageTable output, final Map<String, LineageTable> fakeInputMap) {
        if (whereExpr instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression) whereExpr;
            String op = be.getStringExpression().toUpperCase();

            // AND: recursively dismantle
            if ("AND".equals(op)) {
                extractDeleteOutputColumns(be.getLeftExpression(), tgtFqn, tgtAlias, output, fakeInputMap);
                extractDeleteOutputColumns(be.getRightExpression(), tgtFqn, tgtAlias, output, fakeInputMap);
                return;
            }

            // Other binary operators: check if one side is a target column
            Expression left = be.getLeftExpression();
            Expression right = be.getRightExpression();

            String targetCol = getDeleteTargetColumnName(left, tgtFqn, tgtAlias);
            Expression sourceExpr = right;
            if (targetCol == null) {
                targetCol = getDeleteTargetColumnName(right, tgtFqn, tgtAlias);
                sourceExpr = left;
            }

            if (targetCol != null) {
                // This is a target filter column: record it with all source columns used in this condition
                List<ColumnOrigin> srcOrigins = collectUltimateOrigins(sourceExpr, null);
                // Remove self-reference (same table)
                srcOrigins.removeIf(o -> o.table == null || isTargetTable(o.table, tgtFqn, tgtAlias));
                output.columns
                        .add(
                                new LineageColumn(
                                        targetCol,
                                        sourceExpr.toString(),
                                        srcOrigins));
                collectFakeInputTablesFromOrigins(srcOrigins, tgtFqn, tgtAlias, fakeInputMap);
                return;
            }
        }

        // Fallback: take all column origins from WHERE (aggregation)
        List<ColumnOrigin> origins = collectUltimateOrigins(whereExpr, null);
        List<ColumnOrigin> inputOrigins = new ArrayList<>(origins);
        inputOrigins.removeIf(o -> o.table == null || isTargetTable(o.table, tgtFqn, tgtAlias)
                || lineageContexts.containsKey(o.table));
        List<ColumnOrigin> displayOrigins = inputOrigins.isEmpty() ? origins : inputOrigins;
        if (!displayOrigins.isEmpty()) {
            output.columns
                    .add(
                            new LineageColumn(
                                    "(delete_filter)",
                                    whereExpr.toString(),
                                    displayOrigins));
            collectFakeInputTablesFromOrigins(displayOrigins, tgtFqn, tgtAlias, fakeInputMap);
        }
    }

    /**
     * Returns the column name if the expression references the delete target, else null.
     */
    private String getDeleteTargetColumnName(final Expression expr, final String tgtFqn, final String tgtAlias) {
        if (!(expr instanceof Column)) {
            return null;
        }
        Column col = (Column) expr;
        if (col.getTable() == null) {
            // Unqualified: assume target table (can't verify but accept it)
            return col.getColumnName();
        }
        String tbl = col.getTable().getFullyQualifiedName();
        if (isTargetTable(tbl, tgtFqn, tgtAlias)) {
            return col.getColumnName();
        }
        return null;
    }

    /**
     * Collects input tables referenced by sub-SELECTs in a DELETE WHERE clause,
     * and records correlated columns of those sub-SELECTs as output columns.
     */
    private void collectDeleteWhereInputTables(
            final Expression whereExpr, final List<LineageTable> inputTables,
            final String tgtFqn, final String tgtAlias,
            final LineageTable output, final Map<String, LineageTable> fakeInputMap) {
        if (whereExpr == null) {
            return;
        }
        if (whereExpr instanceof ExistsExpression) {
            Expression rightExpr = ((ExistsExpression) whereExpr).getRightExpression();
            collectDeleteWhereInputTables(rightExpr, inputTables, tgtFqn, tgtAlias, output, fakeInputMap);
            return;
        }
        if (whereExpr instanceof ParenthesedSelect) {
            ParenthesedSelect ps = (ParenthesedSelect) whereExpr;
            extractDeleteExistsCorrelations(ps.getSelect(), tgtFqn, tgtAlias, output, fakeInputMap);
            List<LineageTable> subqueryInputs = new ArrayList<>();
            buildSelectLineage(ps.getSelect(), "(delete_where_subquery)", null, subqueryInputs);
            inputTables.addAll(subqueryInputs);
            return;
        }
        if (whereExpr instanceof Parenthesis) {
            collectDeleteWhereInputTables(
                    ((Parenthesis) whereExpr).getExpression(), inputTables, tgtFqn, tgtAlias, output, fakeInputMap);
            return;
        }
        if (whereExpr instanceof NotExpression) {
            collectDeleteWhereInputTables(
                    ((NotExpression) whereExpr).getExpression(), inputTables, tgtFqn, tgtAlias, output, fakeInputMap);
            return;
        }
        if (whereExpr instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression) whereExpr;
            collectDeleteWhereInputTables(be.getLeftExpression(), inputTables, tgtFqn, tgtAlias, output, fakeInputMap);
            collectDeleteWhereInputTables(be.getRightExpression(), inputTables, tgtFqn, tgtAlias, output, fakeInputMap);
        }
    }

    /**
     * Extracts correlated predicates from DELETE WHERE EXISTS subqueries.
     * Treats them as Condition Mapping: each sub-condition becomes an output column.
     */
    private void extractDeleteExistsCorrelations(
            final Select sel, final String tgtFqn, final String tgtAlias,
            final LineageTable output, final Map<String, LineageTable> fakeInputMap) {
        if (sel instanceof ParenthesedSelect) {
            extractDeleteExistsCorrelations(((ParenthesedSelect) sel).getSelect(), tgtFqn, tgtAlias, output, fakeInputMap);
            return;
        }
        if (sel instanceof SetOperationList) {
            for (Select s : ((SetOperationList) sel).getSelects()) {
                extractDeleteExistsCorrelations(s, tgtFqn, tgtAlias, output, fakeInputMap);
            }
            return;
        }
        if (!(sel instanceof PlainSelect)) {
            return;
        }
        PlainSelect plain = (PlainSelect) sel;
        buildFromItemContext(plain.getFromItem(), null);
        if (plain.getJoins() != null) {
            for (Join j : plain.getJoins()) {
                buildFromItemContext(j.getRightItem(), null);
            }
        }
        if (plain.getWhere() != null) {
            extractDeleteCorrelatedColumns(plain.getWhere(), plain, tgtFqn, tgtAlias, output, fakeInputMap);
        }
    }

    /**
     * Dismantles the correlated WHERE clause of a DELETE EXISTS subquery.
     */
    private void extractDeleteCorrelatedColumns(
            final Expression expr, final PlainSelect currentSelect,
            final String tgtFqn, final String tgtAlias,
            final LineageTable output, final Map<String, LineageTable> fakeInputMap) {
        if (expr == null) {
            return;
        }
        if (expr instanceof Parenthesis) {
            extractDeleteCorrelatedColumns(((Parenthesis) expr).getExpression(), currentSelect, tgtFqn, tgtAlias, output, fakeInputMap);
            return;
        }
        if (expr instanceof NotExpression) {
            extractDeleteCorrelatedColumns(((NotExpression) expr).getExpression(), currentSelect, tgtFqn, tgtAlias, output, fakeInputMap);
            return;
        }
        if (expr instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression) expr;
            String op = be.getStringExpression().toUpperCase();

            if ("AND".equals(op) || "OR".equals(op)) {
                extractDeleteCorrelatedColumns(be.getLeftExpression(), currentSelect, tgtFqn, tgtAlias, output, fakeInputMap);
                extractDeleteCorrelatedColumns(be.getRightExpression(), currentSelect, tgtFqn, tgtAlias, output, fakeInputMap);
                return;
            }

            Expression left = be.getLeftExpression();
            Expression right = be.getRightExpression();

            String targetCol = getDeleteTargetColumnName(left, tgtFqn, tgtAlias);
            Expression sourceExpr = right;
            if (targetCol == null) {
                targetCol = getDeleteTargetColumnName(right, tgtFqn, tgtAlias);
                sourceExpr = left;
            }

            if (targetCol != null) {
                // This is a correlation between target and subquery: output it
                List<ColumnOrigin> srcOrigins = collectUltimateOrigins(sourceExpr, currentSelect);
                srcOrigins.removeIf(o -> o.table == null || isTargetTable(o.table, tgtFqn, tgtAlias));
                output.columns
                        .add(
                                new LineageColumn(
                                        targetCol,
                                        sourceExpr.toString(),
                                        srcOrigins));
                collectFakeInputTablesFromOrigins(srcOrigins, tgtFqn, tgtAlias, fakeInputMap);
            }
        }
    }

    // -------------------------------------------------------------------------
    // MERGE
    // -------------------------------------------------------------------------

    private LineageResult handleMerge(final Merge merge) {
        List<LineageTable> inputTables = new ArrayList<>();

        // USING source
        FromItem usingFrom = merge.getFromItem();
        String usingAlias = (usingFrom != null && usingFrom.getAlias() != null) ? usingFrom.getAlias().getName() : null;
        if (usingFrom instanceof ParenthesedSelect) {
            buildFromParenthesedSelect((ParenthesedSelect) usingFrom, usingAlias);
        } else if (usingFrom instanceof Table) {
            buildFromTable((Table) usingFrom);
        }

        // Target table
        Table tgt = merge.getTable();
        buildFromTable(tgt);
        LineageTable target = new LineageTable(
                normalizeQualifiedName(tgt.getFullyQualifiedName()),
                tgt.getAlias() != null ? normalizeIdentifier(tgt.getAlias().getName()) : null);

        if (hasMergeDeleteOperation(merge)) {
            extractMergeDeleteTargetColumns(merge.getOnCondition(), target, target.name, target.alias);
        }

        if (merge.getMergeUpdate() != null) {
            MergeUpdate mu = merge.getMergeUpdate();
            if (mu.getUpdateSets() != null) {
                for (UpdateSet us : mu.getUpdateSets()) {
                    List<Column> cols = us.getColumns();
                    ExpressionList<?> vals = us.getValues();
                    for (int i = 0; i < cols.size() && i < vals.size(); i++) {
                        target.columns
                                .add(
                                        new LineageColumn(
                                                cols.get(i).getColumnName(),
                                                vals.get(i).toString(),
                                                collectUltimateOrigins(
                                                        vals.get(i),
                                                        null)));
                    }
                }
            }
        }
        if (merge.getMergeInsert() != null) {
            MergeInsert mi = merge.getMergeInsert();
            List<Column> insCols = mi.getColumns();
            ExpressionList<?> insVals = mi.getValues();
            if (insCols != null && insVals != null) {
                for (int i = 0; i < insCols.size() && i < insVals.size(); i++) {
                    target.columns
                            .add(
                                    new LineageColumn(
                                            insCols.get(i).getColumnName(),
                                            insVals.get(i).toString(),
                                            collectUltimateOrigins(
                                                    insVals.get(i),
                                                    null)));
                }
            }
        }

        if (usingFrom instanceof ParenthesedSelect) {
            inputTables.add(buildSubqueryLineageTable(usingAlias, "(subquery)"));
            collectSubqueryInputTables(((ParenthesedSelect) usingFrom).getSelect(), inputTables);
        } else if (usingFrom instanceof Table) {
            inputTables.add(new LineageTable(((Table) usingFrom).getFullyQualifiedName(), usingAlias));
        }

        // Register all tables in alias map
        Map<String, LineageTable> allTables = buildAliasToTableMap(inputTables);
        String tgtAlias = tgt.getAlias() != null ? normalizeIdentifier(tgt.getAlias().getName())
                : normalizeQualifiedName(tgt.getFullyQualifiedName());
        allTables.putIfAbsent(normalizeQualifiedName(tgt.getFullyQualifiedName()), target);
        allTables.putIfAbsent(tgtAlias, target);

        // Comprehensive column collection
        Set<ColumnOrigin> mergeRefs = new LinkedHashSet<>();
        if (merge.getOnCondition() != null) {
            collectRawRefs(merge.getOnCondition(), null, mergeRefs);
        }
        if (merge.getMergeUpdate() != null && merge.getMergeUpdate().getUpdateSets() != null) {
            for (UpdateSet us : merge.getMergeUpdate().getUpdateSets()) {
                ExpressionList<?> vals = us.getValues();
                for (int i = 0; i < vals.size(); i++) {
                    collectRawRefs((Expression) vals.get(i), null, mergeRefs);
                }
            }
        }
        if (merge.getMergeInsert() != null && merge.getMergeInsert().getValues() != null) {
            ExpressionList<?> insVals = merge.getMergeInsert().getValues();
            for (int i = 0; i < insVals.size(); i++) {
                collectRawRefs((Expression) insVals.get(i), null, mergeRefs);
            }
        }
        for (ColumnOrigin ref : mergeRefs) {
            if (ref.table == null || ref.table.isEmpty() || ref.column == null) {
                continue;
            }
            LineageTable tbl = allTables.get(ref.table);
            if (tbl != null) {
                addColumnIfAbsent(tbl, ref.column);
            }
        }
        // Add INSERT/UPDATE value columns to ALL known tables (source and target)
        for (LineageColumn outCol : target.columns) {
            for (ColumnOrigin origin : outCol.sourceColumns) {
                if (origin.table != null && !origin.table.isEmpty()) {
                    LineageTable tbl = allTables.get(origin.table);
                    if (tbl != null) {
                        addColumnIfAbsent(tbl, origin.column);
                    }
                }
            }
        }
        if (usingFrom instanceof ParenthesedSelect) {
            enrichFromSelect((ParenthesedSelect) usingFrom, inputTables);
        }
        deduplicateColumns(target);
        return new LineageResult(target, inputTables);
    }

    private boolean hasMergeDeleteOperation(final Merge merge) {
        if (merge == null || merge.getOperations() == null) {
            return false;
        }
        for (Object operation : merge.getOperations()) {
            if (operation instanceof MergeDelete) {
                return true;
            }
        }
        return false;
    }

    private void extractMergeDeleteTargetColumns(
            final Expression expr, final LineageTable target, final String tgtFqn, final String tgtAlias) {
        if (expr == null) {
            return;
        }
        if (expr instanceof ExpressionList) {
            for (Object item : (ExpressionList<?>) expr) {
                if (item instanceof Expression) {
                    extractMergeDeleteTargetColumns((Expression) item, target, tgtFqn, tgtAlias);
                }
            }
            return;
        }
        if (expr instanceof Parenthesis) {
            extractMergeDeleteTargetColumns(((Parenthesis) expr).getExpression(), target, tgtFqn, tgtAlias);
            return;
        }
        if (expr instanceof NotExpression) {
            extractMergeDeleteTargetColumns(((NotExpression) expr).getExpression(), target, tgtFqn, tgtAlias);
            return;
        }
        if (!(expr instanceof BinaryExpression)) {
            return;
        }
        BinaryExpression be = (BinaryExpression) expr;
        String op = be.getStringExpression().toUpperCase();
        if ("AND".equals(op) || "OR".equals(op)) {
            extractMergeDeleteTargetColumns(be.getLeftExpression(), target, tgtFqn, tgtAlias);
            extractMergeDeleteTargetColumns(be.getRightExpression(), target, tgtFqn, tgtAlias);
            return;
        }

        Expression left = be.getLeftExpression();
        Expression right = be.getRightExpression();
        String targetCol = getDeleteTargetColumnName(left, tgtFqn, tgtAlias);
        Expression sourceExpr = right;
        if (targetCol == null) {
            targetCol = getDeleteTargetColumnName(right, tgtFqn, tgtAlias);
            sourceExpr = left;
        }
        if (targetCol != null) {
            List<ColumnOrigin> srcOrigins = collectUltimateOrigins(sourceExpr, null);
            srcOrigins.removeIf(o -> o.table == null || isTargetTable(o.table, tgtFqn, tgtAlias));
            target.columns.add(new LineageColumn(targetCol, sourceExpr.toString(), srcOrigins));
        }
    }

    // -------------------------------------------------------------------------
    // Ultimate origin chasing
    // -------------------------------------------------------------------------

    /**
     * Collects all "ultimate" source column origins of an expression.
     *
     * <p>
     * When a column reference originates from a sub-SELECT or CTE alias, this method
     * chases through the sub-SELECT chain until it reaches a real physical table
     * column.
     *
     * <p>
     * For example, {@code t.user_id} where {@code t} is a sub-SELECT that
     * groups by {@code orders.user_id} will return {@code [orders.user_id]}.
     */
    private List<ColumnOrigin> collectUltimateOrigins(final Expression expr, final PlainSelect currentSelect) {
        List<ColumnOrigin> result = new ArrayList<>();
        if (expr == null) {
            return result;
        }
        if (expr instanceof Column) {
            result.addAll(resolveColumn((Column) expr, currentSelect));
        } else if (expr instanceof ExpressionList) {
            for (Object item : (ExpressionList<?>) expr) {
                if (item instanceof Expression) {
                    result.addAll(collectUltimateOrigins((Expression) item, currentSelect));
                }
            }
        } else if (expr instanceof TrimFunction) {
            TrimFunction trim = (TrimFunction) expr;
            if (trim.getExpression() != null) {
                result.addAll(collectUltimateOrigins(trim.getExpression(), currentSelect));
            }
            if (trim.getFromExpression() != null) {
                result.addAll(collectUltimateOrigins(trim.getFromExpression(), currentSelect));
            }
        } else if (expr instanceof Function) {
            Function f = (Function) expr;
            if (f.getParameters() != null) {
                for (Expression arg : f.getParameters()) {
                    result.addAll(collectUltimateOrigins(arg, currentSelect));
                }
            }
        } else if (expr instanceof BinaryExpression) {
            BinaryExpression be = (BinaryExpression) expr;
            result.addAll(collectUltimateOrigins(be.getLeftExpression(), currentSelect));
            result.addAll(collectUltimateOrigins(be.getRightExpression(), currentSelect));
        } else if (expr instanceof Parenthesis) {
            result.addAll(collectUltimateOrigins(((Parenthesis) expr).getExpression(), currentSelect));
        } else if (expr instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) expr;
            if (ce.getSwitchExpression() != null) {
                result.addAll(collectUltimateOrigins(ce.getSwitchExpression(), currentSelect));
            }
            if (ce.getWhenClauses() != null) {
                for (WhenClause wc : ce.getWhenClauses()) {
                    result.addAll(collectUltimateOrigins(wc, currentSelect));
                }
            }
            if (ce.getElseExpression() != null) {
                result.addAll(collectUltimateOrigins(ce.getElseExpression(), currentSelect));
            }
        } else if (expr instanceof WhenClause) {
            WhenClause wc = (WhenClause) expr;
            result.addAll(collectUltimateOrigins(wc.getWhenExpression(), currentSelect));
            result.addAll(collectUltimateOrigins(wc.getThenExpression(), currentSelect));
        } else if (expr instanceof CastExpression) {
            result.addAll(collectUltimateOrigins(((CastExpression) expr).getLeftExpression(), currentSelect));
        } else if (expr instanceof NotExpression) {
            result.addAll(collectUltimateOrigins(((NotExpression) expr).getExpression(), currentSelect));
        } else if (expr instanceof ParenthesedSelect) {
            // Scalar sub-SELECT as a column value expression, e.g.:
            //   UPDATE dept SET avg_salary = (SELECT AVG(salary) FROM emp WHERE emp.dept_id = dept.id)
            // Collect ultimate origins of each output column of the sub-SELECT.
            ParenthesedSelect ps = (ParenthesedSelect) expr;
            List<LineageTable> unused = new ArrayList<>();
            LineageTable scalarOut = buildSelectLineage(ps.getSelect(), "(scalar_subquery)", null, unused);
            for (LineageColumn col : scalarOut.columns) {
                result.addAll(col.sourceColumns);
            }
        } else if (expr instanceof StringValue && valueColumnReferenceEnabled) {
            // When referenceEnabled is true, a StringValue whose content is a
            // valid two-part dot notation (A.xxx) is treated as an implicit column
            // reference (e.g. from template placeholders like "emp.id").
            String raw = ((StringValue) expr).getValue();
            if (isColumnReference(raw)) {
                int dot = raw.indexOf('.');
                String tableAlias = raw.substring(0, dot);
                String colName = raw.substring(dot + 1);
                // Construct a synthetic Column AST node and reuse all existing
                // alias-resolution logic (lineageContexts, tableAliasToRealName, etc.)
                Column syntheticCol = new Column(new Table(tableAlias), colName);
                result.addAll(resolveColumn(syntheticCol, currentSelect));
            }
        }
        return result;
    }

    /**
     * Returns {@code true} when {@code value} is a valid two-part dot notation
     * column reference: exactly one dot separating two non-empty Java identifiers,
     * with no leading/trailing dot or third-part expressions (e.g. JSON paths).
     *
     * <p>
     * Examples that return {@code true}: {@code emp.id}, {@code users.name}
     * <br>
     * Examples that return {@code false}: {@code hello}, {@code a.b.c},
     * {@code 2024-01-01}, {@code user.name.first}, {@code .id}, {@code id.}
     */
    private static boolean isColumnReference(final String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        int dot = value.indexOf('.');
        if (dot <= 0 || dot == value.length() - 1) {
            return false; // no dot, leading dot, or trailing dot
        }
        // A second dot means a JSON path / three-part expression \u2014 not a simple column ref
        if (value.indexOf('.', dot + 1) != -1) {
            return false;
        }
        String left = value.substring(0, dot);
        String right = value.substring(dot + 1);
        return isJavaIdentifier(left) && isJavaIdentifier(right);
    }

    private static boolean isJavaIdentifier(final String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private List<ColumnOrigin> resolveColumn(final Column c, final PlainSelect currentSelect) {
        String tableOrAlias = c.getTable() != null ? normalizeQualifiedName(c.getTable().getFullyQualifiedName()) : null;
        String colName = normalizeIdentifier(c.getColumnName());

        if (tableOrAlias != null) {
            // Check lineageContexts with the full qualified name first (e.g. "dbo.parents"),
            // then with just the short table name (e.g. "parents") since column refs may use
            // only the unqualified table name even when a schema prefix was given in FROM.
            Map<String, List<ColumnOrigin>> ctx = lineageContexts.get(tableOrAlias);
            if (ctx != null && ctx.containsKey(colName)) {
                return new ArrayList<>(ctx.get(colName));
            }
            String shortName = normalizeIdentifier(c.getTable().getName());
            if (!shortName.equals(tableOrAlias)) {
                Map<String, List<ColumnOrigin>> ctxShort = lineageContexts.get(shortName);
                if (ctxShort != null && ctxShort.containsKey(colName)) {
                    return new ArrayList<>(ctxShort.get(colName));
                }
            }
            // Resolve alias -> real table name
            String realTable = resolveToRealTable(tableOrAlias);
            return Collections.singletonList(new ColumnOrigin(realTable, colName));
        }
        // Unqualified column: look up in all FROM-source contexts of current SELECT
        ColumnOrigin resolved = resolveUnqualifiedColumn(colName, currentSelect);
        return Collections.singletonList(resolved != null ? resolved : new ColumnOrigin(null, colName));
    }

    private String resolveToRealTable(final String alias) {
        return tableAliasToRealName.getOrDefault(alias, alias);
    }

    private ColumnOrigin resolveUnqualifiedColumn(final String colName, final PlainSelect currentSelect) {
        String normalizedColName = normalizeIdentifier(colName);
        if (currentSelect == null) {
            return null;
        }
        List<String> sourceAliases = getSourceAliases(currentSelect);
        // Find the first source alias that has lineage context with this column
        for (String alias : sourceAliases) {
            Map<String, List<ColumnOrigin>> ctx = lineageContexts.get(alias);
            if (ctx != null && ctx.containsKey(normalizedColName)) {
                List<ColumnOrigin> origins = ctx.get(normalizedColName);
                return origins.isEmpty() ? new ColumnOrigin(resolveToRealTable(alias), normalizedColName) : origins.get(0);
            }
        }
        // No lineage context: if there is exactly one source, assign it to that source
        if (sourceAliases.size() == 1) {
            return new ColumnOrigin(resolveToRealTable(sourceAliases.get(0)), normalizedColName);
        }
        return null; // ambiguous - cannot determine source
    }

    // -------------------------------------------------------------------------
    // Sub-SELECT column enrichment (collect all column references in WHERE, etc.)
    // -------------------------------------------------------------------------

    /**
     * For each source table in {@code inputTables}, collects all column
     * accesses (from SELECT, WHERE, JOIN ON, GROUP BY, HAVING, ORDER BY) in the current
     * query that reference columns belonging to that table (by alias/name).
     * Also recurses into any sub-queries in the FROM/JOIN clauses.
     */
    private void enrichInputColumns(
            final PlainSelect plain, final LineageTable output,
            final List<LineageTable> inputTables) {
        Map<String, LineageTable> aliasToTable = buildAliasToTableMap(inputTables);
        Set<ColumnOrigin> refs = new LinkedHashSet<>();
        // Collect from SELECT items
        for (SelectItem<?> sitem : plain.getSelectItems()) {
            Expression expr = sitem.getExpression();
            if (!(expr instanceof AllColumns) && !(expr instanceof AllTableColumns)) {
                collectRawRefs(expr, plain, refs);
            }
        }
        // Collect from WHERE
        if (plain.getWhere() != null) {
            collectRawRefs(plain.getWhere(), plain, refs);
        }
        // Collect from JOINs
        if (plain.getJoins() != null) {
            for (Join j : plain.getJoins()) {
                for (Expression onExpr : j.getOnExpressions()) {
                    collectRawRefs(onExpr, plain, refs);
                }
            }
        }
        // Collect from GROUP BY
        GroupByElement groupBy = plain.getGroupBy();
        if (groupBy != null && groupBy.getGroupByExpressionList() != null) {
            ExpressionList<?> gbList = groupBy.getGroupByExpressionList();
            for (int i = 0; i < gbList.size(); i++) {
                collectRawRefs((Expression) gbList.get(i), plain, refs);
            }
        }
        // Collect from HAVING
        if (plain.getHaving() != null) {
            collectRawRefs(plain.getHaving(), plain, refs);
        }
        // Collect from ORDER BY
        if (plain.getOrderByElements() != null) {
            for (OrderByElement obe : plain.getOrderByElements()) {
                collectRawRefs(obe.getExpression(), plain, refs);
            }
        }
        // Map each reference to the matching table's column list
        for (ColumnOrigin ref : refs) {
            if (ref.table == null || ref.table.isEmpty() || ref.column == null) {
                continue;
            }
            LineageTable tbl = aliasToTable.get(ref.table);
            if (tbl != null) {
                addColumnIfAbsent(tbl, ref.column);
            }
        }
        // Also add all column origins from output columns to their source tables
        for (LineageColumn outCol : output.columns) {
            for (ColumnOrigin origin : outCol.sourceColumns) {
                if (origin.table != null && !origin.table.isEmpty()) {
                    LineageTable tbl = aliasToTable.get(origin.table);
                    if (tbl != null) {
                        addColumnIfAbsent(tbl, origin.column);
                    }
                }
            }
        }
        // Recurse into any sub-queries in the FROM/JOIN clause
        enrichFromSelect(plain, inputTables);
    }

    private void enrichFromSelect(final Select sel, final List<LineageTable> allTables) {
        if (sel instanceof PlainSelect) {
            enrichFromPlainSelect((PlainSelect) sel, allTables);
        } else if (sel instanceof ParenthesedSelect) {
            enrichFromSelect(((ParenthesedSelect) sel).getSelect(), allTables);
        } else if (sel instanceof SetOperationList) {
            for (Select s : ((SetOperationList) sel).getSelects()) {
                enrichFromSelect(s, allTables);
            }
        }
    }

    private void enrichFromPlainSelect(final PlainSelect p, final List<LineageTable> allTables) {
        // For each sub-query, build a fresh alias map using all input tables and
        // collect column accesses. This ensures correlated column references
        // (e.g. sales.dept_id in a sub-SELECT WHERE after outer-query aliases are gone)
        // are correctly attributed to the physical tables.
        Map<String, LineageTable> innerAliasToTable = buildAliasToTableMap(allTables);
        Set<ColumnOrigin> refs = new LinkedHashSet<>();
        for (SelectItem<?> sitem : p.getSelectItems()) {
            Expression expr = sitem.getExpression();
            if (!(expr instanceof AllColumns) && !(expr instanceof AllTableColumns)) {
                collectRawRefs(expr, p, refs);
            }
        }
        if (p.getWhere() != null) {
            collectRawRefs(p.getWhere(), p, refs);
        }
        if (p.getJoins() != null) {
            for (Join j : p.getJoins()) {
                for (Expression onExpr : j.getOnExpressions()) {
                    collectRawRefs(onExpr, p, refs);
                }
            }
        }
        // Add GROUP BY columns
        GroupByElement groupBy = p.getGroupBy();
        if (groupBy != null && groupBy.getGroupByExpressionList() != null) {
            ExpressionList<?> gbList = groupBy.getGroupByExpressionList();
            for (int i = 0; i < gbList.size(); i++) {
                collectRawRefs((Expression) gbList.get(i), p, refs);
            }
        }
        // Add HAVING columns
        if (p.getHaving() != null) {
            collectRawRefs(p.getHaving(), p, refs);
        }
        // Add ORDER BY columns
        if (p.getOrderByElements() != null) {
            for (OrderByElement obe : p.getOrderByElements()) {
                collectRawRefs(obe.getExpression(), p, refs);
            }
        }
        for (ColumnOrigin ref : refs) {
            if (ref.table == null || ref.table.isEmpty() || ref.column == null) {
                continue;
            }
            LineageTable tbl = innerAliasToTable.get(ref.table);
            if (tbl != null) {
                addColumnIfAbsent(tbl, ref.column);
            }
        }
        // Recurse into nested sub-queries in this sub-query's FROM/JOIN
        if (p.getFromItem() instanceof ParenthesedSelect) {
            enrichFromSelect((ParenthesedSelect) p.getFromItem(), allTables);
        }
        if (p.getJoins() != null) {
            for (Join j : p.getJoins()) {
                if (j.getRightItem() instanceof ParenthesedSelect) {
                    enrichFromSelect((ParenthesedSelect) j.getRightItem(), allTables);
                }
            }
        }
    }

    /**
     * Recursively collects all {@link ColumnOrigin}s referenced by {@code expr}.
     *
     * <p>
     * Qualified references ({@code table.column} or {@code alias.column}) are recorded
     * with their qualifier as written (normalized, not resolved).
     * Unqualified references ({@code column}) are resolved via
     * {@link #resolveUnqualifiedColumn} using the given {@code currentSelect} context.
     */
    private void collectRawRefs(
            final Expression expr, final PlainSelect currentSelect,
            final Set<ColumnOrigin> refs) {
        if (expr == null) {
            return;
        }
        if (expr instanceof Column) {
            Column c = (Column) expr;
            String tableAlias = c.getTable() != null ? normalizeQualifiedName(c.getTable().getFullyQualifiedName()) : null;
            String colName = normalizeIdentifier(c.getColumnName());
            if (tableAlias != null) {
                refs.add(new ColumnOrigin(tableAlias, colName));
            } else {
                // Resolve unqualified column to its source alias
                ColumnOrigin resolved = resolveUnqualifiedColumn(colName, currentSelect);
                if (resolved != null) {
                    refs.add(resolved);
                }
            }
        } else if (expr instanceof ExpressionList) {
            for (Object item : (ExpressionList<?>) expr) {
                if (item instanceof Expression) {
                    collectRawRefs((Expression) item, currentSelect, refs);
                }
            }
        } else if (expr instanceof Function) {
            Function f = (Function) expr;
            if (f.getParameters() != null) {
                for (Expression arg : f.getParameters()) {
                    collectRawRefs(arg, currentSelect, refs);
                }
            }
        } else if (expr instanceof TrimFunction) {
            TrimFunction trim = (TrimFunction) expr;
            if (trim.getExpression() != null) {
                collectRawRefs(trim.getExpression(), currentSelect, refs);
            }
            if (trim.getFromExpression() != null) {
                collectRawRefs(trim.getFromExpression(), currentSelect, refs);
            }
        } else if (expr instanceof BinaryExpression) {
            collectRawRefs(((BinaryExpression) expr).getLeftExpression(), currentSelect, refs);
            collectRawRefs(((BinaryExpression) expr).getRightExpression(), currentSelect, refs);
        } else if (expr instanceof Parenthesis) {
            collectRawRefs(((Parenthesis) expr).getExpression(), currentSelect, refs);
        } else if (expr instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) expr;
            if (ce.getSwitchExpression() != null) {
                collectRawRefs(ce.getSwitchExpression(), currentSelect, refs);
            }
            if (ce.getWhenClauses() != null) {
                for (WhenClause wc : ce.getWhenClauses()) {
                    collectRawRefs(wc.getWhenExpression(), currentSelect, refs);
                    collectRawRefs(wc.getThenExpression(), currentSelect, refs);
                }
            }
            if (ce.getElseExpression() != null) {
                collectRawRefs(ce.getElseExpression(), currentSelect, refs);
            }
        } else if (expr instanceof CastExpression) {
            collectRawRefs(((CastExpression) expr).getLeftExpression(), currentSelect, refs);
        } else if (expr instanceof NotExpression) {
            collectRawRefs(((NotExpression) expr).getExpression(), currentSelect, refs);
        }
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    private Map<String, LineageTable> buildAliasToTableMap(final List<LineageTable> tables) {
        Map<String, LineageTable> map = new LinkedHashMap<>();
        for (LineageTable t : tables) {
            if (t.alias != null && !t.alias.isEmpty()) {
                map.put(t.alias, t);
            }
            if (t.name != null && !t.name.isEmpty() && !t.name.startsWith("(")) {
                map.putIfAbsent(t.name, t);
                // Also register short name (without schema prefix) so that column
                // references like "EDI_LOT.AA1" match FQN "dbo.EDI_LOT"
                String shortName = getShortTableName(t.name);
                if (shortName != null && !shortName.equals(t.name)) {
                    map.putIfAbsent(shortName, t);
                }
            }
        }
        return map;
    }

    private void addColumnIfAbsent(final LineageTable table, final String columnName) {
        if (columnName == null || columnName.isEmpty() || "*".equals(columnName)) {
            return;
        }
        for (LineageColumn existing : table.columns) {
            if (existing.name.equals(columnName)) {
                return;
            }
        }
        table.columns.add(new LineageColumn(columnName, null, Collections.emptyList()));
    }

    /**
     * Adds a physical table column to the input table with proper source expression and origins.
     */
    private void addPhysicalColumnIfAbsent(final LineageTable table, final String tableName, final String columnName) {
        if (columnName == null || columnName.isEmpty() || "*".equals(columnName)) {
            return;
        }
        // Check if this column already exists
        for (LineageColumn existing : table.columns) {
            if (existing.name.equals(normalizeIdentifier(columnName))) {
                return;
            }
        }
        // Add as a physical column with its own origin
        String normalizedTableName = normalizeQualifiedName(tableName);
        String normalizedColumnName = normalizeIdentifier(columnName);
        String srcExpr = normalizedTableName + "." + normalizedColumnName;
        List<ColumnOrigin> selfOrigin = Collections.singletonList(
                new ColumnOrigin(normalizedTableName, normalizedColumnName));
        table.columns.add(new LineageColumn(columnName, srcExpr, selfOrigin));
    }

    /**
     * Converts a list of column origins to a human-readable expression string.
     * Falls back to {@code fallback} if the origins list is empty.
     */
    private static String originsToExpression(final List<ColumnOrigin> origins, final String fallback) {
        if (origins == null || origins.isEmpty()) {
            return fallback;
        }
        StringBuilder sb = new StringBuilder();
        for (ColumnOrigin o : origins) {
            if (sb.length() > 0) {
                sb.append(" + ");
            }
            sb.append(o.toString()); // e.g. EDI_LOT.AA1
        }
        return sb.toString();
    }

    private void deduplicateColumns(final LineageTable table) {
        Map<String, List<ColumnOrigin>> mergedOrigins = new LinkedHashMap<>();
        Map<String, String> mergedExprs = new LinkedHashMap<>();
        for (LineageColumn col : table.columns) {
            List<ColumnOrigin> existing = mergedOrigins.computeIfAbsent(col.name, k -> new ArrayList<>());
            for (ColumnOrigin origin : col.sourceColumns) {
                boolean alreadyPresent = false;
                for (ColumnOrigin ex : existing) {
                    if (Objects.equals(ex.table, origin.table) && Objects.equals(ex.column, origin.column)) {
                        alreadyPresent = true;
                        break;
                    }
                }
                if (!alreadyPresent) {
                    existing.add(origin);
                }
            }

            String currentExpr = mergedExprs.get(col.name);
            boolean preferNew = currentExpr == null
                    || (col.sourceExpression != null
                            && !col.sourceColumns.isEmpty()
                            && (existing.isEmpty()
                                    || currentExpr.equals("null")
                                    || currentExpr.matches("^[0-9'\"].*")));
            if (preferNew) {
                mergedExprs.put(col.name, col.sourceExpression);
            }
        }
        table.columns.clear();
        for (Map.Entry<String, List<ColumnOrigin>> e : mergedOrigins.entrySet()) {
            table.columns.add(new LineageColumn(e.getKey(), mergedExprs.get(e.getKey()), e.getValue()));
        }
    }

    public static void main(final String[] args) throws Exception {

        String[] tests = {
            // 0 - INNER JOIN + sub-SELECT
            "SELECT u.name, t.max_amt "
                    + "FROM users u "
                    + "JOIN (SELECT user_id, MAX(amount) AS max_amt FROM orders WHERE status = 'OK' GROUP BY user_id) t ON u.id = t.user_id "
                    + "WHERE u.status = 'ACTIVE'",
            // 1 - INSERT SELECT
            "INSERT INTO agg_table (user_id, sum_amt) "
                    + "SELECT user_id, SUM(amt) FROM txns GROUP BY user_id",
            // 2 - UPDATE FROM
            "UPDATE target SET x = sub.val "
                    + "FROM ("
                    + "SELECT id, MAX(xx) AS val"
                    + " FROM q"
                    + " GROUP BY id"
                    + ") sub "
                    + "WHERE sub.id = target.id",
            // 3 - DELETE
            "DELETE FROM logs " + "WHERE logs.level='ERROR' AND logs.user = 'john'",
            // 4 - MERGE
            "MERGE INTO sales_summary s "
                    + "USING (SELECT id, amount FROM temp_sales WHERE report_date = '2026-03-30') t "
                    + "ON (s.id = t.id) "
                    + "WHEN MATCHED THEN UPDATE SET s.amount = t.amount "
                    + "WHEN NOT MATCHED THEN INSERT (id, amount) VALUES (t.id, t.amount);",
            // 5 - CTE
            "WITH order_totals AS (SELECT user_id, SUM(amount) AS total FROM orders GROUP BY user_id) "
                    + "SELECT u.name, ot.total FROM users u JOIN order_totals ot ON u.id = ot.user_id",
            // 6 - UNION ALL
            "SELECT id, name FROM customers " + "UNION ALL SELECT id, company_name FROM partners",
            // 7 - MERGE with sub-SELECT source
            "MERGE INTO mergeInsert_dest target " +
                    "USING (SELECT mergeInsert_src1.id, mergeInsert_src1.name, mergeInsert_src1.sales, mergeInsert_src2.country "
                    +
                    "FROM  mergeInsert_src1 , mergeInsert_src2 " +
                    "WHERE   mergeInsert_src2.id = mergeInsert_src1.id   AND  mergeInsert_src2.country <> 'USA') source "
                    +
                    "ON (target.id=source.id) " +
                    "WHEN NOT MATCHED THEN " +
                    "INSERT ( id,name,sales,country) " +
                    "VALUES ( source.id,source.name,source.sales,source.country)",
            // 8 - Simple JOIN
            "SELECT a.id, a.FirstName,b.address FROM  Customers_Source a inner join Custom_Address b on a.id=b.id",
            // 9 - UPDATE with LEFT OUTER JOIN
            "UPDATE dbo.mssql_leftOutterJoin_DEST " +
                    "SET name = in1.name " +
                    "FROM  dbo.mssql_leftOutterJoin_SRC in1 " +
                    "LEFT OUTER JOIN  dbo.mssql_leftOutterJoin_DEST in2 ON(  in2.id = in1.id )",
            // 10 - INSERT with explicit values
            "INSERT INTO \n"
                    + "  \"postgres\".\"customer_address_target\"\n"
                    + "(id, address)\n"
                    + "VALUES ('row1.id','row1.address')",
            // 11 - INSERT with source table
            "INSERT INTO \"postgres\".\"customer_address_target\"\n"
                    + "(id, address)\n"
                    + "SELECT\n"
                    + "  \"postgres\".\"customer_address\".\"id\",\n"
                    + "  \"postgres\".\"customer_address\".\"address\"\n"
                    + "FROM \"postgres\".\"customer_address\"",
            // 12 - UPDATE with value column references (table alias style)
            "UPDATE dbo.Lineage_mssqlRow_NBLine SET name='row12.name' WHERE id='row12.id'",
            // 13 - DELETE with value as column reference
            "delete from Talend_DB.teraRow_d where id=row3.id",
            // 14 - UPDATE SET (col1,col2) = (SELECT ...) correlated scalar subquery
            "UPDATE SYSTEM.oracle_FULLOUTTER_dest SET (id,name,address,telephone) = (SELECT SYSTEM.oracle_FULLOUTTER_src2.id, SYSTEM.oracle_FULLOUTTER_src2.name, SYSTEM.oracle_FULLOUTTER_src2.address, SYSTEM.oracle_FULLOUTTER_src2.telephone FROM  SYSTEM.oracle_FULLOUTTER_src1 , SYSTEM.oracle_FULLOUTTER_src2 WHERE   SYSTEM.oracle_FULLOUTTER_src2.id = SYSTEM.oracle_FULLOUTTER_src1.id  AND SYSTEM.oracle_FULLOUTTER_src2.id =  SYSTEM.oracle_FULLOUTTER_dest.id )"
        };

        for (int i = 0; i < tests.length; i++) {
            String sql = tests[i];

            System.out.println("SQL:\n" + sql);

            SqlLineageExtractor extractor = new SqlLineageExtractor();
            // Enable value-column-reference heuristic for the tests using 'alias.column' string values
            if (i == 10 || i == 12) {
                extractor.setValueColumnReferenceEnabled(true);
            }

            LineageResult result = extractor.extract(sql);
            System.out.print(result);

            System.out.println("--");
        }
    }
}
