/*
 * Reflects over an object's declared methods, turns each one marked with the project's Tool into a
 * langchain4j ToolSpecification, and builds the JSON schema of its parameters recursively from
 * Java types. schemaFrom maps scalars, enums, arrays, collections, maps and plain classes to
 * schema elements, walking class fields and their superclasses, with a set of classes on the
 * current path that stops recursion into a type containing itself. Descriptions from parameter
 * annotations and type annotations are merged into a single text.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.invocation.InvocationContext;
import dev.langchain4j.invocation.InvocationParameters;
import dev.langchain4j.invocation.LangChain4jManaged;
import dev.langchain4j.model.chat.request.json.JsonAnyOfSchema;
import dev.langchain4j.model.chat.request.json.JsonArraySchema;
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema;
import dev.langchain4j.model.chat.request.json.JsonEnumSchema;
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema;
import dev.langchain4j.model.chat.request.json.JsonNumberSchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonSchemaElement;
import dev.langchain4j.model.chat.request.json.JsonStringSchema;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.tool.annotation.Description;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.SearchBehavior;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

/**
 * Builds the tool specifications of the methods marked with the project's {@link Tool}, like the
 * langchain4j ToolSpecifications but with the project's annotations. A tool is named
 * "&lt;prefix&gt;__&lt;method name&gt;", where the prefix is given for each method by the caller
 * (letters and digits only, other characters become '_'); a blank prefix leaves the method name
 * alone. Parameters are described with {@link P}, fields and types with {@link Description}.
 * Parameters filled by the assistant ({@link AssistantRuntime}, invocation parameters and
 * context, memory id) are not shown to the LLM.
 */
public class ExtensionToolSpecifications {

	/**
	 * Separator between the prefix and the method name, e.g. prefix FileTools and method read give
	 * FileTools__read.
	 */
	public static final String TOOL_NAME_SEPARATOR = "__";

	private ExtensionToolSpecifications() {
	}

	public static List<ToolSpecification> toolSpecificationsFrom(Function<Method, String> prefixCalculator, Object tool) {
		List<ToolSpecification> toolSpecifications = new ArrayList<>();
		Set<String> names = new HashSet<>();
		// getDeclaredMethods returns only methods of the tool's own class, so Tool methods
		// inherited from a superclass are not turned into tools.
		for (Method method : tool.getClass().getDeclaredMethods()) {
			Tool annotation = method.getAnnotation(Tool.class);
			// Synthetic methods such as bridge methods can carry copies of the annotation and
			// would produce a duplicate tool.
			if (annotation == null || method.isSynthetic()) {
				continue;
			}
			// Without a prefix calculator the declaring class's simple name is the prefix.
			String prefix = prefixCalculator == null ? method.getDeclaringClass().getSimpleName() : prefixCalculator.apply(method);
			String name = toolName(prefix, method.getName());
			// Overloaded Tool methods share one method name and therefore one tool name, which
			// fails here.
			if (!names.add(name)) {
				throw new IllegalArgumentException("Tool names must be unique. The tool '%s' appears several times".formatted(name));
			}
			ToolSpecification.Builder builder = ToolSpecification.builder()
					.name(name)
					.description(description(annotation.value()))
					.parameters(parametersFrom(method));
			// Only ALWAYS_VISIBLE adds search metadata; any other search behavior leaves the
			// specification without it.
			if (annotation.searchBehavior() == SearchBehavior.ALWAYS_VISIBLE) {
				builder.addMetadata(ToolSpecification.METADATA_SEARCH_BEHAVIOR, dev.langchain4j.agent.tool.SearchBehavior.ALWAYS_VISIBLE);
			}
			toolSpecifications.add(builder.build());
		}
		return toolSpecifications;
	}

	static String toolName(String prefix, String methodName) {
		if (StringUtils.isBlank(prefix)) {
			return methodName;
		}
		// Non-simple characters in the prefix are replaced, e.g. prefix my-ext and method read
		// give my_ext__read.
		return ExtensionUtils.onlySimpleChars(prefix, "_") + TOOL_NAME_SEPARATOR + methodName;
	}

	/**
	 * The key of the parameter in the tool arguments.
	 */
	static String parameterName(Parameter parameter) {
		// Reflection gives real parameter names only when classes are compiled with the
		// -parameters flag; otherwise names read arg0, arg1 and so on.
		return parameter.getName();
	}

	/**
	 * Parameters the assistant fills itself, never asked from the LLM.
	 */
	static boolean isFilledByAssistant(Parameter parameter) {
		Class<?> type = parameter.getType();
		// InvocationContext must match exactly, while invocation parameters and managed types also
		// match subclasses.
		return parameter.isAnnotationPresent(AssistantRuntime.class)
				|| parameter.isAnnotationPresent(ToolMemoryId.class)
				|| parameter.isAnnotationPresent(dev.langchain4j.agent.tool.ToolMemoryId.class)
				|| InvocationParameters.class.isAssignableFrom(type)
				|| InvocationContext.class == type
				|| LangChain4jManaged.class.isAssignableFrom(type);
	}

	private static JsonObjectSchema parametersFrom(Method method) {
		Map<String, JsonSchemaElement> properties = new LinkedHashMap<>();
		List<String> required = new ArrayList<>();
		for (Parameter parameter : method.getParameters()) {
			if (isFilledByAssistant(parameter)) {
				continue;
			}
			P p = parameter.getAnnotation(P.class);
			String name = parameterName(parameter);
			properties.put(name, schemaFrom(parameter.getType(), parameter.getParameterizedType(), p == null ? null : p.value(),
					new HashSet<>()));
			// A parameter without P is required; P makes it optional only with required set to
			// false.
			if (p == null || p.required()) {
				required.add(name);
			}
		}
		// A method whose parameters are all filled by the assistant gets null parameters, not an
		// empty object schema.
		if (properties.isEmpty()) {
			return null;
		}
		return JsonObjectSchema.builder().addProperties(properties).required(required).build();
	}

	/**
	 * The visiting set holds the classes on the current nesting path, not every class seen, so
	 * only true cycles are cut.
	 */
	private static JsonSchemaElement schemaFrom(Class<?> clazz, Type type, String description, Set<Class<?>> visiting) {
		// The CharSequence test makes StringBuilder and other char sequences strings; a single
		// char is also sent as a string.
		if (clazz == String.class || clazz == char.class || clazz == Character.class || CharSequence.class.isAssignableFrom(clazz)) {
			return JsonStringSchema.builder().description(description).build();
		}
		if (clazz == int.class || clazz == Integer.class || clazz == long.class || clazz == Long.class || clazz == short.class
				|| clazz == Short.class || clazz == byte.class || clazz == Byte.class || clazz == BigInteger.class) {
			return JsonIntegerSchema.builder().description(description).build();
		}
		if (clazz == double.class || clazz == Double.class || clazz == float.class || clazz == Float.class || clazz == BigDecimal.class) {
			return JsonNumberSchema.builder().description(description).build();
		}
		if (clazz == boolean.class || clazz == Boolean.class) {
			return JsonBooleanSchema.builder().description(description).build();
		}
		// Enum values are the constant names, and the type's own Description is appended to the
		// parameter's description.
		if (clazz.isEnum()) {
			return JsonEnumSchema.builder()
					.enumValues(Stream.of(clazz.getEnumConstants()).map(e -> ((Enum<?>) e).name()).toList())
					.description(join(description, description(clazz)))
					.build();
		}
		// Elements of an array carry no description of their own; a byte array becomes an array of
		// integers.
		if (clazz.isArray()) {
			return JsonArraySchema.builder()
					.items(schemaFrom(clazz.getComponentType(), clazz.getComponentType(), null, visiting))
					.description(description)
					.build();
		}
		if (Collection.class.isAssignableFrom(clazz)) {
			// A raw collection, or a collection type with no single type argument, has Object
			// elements, which gives the any-value schema below.
			Type elementType = typeArgument(type);
			return JsonArraySchema.builder()
					.items(schemaFrom(rawClass(elementType), elementType, null, visiting))
					.description(description)
					.build();
		}
		if (clazz == Object.class) {
			// any JSON value
			return JsonAnyOfSchema.builder()
					.description(description)
					.anyOf(JsonStringSchema.builder().build(), JsonNumberSchema.builder().build(), JsonBooleanSchema.builder().build(),
							JsonObjectSchema.builder().build(), JsonArraySchema.builder().build())
					.build();
		}
		// Maps are checked first and never enter visiting. For a class Node with a Node field
		// next, the outer Node is added, then next finds Node already present and becomes a
		// free-form object.
		if (Map.class.isAssignableFrom(clazz) || !visiting.add(clazz)) {
			// free-form object, or a type that contains itself
			return JsonObjectSchema.builder().description(join(description, description(clazz))).build();
		}
		Map<String, JsonSchemaElement> properties = new LinkedHashMap<>();
		List<String> required = new ArrayList<>();
		// Subclass fields are walked before superclass ones, and putIfAbsent keeps the first
		// schema, so a subclass field hides a superclass field of the same name.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()) || field.isSynthetic()
						|| field.isAnnotationPresent(JsonIgnore.class)) {
					continue;
				}
				JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
				// A JsonProperty with an empty value keeps the Java field name as the property
				// key.
				String name = jsonProperty != null && StringUtils.isNotEmpty(jsonProperty.value()) ? jsonProperty.value() : field.getName();
				Description fieldDescription = field.getAnnotation(Description.class);
				properties.putIfAbsent(name, schemaFrom(field.getType(), field.getGenericType(),
						fieldDescription == null ? null : description(fieldDescription.value()), visiting));
				// Jackson's JsonProperty has required false by default, so a field annotated
				// without required=true is optional, while an unannotated field is required.
				if (jsonProperty == null || jsonProperty.required()) {
					required.add(name);
				}
			}
		}
		// Removing the class on the way out lets a sibling field of the same type get its full
		// schema.
		visiting.remove(clazz);
		return JsonObjectSchema.builder()
				.description(join(description, description(clazz)))
				.addProperties(properties)
				.required(required)
				.build();
	}

	private static String description(Class<?> clazz) {
		Description description = clazz.getAnnotation(Description.class);
		return description == null ? null : description(description.value());
	}

	/**
	 * Lines lose trailing spaces, are joined with newlines and the whole is stripped; {"Reads a
	 * file.  ", ""} gives "Reads a file.", and the default single empty line gives null.
	 */
	private static String description(String[] lines) {
		String description = Stream.of(lines).map(String::stripTrailing).collect(Collectors.joining("\n")).strip();
		return description.isEmpty() ? null : description;
	}

	private static String join(String first, String second) {
		if (StringUtils.isBlank(first)) {
			return second;
		}
		if (StringUtils.isBlank(second)) {
			return first;
		}
		// Only the first text is stripped before the newline; the second comes already stripped
		// from description.
		return first.strip() + "\n" + second;
	}

	private static Type typeArgument(Type type) {
		// Only a type with exactly one type argument yields it, so Map parameters never reach here
		// and anything else falls back to Object.
		if (type instanceof ParameterizedType parameterizedType && parameterizedType.getActualTypeArguments().length == 1) {
			return parameterizedType.getActualTypeArguments()[0];
		}
		return Object.class;
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class<?> clazz) {
			return clazz;
		}
		if (type instanceof ParameterizedType parameterizedType && parameterizedType.getRawType() instanceof Class<?> clazz) {
			return clazz;
		}
		// A wildcard uses its upper bound, so List<? extends Number> gives Number and a number
		// schema; a type variable falls through to Object.
		if (type instanceof WildcardType wildcardType && wildcardType.getUpperBounds().length > 0) {
			return rawClass(wildcardType.getUpperBounds()[0]);
		}
		return Object.class;
	}
}
