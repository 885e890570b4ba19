/*
 * Runtime-retained parameter annotation that carries one required string value, readable by
 * reflection on method parameters.
 */
package org.talend.studio.ai.assistant.extension.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface V {

    String value();
}
