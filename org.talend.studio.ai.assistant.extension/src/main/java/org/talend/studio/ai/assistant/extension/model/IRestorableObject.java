/*
 * Object with a stored form plus ids naming its restorer.
 */
package org.talend.studio.ai.assistant.extension.model;

public interface IRestorableObject {
	String getRestorerId();
	String getRestorerKey();
	Object store() throws Throwable;
}
