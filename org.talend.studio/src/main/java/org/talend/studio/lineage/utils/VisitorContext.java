/*
 * Carries state for a SQL visit: a bit mask of SQLAction values, a table alias and a set of table
 * names marked invalid. setSQLAction ORs a flag into the mask, so actions accumulate until
 * setSqlActionValue overwrites them. Each is-check tests a single bit.
 */
package org.talend.studio.lineage.utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VisitorContext
{
	private int sqlActionValue = 0;

	private String tableAlias;

	private Set<String> invalidTables = new HashSet<>();

	public boolean isTableInValid(String tableName)
	{
		// A null or empty name always counts as invalid, before the set is consulted.
		if (StringUtils.isEmpty(tableName))
			return true;
		return invalidTables.contains(tableName);
	}

	public void addInvalidTableName(String tableName)
	{
		invalidTables.add(tableName);
	}

	public void clearInvalidTables()
	{
		invalidTables.clear();
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}

	public int getSqlActionValue()
	{
		return sqlActionValue;
	}

	public void setSqlActionValue(int sqlActionValue)
	{
		this.sqlActionValue = sqlActionValue;
	}

	public boolean isUpdate()
	{
		return (sqlActionValue & SQLAction.UPDATE.getValue()) != 0;
	}

	public boolean isInsert()
	{
		return (sqlActionValue & SQLAction.INSERT.getValue()) != 0;
	}

	public boolean isDelete()
	{
		return (sqlActionValue & SQLAction.DELETE.getValue()) != 0;
	}

	public boolean isMerge()
	{
		return (sqlActionValue & SQLAction.MERGE.getValue()) != 0;
	}

	public boolean isSelect()
	{
		return (sqlActionValue & SQLAction.SELECT.getValue()) != 0;
	}

	public boolean isAction(SQLAction action)
	{
		if (action == null)
			return false;
		return (sqlActionValue & action.getValue()) != 0;
	}

	public void setSQLAction(SQLAction action)
	{
		// For example, SELECT then UPDATE gives 1 | 8 = 9, so isSelect and isUpdate are true while
		// isInsert stays false.
		this.sqlActionValue |= action.getValue();
	}

}
