/*
 * Identified hook that maps an object, keyed by type id, to a restored object.
 */
package org.talend.studio.ai.assistant.extension.register;

public interface IRestorer {

    String getId();

    Object restore(final String objectTypeRestoringId, final Object objectToRestore) throws Throwable;

}
