package org.talend.studio.ai.assistant.extension.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a tool the LLM may call. The tool label shown to the user is {@link #name()}, or,
 * when it is blank, the text under {@link #nameKey()} in the {@link #nameBundle()} messages bundle.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    /**
     * Label of the tool shown to the user.
     */
    String name() default "";

    /**
     * Bundle that holds {@link #nameKey()}, used when {@link #name()} is blank.
     */
    String nameBundle() default "";

    String nameKey() default "";

    /**
     * Description of the tool for the LLM, as an array of lines.
     */
    String[] value() default "";

    ReturnBehavior returnBehavior() default ReturnBehavior.TO_LLM;

    SearchBehavior searchBehavior() default SearchBehavior.ALWAYS_VISIBLE;
}
