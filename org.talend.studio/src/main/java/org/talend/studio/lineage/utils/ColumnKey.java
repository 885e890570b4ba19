/*
 * Identifies a SQL column by table name, table alias and column name, so it can serve as a map or
 * set key. It is built either from a JSqlParser Column or from plain strings. All three parts are
 * compared case-sensitively, and null matches only null.
 */
package org.talend.studio.lineage.utils;

import net.sf.jsqlparser.schema.Column;

import org.apache.commons.codec.binary.StringUtils;

public class ColumnKey {
	private String tableName;
	private String tableAlias;
	private String colName;

	public ColumnKey(Column col) {
		// A column with no table reference keeps both the table name and the alias null, so an
		// unqualified id equals only another unqualified id.
		if(col.getTable()!=null) {
			this.tableName = col.getTableName();
			if(col.getTable().getAlias()!=null) {
				this.tableAlias = col.getTable().getAlias().getName();
			}
		}
		
		this.colName = col.getColumnName();
	}
	
	public ColumnKey(String tableName, String tableAlias, String colName) {
		this.tableAlias = tableAlias;
		this.tableName = tableName;
		this.colName = colName;
	}
	
	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColName() {
		return colName;
	}
	
	/**
	 * Starts at 7 and folds in each non-null part as hash*31 plus its hash, in the same order that
	 * equals compares them.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		if (this.getTableName() != null) {
			hash = hash * 31 + this.getTableName().hashCode();
		}
		
		if(this.getTableAlias()!=null) {
			hash = hash * 31 + this.getTableAlias().hashCode();
		}

		if (this.getColName() != null) {
			hash = hash * 31 + this.getColName().hashCode();
		}

		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof ColumnKey))
			return false;

		ColumnKey that = (ColumnKey) o;
		if (!StringUtils.equals(this.getTableName(), that.getTableName()))
			return false;
		
		if (!StringUtils.equals(this.getTableAlias(), that.getTableAlias()))
			return false;

		return StringUtils.equals(this.getColName(), that.getColName());
	}
	
	/**
	 * Prints nulls as the word null, for example {tableName=t,tableAlias=null,colName=id}.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		sb.append("tableName=");
		sb.append(this.getTableName());
		sb.append(",");
		sb.append("tableAlias=");
		sb.append(this.getTableAlias());
		sb.append(",");
		sb.append("colName=");
		sb.append(this.getColName());
		sb.append("}");
		
		return sb.toString();
	}
}
