/*
 * Runtime-retained marker for method parameters, carrying an optional string value that defaults
 * to empty.
 */
package org.talend.studio.ai.assistant.extension.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.PARAMETER })
public @interface AssistantRuntime {
	String value() default "";
}
