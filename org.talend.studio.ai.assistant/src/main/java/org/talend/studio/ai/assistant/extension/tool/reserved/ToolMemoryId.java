/*
 * Marker annotation for parameters, kept at runtime so tool methods can be checked for it by
 * reflection.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ToolMemoryId {
	
}
