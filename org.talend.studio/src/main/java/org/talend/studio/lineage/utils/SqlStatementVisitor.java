/*
 * Walks JSqlParser statement trees for SELECT, INSERT, UPDATE, DELETE and MERGE and fills
 * queryTables' input and output table lists with the tables and columns each statement reads or
 * writes. It also hands source and destination column pairs to queryTables' mapping methods. Each
 * write visit adds its target table to outputTables and then calls addDBColumns, which dispatches
 * on the statement type and may recurse into visit(Select) for nested queries. The visitor keeps
 * state across calls: a stack of pending destination column lists consumed by visit(Select), an
 * optional outCols list that select-item columns are appended to, and a fallback table name set
 * while an UPDATE or DELETE is handled. Table, alias and column names are passed through
 * replaceChar, which drops backticks and double quotes, before they are stored or looked up.
 */
package org.talend.studio.lineage.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.delete.ParenthesedDelete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.insert.ParenthesedInsert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeInsert;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.TableStatement;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.ParenthesedUpdate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.lineage.model.TableColumn;

/**
 * Each visit returns the live list it filled in queryTables (inputTables for a SELECT,
 * outputTables for a write statement), not a copy.
 */
public class SqlStatementVisitor extends StatementVisitorAdapter<List<Table>> {

    /**
     * Receives every table, column and mapping found. inputTables and outputTables must be
     * CopyOnWriteArrayList, since addTable takes that type. The loops below that iterate them
     * while addColumn appends therefore see a snapshot and don't throw
     * ConcurrentModificationException.
     */
    protected SQLParser.QueryTables queryTables;

    /**
     * Destination column lists waiting to be matched to a query's select items; visit(Select) pops
     * one at a FROM table, and replaces the top one at a FROM subquery.
     */
    private Stack<List<Column>> stack = new Stack<>();

    /**
     * Stays null unless setOutCols is called; when set, the PlainSelect branch of addDBColumns
     * appends every column it finds in the select items.
     */
    private List<Column> cols = null;

    /**
     * Gates saveColumnValueMapping; it is false until setColumnValueMapping(true), so
     * string-literal values are otherwise ignored.
     */
    private boolean columnValueMapping;
    
    /**
     * Fallback destination table for saveColumnValueMapping, set from the target table while an
     * UPDATE or DELETE is handled; it stays set for later calls on the same visitor.
     */
    private String columnValueMappingTable;
    
    /**
     * When non-null, every visit(Select) takes it as the context's table alias and switches the
     * context to UPDATE.
     */
    private String updateFromAlias;

    public String getUpdateFromAlias() {
		return updateFromAlias;
	}

	public void setUpdateFromAlias(String updateFromAlias) {
		this.updateFromAlias = updateFromAlias;
	}

	public boolean isColumnValueMapping() {
        return columnValueMapping;
    }

    public void setColumnValueMapping(boolean columnValueMapping) {
        this.columnValueMapping = columnValueMapping;
    }

    public SqlStatementVisitor(SQLParser.QueryTables queryTables) {
        this.queryTables = queryTables;
    }

    public List<Column> getOutCols() {
        return cols;
    }

    public void setOutCols(List<Column> cols) {
        this.cols = cols;
    }

    /**
     * Nothing in this class checks the pushed list for null; visit(Select) skips a null or empty
     * list when it pops or peeks.
     */
    public void push(List<Column> cols) {
        stack.push(cols);
    }

    /**
     * java.util.Stack throws EmptyStackException when empty, so callers need a matching push
     * first.
     */
    public List<Column> pop() {
        return stack.pop();
    }

    /**
     * Does nothing unless both sides are non-null and non-empty; each destination column is paired
     * with the whole collection in one saveMapping call.
     */
    public void createMapping(List<Column> cols, Collection<Column> mappedCols) {
        if (cols != null && !cols.isEmpty() && mappedCols != null && !mappedCols.isEmpty()) {
            for (Column c : cols) {
                queryTables.saveMapping(c, mappedCols);
            }
        }
    }

    /**
     * Single-source form: each destination column is paired with the same mappedCol; nothing
     * happens for a null or empty list or a null column.
     */
    public void createMapping(List<Column> cols, Column mappedCol) {
        if (cols != null && !cols.isEmpty() && mappedCol != null) {
            for (Column c : cols) {
                queryTables.saveMapping(c, mappedCol);
            }
        }
    }

    /**
     * Reuses the caller's VisitorContext when one is passed, so table alias, action and invalid
     * names carry over from an enclosing INSERT, UPDATE or MERGE.
     */
    @Override
    public <S> List<Table> visit(Select select, S context) {
        VisitorContext vc = null;
        if (context != null && context instanceof VisitorContext) {
            vc = (VisitorContext) context;
        } else {
            vc = new VisitorContext();
        }
        // This overwrites alias and action even on a context passed in by the caller, so the
        // caller's context is changed too.
        if(updateFromAlias!=null) {
        	vc.setTableAlias(updateFromAlias);//the alias is already valid
        	vc.setSQLAction(SQLAction.UPDATE);
        }
        // Set operations are flattened one level into their branches; a parenthesized set
        // operation is visited recursively instead of being added here.
        List<PlainSelect> plainSelects = new ArrayList<PlainSelect>();
        if (select instanceof PlainSelect) {
            plainSelects.add((PlainSelect) select);
        } else if (select instanceof ParenthesedSelect) {
            ParenthesedSelect ps = (ParenthesedSelect) select;
            if (ps.getSelect() instanceof PlainSelect) {
                plainSelects.add((PlainSelect) ps.getSelect());
            }

            if (ps.getSelect() instanceof SetOperationList) {
            	this.visit(ps.getSelect(), vc);
            }

        } else if (select instanceof SetOperationList) {
            for (Select sl : ((SetOperationList) select).getSelects()) {
                plainSelects.add(sl.getPlainSelect());
            }
        }else if(select instanceof TableStatement) {
        	// A TABLE statement only registers its table as an input; no columns are recorded.
        	addTable(((TableStatement)select).getTable(),  queryTables.inputTables, vc);
        }else if(select instanceof Values) {
        	// VALUES only contributes something when it has an alias: a nameless table carrying
        	// the alias stands in as the input, and each alias column is registered under the
        	// alias name with index -1. Without an alias nothing is recorded.
        	Values values=(Values)select;
        	if(values.getAlias()!=null) {
        		String aliasName=values.getAlias().getName();
        		net.sf.jsqlparser.schema.Table t=new net.sf.jsqlparser.schema.Table();//placeholder table carrying only the VALUES alias
        		Alias alias=new Alias(aliasName);
        		t.setAlias(alias);
        		addTable(t, queryTables.inputTables, vc);
        		for(Alias.AliasColumn aliasColumn:values.getAlias().getAliasColumns()) {
        			Column col=new Column();
        			col.setTable(t);
        			col.setColumnName(aliasColumn.name);
        			addColumn(col, aliasName, -1, true);
        		}
        	}
        }
        for (PlainSelect s : plainSelects) {
            FromItem fi = s.getFromItem();
            // A FROM table consumes the pending destination list, so it is matched only once. A
            // plain column item is paired with each destination whose name equals the item's alias
            // or the column's own name. A function pairs every parameter column with every
            // destination, whatever the names. Example: destinations [id, name] and SELECT a.id,
            // upper(n) give id↔a.id, plus n paired with both id and name.
            if (fi instanceof net.sf.jsqlparser.schema.Table) {
                addTable((net.sf.jsqlparser.schema.Table) fi, queryTables.inputTables, vc);
                if (!stack.isEmpty()) {
                    List<Column> cols = stack.pop();
                    if (cols != null && !cols.isEmpty()) {
                        for (SelectItem si : s.getSelectItems()) {
                            if (si.getExpression() instanceof Column) {
                                Column mappedCol = (Column) si.getExpression();
                                for (Column col : cols) {
                                    if (StringUtils.equals(col.getColumnName(), si.getAliasName())
                                            || StringUtils.equals(col.getColumnName(), mappedCol.getColumnName())) {
                                        queryTables.saveMapping(col, mappedCol);
                                    }
                                }
                            } else if (si.getExpression() instanceof Function) {
                                ExpressionList<? extends Expression> exps = ((Function) si.getExpression()).getParameters();
                                if (exps != null) {
                                    for (Expression exp : exps) {
                                        if (exp instanceof Column) {
                                            Column mappedCol = (Column) exp;
                                            for (Column col : cols) {
                                                queryTables.saveMapping(col, mappedCol);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (fi instanceof Select) {
                if (!stack.isEmpty()) {
                    List<Column> cols = stack.peek();
                    if (cols != null && !cols.isEmpty()) {
                        List<Column> mappedCols = new ArrayList<Column>();
                        for (SelectItem si : s.getSelectItems()) {
                            if (si.getExpression() instanceof Column) {
                                mappedCols.add((Column) si.getExpression());
                            } else if (si.getExpression() instanceof Function) {
                                ExpressionList<? extends Expression> exps = ((Function) si.getExpression()).getParameters();
                                if (exps != null) {
                                    for (Expression exp : exps) {
                                        if (exp instanceof Column) {
                                            mappedCols.add((Column) exp);
                                        }
                                    }
                                }
                            }
                        }
                        if (!mappedCols.isEmpty()) {
                            stack.pop();
                            createMapping(cols, mappedCols);
                            stack.push(mappedCols);
                        }
                    }
                }
                // The inner select is visited without this select's context.
                this.visit((Select) fi);
            }

            // Columns found in all ON conditions gather in one joinCols list, which the WHERE
            // clause below also appends to.
            List<Join> joins = s.getJoins();
            List<Column> joinCols = new ArrayList<Column>();
            if (joins != null) {
                for (Join join : joins) {
                    fi = join.getFromItem();
                    if (fi instanceof net.sf.jsqlparser.schema.Table) {
                        addTable((net.sf.jsqlparser.schema.Table) fi, queryTables.inputTables, vc);

                        Collection<Expression> exps = join.getOnExpressions();
                        for (Expression exp : exps) {
                            SqlExpressionVisitor ev = new SqlExpressionVisitor(this, joinCols);
                            exp.accept(ev);
                        }
                    }
                }
            }

            // Registers this select's item columns on its FROM table and on outCols.
            addDBColumns(s, vc);

            Expression expWhere = s.getWhere();
            if (expWhere != null) {
                SqlExpressionVisitor ev = new SqlExpressionVisitor(this, joinCols);
                expWhere.accept(ev);
            }

            // Unqualified join and WHERE columns are attached to every input table, including
            // tables recorded by earlier statements on this visitor. A qualified column resolves
            // to its own qualifier on each pass.
            for (Column col : joinCols) {
                for (Table t : queryTables.inputTables) {
                    addColumn(col, t.getName(), -1, true);
                }
            }
        }

        // inputTables is returned even for a SELECT nested in a write statement; the caller of
        // that write visit gets outputTables instead.
        return queryTables.inputTables;
    }

    /**
     * The deleted table is the output and any USING tables are inputs; addDBColumns then handles
     * joins and the WHERE clause.
     */
    @Override
    public <S> List<Table> visit(Delete delete, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.DELETE);

        addTable(delete.getTable(), queryTables.outputTables, vc);

        if (delete.getUsingList() != null) {
            for (net.sf.jsqlparser.schema.Table t : delete.getUsingList()) {
                addTable(t, queryTables.inputTables, vc);
            }
        }

        addDBColumns(delete, vc);

        return queryTables.outputTables;
    }

    /**
     * Same as the plain DELETE visit, but no USING list is read.
     */
    @Override
    public <S> List<Table> visit(ParenthesedDelete delete, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.DELETE);

        addTable(delete.getTable(), queryTables.outputTables, vc);
        addDBColumns(delete, vc);

        return queryTables.outputTables;
    }

    /**
     * The updated table is the output; addDBColumns handles FROM, joins, SET values and the column
     * mappings.
     */
    @Override
    public <S> List<Table> visit(Update update, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.UPDATE);

        addTable(update.getTable(), queryTables.outputTables, vc);

        addDBColumns(update, vc);

        return queryTables.outputTables;
    }

    @Override
    public <S> List<Table> visit(ParenthesedUpdate update, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.UPDATE);

        addTable(update.getTable(), queryTables.outputTables, vc);
        addDBColumns(update, vc);

        return queryTables.outputTables;
    }

    /**
     * The SELECT source is visited with this INSERT's context, so its tables get that context's
     * alias and invalid-name handling.
     */
    @Override
    public <S> List<Table> visit(Insert insert, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.INSERT);

        addTable(insert.getTable(), queryTables.outputTables, vc);
        addDBColumns(insert, vc);

        if (insert.getSelect() != null) {
            this.visit(insert.getSelect(), vc);
        }

        return queryTables.outputTables;
    }

    @Override
    public <S> List<Table> visit(ParenthesedInsert insert, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.INSERT);

        addTable(insert.getTable(), queryTables.outputTables, vc);
        addDBColumns(insert, vc);

        if (insert.getSelect() != null) {
            this.visit(insert.getSelect(), vc);
        }

        return queryTables.outputTables;
    }

    /**
     * The source, the WHEN clauses and the ON condition are all handled in addDBColumns.
     */
    @Override
    public <S> List<Table> visit(Merge merge, S context) {
        VisitorContext vc = new VisitorContext();
        vc.setSQLAction(SQLAction.MERGE);

        addTable(merge.getTable(), queryTables.outputTables, vc);
        addDBColumns(merge, vc);

        return queryTables.outputTables;
    }

    /**
     * A string literal shaped like "table.column" is read as a source column and mapped to dstCol.
     * Example: 'orders.id' assigned to ref_id of table t maps orders.id to t.ref_id. For "a.b.c"
     * only a and b are used.
     */
    protected void saveColumnValueMapping(Expression srcExp, String dstTableName, Column dstCol) {
        if (!columnValueMapping) {
            return;
        }
        // With neither an explicit nor a fallback table name there is no destination table to map
        // to.
        if(StringUtils.isEmpty(dstTableName)&&StringUtils.isEmpty(columnValueMappingTable)){//empty, return
        	return;
        }
        if (srcExp instanceof StringValue) {
            StringValue v = (StringValue) srcExp;
            if (v.getValue() != null && v.getValue().contains(".")) {
                String[] values = v.getValue().split("\\.");
                // split drops trailing empty parts, so "a." gives one part and "." gives none, and
                // both are skipped here.
                if (values.length < 2) {
                    return;
                }
                Table srcTable = new Table();
                srcTable.setName(values[0]);
                TableColumn srcTabc = new TableColumn();
                srcTabc.setName(values[1]);
                srcTabc.setTable(srcTable);

                Table dstTable = new Table();
                // replaceChar returns null for null, so a missing dstTableName falls back to
                // columnValueMappingTable.
                if (StringUtils.isEmpty(replaceChar(dstTableName))) {
                    dstTable.setName(replaceChar(columnValueMappingTable));
                } else {
                	dstTable.setName(replaceChar(dstTableName));
                }
                TableColumn dstTabc = new TableColumn();
                dstTabc.setName(replaceChar(dstCol.getColumnName()));
                dstTabc.setTable(dstTable);

                queryTables.saveTableColumnMapping(srcTabc, dstTabc);
            }
        }

    }

    /**
     * Dispatches on the runtime statement type and sets the context's action to match; an unknown
     * type does nothing.
     */
    private <T, S> void addDBColumns(T statement, S context) {
        VisitorContext vc = null;
        if (context != null && context instanceof VisitorContext) {
            vc = (VisitorContext) context;
        } else {
            vc = new VisitorContext();
        }
        // Each listed column is registered on the INSERT table with its 0-based position. Because
        // matchColumnTableName is false, a qualifier on the column doesn't change the table.
        if (statement instanceof Insert) {
            vc.setSQLAction(SQLAction.INSERT);
            Insert insertStatement = (Insert) statement;
            ExpressionList<Column> cols = insertStatement.getColumns();
            if (cols != null) {
                int i = 0;
                for (Column col : cols) {
                    addColumn(col, insertStatement.getTable().getName(), i, false);

                    // Positional pairing with VALUES: for INSERT INTO t(a,b) VALUES ('s.x', 1), a
                    // at index 0 maps from s.x, while 1 at index 1 is not a string literal and is
                    // ignored.
                    if (columnValueMapping && insertStatement.getSelect() instanceof Values
                            && insertStatement.getValues() != null) {
                        ExpressionList<? extends Expression> el = insertStatement.getValues().getExpressions();
                        if (i < el.size()) {
                            Expression exp = el.get(i);
                            saveColumnValueMapping(exp, insertStatement.getTable().getName(), col);
                        }
                    }
                    i++;
                }
            }
        } else if (statement instanceof Merge) {
            vc.setSQLAction(SQLAction.MERGE);
            Merge merge = (Merge) statement;
            String srcTableName = null;
            FromItem fi = merge.getFromItem();
            if (fi instanceof net.sf.jsqlparser.schema.Table) {
                net.sf.jsqlparser.schema.Table srcTable = (net.sf.jsqlparser.schema.Table) fi;
                srcTableName = srcTable.getName();
                addTable(srcTable, queryTables.inputTables, vc);
            }

            // The source alias is registered as its own invalid input table and becomes the
            // context alias for tables added later in this statement.
            if (fi.getAlias() != null) {
                vc.addInvalidTableName(replaceChar(fi.getAlias().getName()));

                addTable(fi.getAlias().getName(), fi.getAlias().getName(), queryTables.inputTables, vc);
                vc.setTableAlias(fi.getAlias().getName());
            }

            MergeInsert mi = merge.getMergeInsert();
            MergeUpdate mu = merge.getMergeUpdate();
            // The i-th insert column is paired with the i-th value. A column value is registered
            // on the source table, or on its own qualifier when the source is a subquery. A string
            // literal goes through saveColumnValueMapping. Values beyond the column count are
            // ignored.
            if (mi != null) {
                vc.setSQLAction(SQLAction.INSERT);

                int i = 0;
                for (Column col : mi.getColumns()) {
                    addColumn(col, merge.getTable().getName(), i, true);
                    if (i < mi.getValues().size()) {
                        if (mi.getValues().get(i) instanceof Column) {
                            addColumn((Column) mi.getValues().get(i), srcTableName, i, srcTableName == null);
                            List<Column> cols = new ArrayList<Column>();
                            cols.add(col);
                            createMapping(cols, (Column) mi.getValues().get(i));
                        } else if (isColumnValueMapping() && mi.getValues().get(i) instanceof StringValue) {
                            saveColumnValueMapping(mi.getValues().get(i), merge.getTable().getName(), col);
                        }
                    }
                    i++;
                }
            }
            // Within one SET group every target column is paired with every column value of that
            // group, not positionally.
            if (mu != null) {
                vc.setSQLAction(SQLAction.UPDATE);
                for (UpdateSet us : mu.getUpdateSets()) {
                    ExpressionList<Column> cols = us.getColumns();
                    for (Column col : cols) {
                        addColumn(col, merge.getTable().getName(), -1, false);

                        for (Expression exp : us.getValues()) {
                            if (exp instanceof Column) {
                                addColumn((Column) exp, srcTableName, -1, srcTableName == null);
                                List<Column> tempCols = new ArrayList<Column>();
                                tempCols.add(col);
                                createMapping(tempCols, (Column) exp);
                            } else if (isColumnValueMapping() && exp instanceof StringValue) {
                                saveColumnValueMapping(exp, merge.getTable().getName(), col);
                            }
                        }
                    }
                }

                // A second pass picks up columns nested in value expressions such as function
                // arguments. With a null table name, unqualified ones go to a table whose name is
                // null, which is created if absent.
                List<Column> cols = new ArrayList<Column>();
                for (UpdateSet us : mu.getUpdateSets()) {
                    for (Expression exp : us.getValues()) {
                        SqlExpressionVisitor ev = new SqlExpressionVisitor(this, cols);
                        exp.accept(ev);
                    }
                }
                for (Column col : cols) {
                    addColumn(col, null, -1, true);
                }

            }
            // Nested parentheses are unwrapped down to a plain select, whose items are registered
            // on the MERGE target. The index is the item position, or -1 once a WHEN MATCHED
            // clause has left the context in UPDATE. The subquery is then visited with this
            // context.
            if (fi instanceof Select) {
                Select sel = (Select) fi;
                PlainSelect ps = null;
                if (sel instanceof ParenthesedSelect) {
                    while (sel instanceof ParenthesedSelect) {
                        sel = ((ParenthesedSelect) sel).getSelect();
                    }
                    if (sel instanceof PlainSelect) {
                        ps = (PlainSelect) sel;
                    }
                } else if (sel instanceof PlainSelect) {
                    ps = (PlainSelect) sel;
                }
                if (ps != null) {
                    int i = 0;
                    for (SelectItem si : ps.getSelectItems()) {

                        Expression exp = si.getExpression();
                        if (exp instanceof Column) {
                            addColumn((Column) exp, merge.getTable().getName(), vc.isUpdate() ? -1 : i, false);
                        } else if (exp instanceof Function) {
                            ExpressionList<? extends Expression> exps = ((Function) exp).getParameters();
                            if (exps != null) {
                                for (Expression expTemp : exps) {
                                    if (expTemp instanceof Column) {
                                        addColumn((Column) expTemp, merge.getTable().getName(), vc.isUpdate() ? -1 : i, true);
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
                this.visit(sel, vc);
            }

            // Columns of the ON condition go to the MERGE target, unless they are qualified.
            Expression exp = merge.getOnCondition();
            List<Column> cols = new ArrayList<Column>();
            SqlExpressionVisitor ev = new SqlExpressionVisitor(this, cols);
            exp.accept(ev);
            for (Column col : cols) {
                addColumn(col, merge.getTable().getName(), -1, true);
            }

            // For each aliased input table, the table named like the alias (such as the one
            // created from the source alias above) and the first table with the real name are
            // linked. Example: USING src s makes tables src and s. If src has no columns, s's
            // columns are copied onto it, then each src.x is mapped to s.x.
            for (Table t : queryTables.inputTables) {
                if (!StringUtils.isEmpty(t.getAlias())) {
                    Table targetTable = findTable(queryTables.inputTables, t.getAlias(), "");
                    Table srcTable = findTable(queryTables.inputTables, t.getName(), "");
                    if (srcTable != null && targetTable != null) {
                        if (t.getColumns().isEmpty()) {
                            for (TableColumn col : targetTable.getColumns()) {
                                srcTable.addColumn(col.copy());
                            }
                        }
                        for (TableColumn col : srcTable.getColumns()) {
                            queryTables.saveTableColumnMapping(col, targetTable.getColumn(col.getName()));
                        }
                    }
                }
            }
        } else if (statement instanceof Update) {
            vc.setSQLAction(SQLAction.UPDATE);
            Update up = (Update) statement;
            columnValueMappingTable = up.getTable().getName();

            FromItem fi = up.getFromItem();
            if (fi instanceof net.sf.jsqlparser.schema.Table) {
                addTable((net.sf.jsqlparser.schema.Table) fi, queryTables.inputTables, vc);
            }

            List<Join> joins = up.getJoins();
            if (joins != null) {
                for (Join join : joins) {
                    fi = join.getFromItem();
                    if (fi instanceof net.sf.jsqlparser.schema.Table) {
                        List<Column> joinCols = new ArrayList<Column>();
                        // Unqualified join columns fall back to the UPDATE target's name, and each
                        // join numbers its columns from 0.
                        addTable((net.sf.jsqlparser.schema.Table) fi, queryTables.inputTables, context);

                        Collection<Expression> exps = join.getOnExpressions();
                        for (Expression exp : exps) {
                            SqlExpressionVisitor ev = new SqlExpressionVisitor(this, joinCols);
                            exp.accept(ev);
                        }

                        int i = 0;
                        for (Column col : joinCols) {
                            addColumn(queryTables.inputTables, col, up.getTable().getName(), i);
                            i++;
                        }
                    }
                }
            }

            // i runs across all SET groups: SET a = 1, (b, c) = (...) numbers a 0, b 1, c 2.
            // Unqualified SET columns get the UPDATE table set on the parsed Column itself.
            int i = 0;
            for (UpdateSet us : up.getUpdateSets()) {
                ExpressionList<Column> cols = us.getColumns();
                for (Column col : cols) {

                    if (col.getTable() == null) {
                        col.setTable(up.getTable());
                    }

                    addColumn(queryTables.outputTables, col, up.getTable().getName(), i);
                    i++;

                }
                // The SET columns stay on the stack for visit(Select) to consume if a value
                // contains a subquery; this method never pops them.
                push(cols);

                boolean isSelect = false;
                List<Column> srcCols = new ArrayList<Column>();
                for (Expression exp : us.getValues()) {
                    SqlExpressionVisitor ev = new SqlExpressionVisitor(this, srcCols);
                    ev.setDstColumn(cols);
                    exp.accept(ev);
                    // Only the last value expression of the group decides isSelect.
                    isSelect = (exp instanceof Select);
                }

                // A single target fed by a subquery that yields several columns is paired only
                // with the last column collected; swapColum decides the direction of the pair.
                if (isSelect && cols.size() == 1 && srcCols.size() > 1 && srcCols.get(srcCols.size() - 1) != null
                        && cols.get(0) != null) {
                    if (queryTables.swapColum(srcCols.get(srcCols.size() - 1))) {
                        queryTables.saveMapping(cols.get(0), srcCols.get(srcCols.size() - 1));
                    } else {
                        queryTables.saveMapping(srcCols.get(srcCols.size() - 1), cols.get(0));
                    }
                } else {
                    // Otherwise sources pair positionally with targets. For SET (a, b) = (x, y)
                    // that gives a↔x and b↔y. Extra sources are registered as inputs but not
                    // paired.
                    for (int j = 0; j < srcCols.size(); j++) {
                        addColumn(queryTables.inputTables, srcCols.get(j), null, -1);
                        if (srcCols.get(j) != null && j < cols.size() && cols.get(j) != null) {
                            if (queryTables.swapColum(srcCols.get(j))) {
                                queryTables.saveMapping(cols.get(j), srcCols.get(j));
                            } else {
                                queryTables.saveMapping(srcCols.get(j), cols.get(j));
                            }

                        }
                    }
                }

            }

            // A FROM subquery is visited after the SET handling, so whatever it pops off the stack
            // is what the SET handling pushed.
            fi = up.getFromItem();
            if (fi instanceof Select) {
                this.visit((Select) fi, vc);
            }

            // Same alias linking as for MERGE, but only for aliased tables that have no columns
            // yet.
            for (Table t : queryTables.inputTables) {
                if (!StringUtils.isEmpty(t.getAlias())) {
                    if (t.getColumns().isEmpty()) {
                        Table targetTable = findTable(queryTables.inputTables, t.getAlias(), "");
                        Table srcTable = findTable(queryTables.inputTables, t.getName(), "");
                        if (srcTable != null && targetTable != null) {
                            for (TableColumn col : targetTable.getColumns()) {
                                srcTable.addColumn(col.copy());
                            }

                            for (TableColumn col : srcTable.getColumns()) {
                                queryTables.saveTableColumnMapping(col, targetTable.getColumn(col.getName()));
                            }
                        }
                    }
                }
            }
        } else if (statement instanceof PlainSelect) {
            vc.setSQLAction(SQLAction.SELECT);

            int i = 0;
            String tableName = null;
            PlainSelect ps = (PlainSelect) statement;
            if (ps.getFromItem() instanceof net.sf.jsqlparser.schema.Table) {
                addTable((net.sf.jsqlparser.schema.Table) ps.getFromItem(), queryTables.inputTables, vc);
                tableName = ((net.sf.jsqlparser.schema.Table) ps.getFromItem()).getName();
            }
            for (SelectItem si : ((PlainSelect) statement).getSelectItems()) {
                Expression exp = si.getExpression();
                List<Column> cols = new ArrayList<Column>();
                SqlExpressionVisitor ev = new SqlExpressionVisitor(this, cols);
                exp.accept(ev);
                for (Column col : cols) {
                    addColumn(col, tableName, vc.isUpdate() ? -1 : i, true);
                }
                if (getOutCols() != null) {
                    getOutCols().addAll(cols);
                }
                i++;
            }
        } else if (statement instanceof Delete) {
            vc.setSQLAction(SQLAction.DELETE);
            Delete d = (Delete) statement;
            columnValueMappingTable=((Delete) statement).getTable().getName();

            List<Join> joins = d.getJoins();
            List<Column> joinCols = null;
            if (joins != null) {
                for (Join join : joins) {
                    FromItem fi = join.getFromItem();
                    if (fi instanceof net.sf.jsqlparser.schema.Table) {
                        int i = 0;

                        joinCols = new ArrayList<Column>();
                        addTable((net.sf.jsqlparser.schema.Table) fi, queryTables.inputTables, vc);
                        Collection<Expression> exps = join.getOnExpressions();
                        for (Expression exp : exps) {
                            SqlExpressionVisitor ev = new SqlExpressionVisitor(this, joinCols);
                            exp.accept(ev);
                        }

                        // Each ON column is added to every input table, with i growing per
                        // (column, table) pair and starting again at 0 for each join.
                        for (Column col : joinCols) {
                            for (Table t : queryTables.inputTables) {
                                addColumn(col, t.getName(), i, true);
                                i++;
                            }

                        }
                    }
                }
            }

            // WHERE columns are added to every output table with a running index; qualified ones
            // resolve to their own qualifier.
            int i = 0;
            joinCols = new ArrayList<Column>();
            Expression expWhere = d.getWhere();
            if (expWhere != null) {
                SqlExpressionVisitor ev = new SqlExpressionVisitor(this, joinCols);
                expWhere.accept(ev);
            }

            for (Column col : joinCols) {
                for (Table t : queryTables.outputTables) {
                    addColumn(col, t.getName(), i, true);
                    i++;
                }
            }
        }
    }

    /**
     * An existing table with the same cleaned name or alias is kept as it is, so a second
     * reference doesn't change its alias, schema or valid flag. A new table takes its alias from
     * the parse tree, or else from the context, and is marked invalid when the context lists its
     * name.
     */
    public <S> void addTable(net.sf.jsqlparser.schema.Table table, CopyOnWriteArrayList<Table> tables, S context) {
        Table t = findTable(tables, replaceChar(table.getName()), table.getAlias());
        if (t == null) {
            t = new Table();
            t.setName(replaceChar(table.getName()));
            t.setSchema(replaceChar(table.getSchemaName()));
            t.setDbName(table.getDatabaseName());
            if (table.getAlias() != null) {
                t.setAlias(table.getAlias().getName());
            } else if (context != null && context instanceof VisitorContext) {
                VisitorContext vc = (VisitorContext) context;
                t.setAlias(vc.getTableAlias());
            }
            if (context != null && context instanceof VisitorContext) {
                VisitorContext vc = (VisitorContext) context;
                t.setValid(!vc.isTableInValid(t.getName()));
            }
            tables.add(t);
        }
    }

    /**
     * Looks up by name only. With a VisitorContext the alias argument is overwritten by the
     * context's alias.
     */
    public <S> void addTable(String tableName, String alias, CopyOnWriteArrayList<Table> tables, S context) {
        Table t = findTable(tables, replaceChar(tableName), (Alias) null);
        if (t == null) {
            t = new Table();
            t.setName(replaceChar(tableName));
            t.setAlias(alias);
            if (context != null && context instanceof VisitorContext) {
                VisitorContext vc = (VisitorContext) context;
                t.setAlias(vc.getTableAlias());
                t.setValid(!vc.isTableInValid(t.getName()));
            }
            tables.add(t);

        }
    }

    /**
     * Unwraps a parsed Alias to its name; a null Alias means matching by name only.
     */
    public static Table findTable(Collection<Table> tables, String name, Alias alias) {
        return findTable(tables, name, alias == null ? null : alias.getName());
    }

    /**
     * Returns the first table whose name equals name as given, or whose alias equals the cleaned
     * alias. A null name matches a table whose name is null; an empty alias turns off alias
     * matching. Example: findTable(tables, "x", "o") finds table orders aliased o.
     */
    public static Table findTable(Collection<Table> tables, String name, String alias) {
        for (Table temp : tables) {
            boolean nameMatch = StringUtils.equals(temp.getName(), name);
            boolean aliasMatch = false;
            if (!StringUtils.isEmpty(alias)) {
                aliasMatch = StringUtils.equals(temp.getAlias(), replaceChar(alias));
            }

            if (nameMatch || aliasMatch) {
                return temp;
            }
        }

        return null;
    }

    /**
     * Copies every column of the source table into the destination. Both are looked up with the
     * same string as name and alias, and the copy silently does nothing if either is missing.
     */
    private void copyAddColumn(Collection<Table> srcTableList, String srcTableName, List<Table> dstTableList,
            String dstTableName) {
        Table targetTable = findTable(dstTableList, dstTableName, dstTableName);
        if (targetTable == null) {
            return;
        }
        Table srcTable = findTable(srcTableList, srcTableName, srcTableName);
        if (srcTable == null) {
            return;
        }
        for (TableColumn col : srcTable.getColumns()) {
            targetTable.addColumn(col.copy());
        }
    }

    /**
     * Candidate tables are the one matched by name or qualifier alias and the one whose alias
     * equals the name. All tables are used if neither matches.
     */
    public void updateColumnIndex(Collection<Table> tables, Column col, String tableName, int index) {
        tableName = replaceChar(tableName);
        if (col.getTable() != null) {
            tableName = replaceChar(col.getTableName());
        }

        Collection<Table> tempTables = new ArrayList<Table>();
        Table columnTable = findTable(tables, tableName, col.getTable() == null ? null : col.getTable().getAlias());
        if (columnTable != null) {
            tempTables.add(columnTable);
        }
        columnTable = findTable(tables, null, tableName);
        if (columnTable != null) {
            tempTables.add(columnTable);
        }

        if (tempTables.isEmpty()) {
            tempTables = tables;
        }

        for (Table t : tempTables) {
            TableColumn tableCol = t.getColumn(replaceChar(col.getColumnName()));
            if (tableCol != null) {
                // Any other column already holding the index is moved past the table's max (the
                // pair's right value). Example: indexes 0 to 2 and target index 1: the holder of 1
                // becomes 3 and the column takes 1.
                Pair<Integer, Integer> colIndex = t.getMinMaxColumnIndexPair();
                int max = colIndex.getRight();
                if (max < index) {
                    max = index + 1;
                }
                for (TableColumn tc : t.getColumns()) {
                    if (tc.getIndex() == index) {
                        tc.setIndex(max + 1);
                    }
                }
                tableCol.setIndex(index);
            }
        }

    }

    /**
     * The column's own qualifier overrides tableName. The table is looked up by that name or by
     * the qualifier's alias, and created in this list unless queryTables.isUpdateFrom is set. A
     * table aliased by the qualifier also gets a copy, so o.id can land both on a table named o
     * and on the table aliased o.
     */
    public void addColumn(List<Table> tables, Column col, String tableName, int index) {
        if (col == null) {
            return;
        }

        TableColumn dbCol = new TableColumn();
        dbCol.setIndex(index);
        dbCol.setName(replaceChar(col.getColumnName()));

        tableName = replaceChar(tableName);
        if (col.getTable() != null) {
            tableName = replaceChar(col.getTableName());
        }

        Table columnTable = findTable(tables, tableName, col.getTable() == null ? null : col.getTable().getAlias());

        if (columnTable == null && !queryTables.isUpdateFrom) {
            columnTable = new Table();
            columnTable.setName(tableName);
            tables.add(columnTable);
        }
        if (columnTable != null) {
            columnTable.addColumn(dbCol);
        }
        
        columnTable = findTable(tables, null, replaceChar(col.getTableName()));
        if (columnTable != null) {
            columnTable.addColumn(dbCol.copy());
        }

    }

    /**
     * Like the list form, but the qualifier only overrides tableName when matchColumnTableName is
     * true. inputTables is searched before outputTables, and a missing table is always created in
     * inputTables. The copy to the table aliased by the qualifier happens either way.
     */
    public void addColumn(Column col, String tableName, int index, boolean matchColumnTableName) {
        if (col == null) {
            return;
        }

        TableColumn dbCol = new TableColumn();
        dbCol.setIndex(index);
        dbCol.setName(replaceChar(col.getColumnName()));

        tableName = replaceChar(tableName);
        if (col.getTable() != null && matchColumnTableName) {
            tableName = replaceChar(col.getTableName());
        }

        Table columnTable = findTable(queryTables.inputTables, tableName,
                col.getTable() == null ? null : col.getTable().getAlias());
        if (columnTable == null) {
            columnTable = findTable(queryTables.outputTables, tableName,
                    col.getTable() == null ? null : col.getTable().getAlias());
        }
        if (columnTable == null) {
            columnTable = new Table();
            columnTable.setName(tableName);
            queryTables.inputTables.add(columnTable);
        }
        columnTable.addColumn(dbCol);
        columnTable = findTable(queryTables.inputTables, null, replaceChar(col.getTableName()));
        if (columnTable != null) {
            columnTable.addColumn(dbCol.copy());
        }

    }

    /**
     * Removes backticks and double quotes anywhere in the string, so `orders` and "Orders" become
     * orders and Orders. Null and empty strings are returned unchanged, and other quoting such as
     * square brackets is kept.
     */
    private static String replaceChar(String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }

        str = StringUtils.replace(str, "`", "");
        str = StringUtils.replace(str, "\"", "");

        return str;
    }

}
