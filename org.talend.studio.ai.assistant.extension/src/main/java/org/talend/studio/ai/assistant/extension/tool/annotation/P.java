package org.talend.studio.ai.assistant.extension.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to mark tool parameters. Parameter is considered as required by default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface P {

    /**
     * There is no default, so every use must supply the text. Setting required to false marks the
     * parameter optional.
     */
    String value();

    boolean required() default true;
}
