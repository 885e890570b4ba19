/*
 * Walks a JSqlParser expression for a statement visitor, gathering columns and recording lineage
 * links. Every call to visitExpression appends exactly one entry to the shared cols list, either
 * the Column or null, so the entries line up with the expressions visited. Binary expressions
 * between two columns become mappings in the statement visitor's query tables. When value mapping
 * is on, string literals are tied to destination columns. A nested Select is handed back to the
 * statement visitor, with cols as its output list.
 */
package org.talend.studio.lineage.utils;

import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.Select;

public class SqlExpressionVisitor extends ExpressionVisitorAdapter<Column>
{

	private List<Column> cols;
	private SqlStatementVisitor sv;

	public List<Column> getDstColumn()
	{
		return dstCols;
	}

	public void setDstColumn(List<Column> dstCols)
	{
		this.dstCols = dstCols;
	}

	private List<Column> dstCols;

	public SqlExpressionVisitor(SqlStatementVisitor sv, List<Column> cols) {
		this.cols = cols;
		this.sv = sv;
	}

	@Override
	protected <S> Column visitExpression(Expression expression, S context)
	{
		if (expression instanceof Column)
		{
			Column col = (Column) expression;
			cols.add(col);
		}
		else if (sv.isColumnValueMapping() && expression instanceof StringValue)
		{
			StringValue srcCol = (StringValue) expression;
			// Destination columns come from setDstColumn; when none were set, the literal is not
			// mapped but still adds a null entry.
			if (dstCols != null)
			{
				for (Column dstCol : dstCols)
				{
					sv.saveColumnValueMapping(srcCol, null, dstCol);
				}
			}
			cols.add(null);
		}
		else
			cols.add(null);
		return null;
	}

	@Override
	protected <S> Column visitBinaryExpression(BinaryExpression binaryExpression, S context)
	{

		if (binaryExpression.getLeftExpression() instanceof Column
				&& binaryExpression.getRightExpression() instanceof Column)
		{
			Column srcCol = (Column) binaryExpression.getLeftExpression();
			Column dstCol = (Column) binaryExpression.getRightExpression();
			// swapColum picks the direction: when it returns true, the right column becomes the
			// source and the left one the destination.
			if (sv.queryTables.swapColum(srcCol))
			{
				srcCol = dstCol;
				dstCol = (Column) binaryExpression.getLeftExpression();
			}

			sv.queryTables.saveMapping(srcCol, dstCol);
		}
		else if (sv.isColumnValueMapping() && binaryExpression.getLeftExpression() instanceof Column
				&& binaryExpression.getRightExpression() instanceof StringValue)
		{

			Column dstCol = (Column) binaryExpression.getLeftExpression();
			StringValue srcCol = (StringValue) binaryExpression.getRightExpression();

			sv.saveColumnValueMapping(srcCol, null, dstCol);
		}

		return (Column) visitExpressions(binaryExpression, context, binaryExpression.getLeftExpression(),
				binaryExpression.getRightExpression());
	}

	@Override
	public <S> Column visit(Select select, S context)
	{
		sv.setOutCols(cols);
		select.accept(sv, context);

		return null;
	}
}
