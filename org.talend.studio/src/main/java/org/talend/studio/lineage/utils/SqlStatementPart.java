/*
 * Pairs SQL text with an optional alias; the one-argument constructor leaves the alias null, and
 * only the alias can change afterwards.
 */
package org.talend.studio.lineage.utils;

public class SqlStatementPart
{
	private String sql;
	private String alias;

	public SqlStatementPart(String sql)
	{
		this(sql, null);
	}

	public SqlStatementPart(String sql, String alias)
	{
		this.sql = sql;
		this.alias = alias;
	}

	public String getSql()
	{
		return sql;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}
}
