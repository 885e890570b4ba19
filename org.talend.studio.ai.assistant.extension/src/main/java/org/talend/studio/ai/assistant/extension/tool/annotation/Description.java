/*
 * Runtime-retained annotation for fields and types that carries a description as an array of
 * strings, readable by reflection.
 */
package org.talend.studio.ai.assistant.extension.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {

    String[] value();
}
