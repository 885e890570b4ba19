/*
 * Runtime-retained parameter annotation whose value is a class implementing TypedKey, so it can be
 * read from method parameters by reflection.
 */
package org.talend.studio.ai.assistant.extension.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface K {

    Class<? extends TypedKey<?>> value();

}
