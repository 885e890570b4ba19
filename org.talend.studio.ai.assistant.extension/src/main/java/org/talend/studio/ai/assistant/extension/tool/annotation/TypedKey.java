/*
 * Typed key whose default value is null and whose name is its simple class name.
 */
package org.talend.studio.ai.assistant.extension.tool.annotation;

public interface TypedKey<T> {

    default T defaultValue() {
        return null;
    }

    default String name() {
        return getClass().getSimpleName();
    }
}
