/*
 * Holds one keyed value in one of two forms. SIMPLE keeps the value as given, while RESTORER keeps
 * what an IRestorableObject's store() returned plus its restorer id and key. The constructor used
 * sets valueType; the no-arg constructor leaves it null.
 */
package org.talend.studio.ai.assistant.history.model;

import org.talend.studio.ai.assistant.extension.model.IRestorableObject;

public class SharedData 
{
	public enum ValueType {
		SIMPLE,
		RESTORER
	}
	
	private String key;
	private String restorerId;
	private String restorerKey;
	private Object value;
	private ValueType valueType;
	
	public SharedData()
	{
		
	}
	
	/**
	 * The restorer id and key stay null for SIMPLE values.
	 */
	public SharedData(String key, Object value)
    {
        this.key 		= key;
        this.value 		= value;
        this.valueType 	= ValueType.SIMPLE;
    }
	
	/**
	 * store() runs before the two getters; if any of them throws, the Throwable propagates and no
	 * object is returned.
	 */
	public SharedData(String key, IRestorableObject value) throws Throwable {
        this.key 			= key;
        this.value 			= value.store();
        this.restorerId 	= value.getRestorerId();
        this.restorerKey 	= value.getRestorerKey();
        this.valueType 		= ValueType.RESTORER;
	}
	
    public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getRestorerId() {
		return restorerId;
	}

	public void setRestorerId(String restorerId) {
		this.restorerId = restorerId;
	}

	public String getRestorerKey() {
		return restorerKey;
	}

	public void setRestorerKey(String restorerKey) {
		this.restorerKey = restorerKey;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public void setValueType(ValueType valueType) {
		this.valueType = valueType;
	}
}
