/*
 * Lists SQL statement kinds, each with a distinct power-of-two value so several can share one bit
 * mask.
 */
package org.talend.studio.lineage.utils;

public enum SQLAction
{
	SELECT("SELECT", 1),
	INSERT("INSERT", 4),
	UPDATE("UPDATE", 8),
	DELETE("DELETE", 16),
	MERGE("MERGE", 32);

	private String name;
	private int value;

	public String getName()
	{
		return name;
	}

	public int getValue()
	{
		return value;
	}

	private SQLAction(String name, int value) {
		this.name = name;
		this.value = value;
	}
}
