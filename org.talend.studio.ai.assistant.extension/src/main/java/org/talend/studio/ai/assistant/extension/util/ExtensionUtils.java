/*
 * Static helpers shared by assistant extensions: string constants, two Jackson mappers built once
 * in the static initializer, bundle resource loading, template filling, and id and path checks.
 * Apart from the public mutable debugLog flag, all state is static final.
 */
package org.talend.studio.ai.assistant.extension.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.talend.commons.exception.ExceptionHandler;

public class ExtensionUtils {

    public static final String PARAM_REQUEST = "request";

    public static final String HUMAN_IN_LOOP_TOOLS_PREFIX = "HumanInLoopTools";

    public static final String SHARED_DATA_IN_AGENTIC_USER_ACTION_NOTES = "User action notification";

    public static final String OMIT_FLAG = "___";

    public static final String ADDITIONAL_REQUIREMENTS = OMIT_FLAG + "AdditionalRequirements";

    public static final String CURRENT_AGENT_ID = OMIT_FLAG + "CurrentAgentId";

    public static final String CURRENT_AGENT_NAME = OMIT_FLAG + "CurrentAgentName";

    private static final Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^A-Za-z0-9]");

    /**
     * The first character must be a letter, followed by up to 63 letters, digits or underscores,
     * for a total of 1 to 64 characters. "agent_1" matches; "1agent" and "my-agent" do not.
     */
    private static final Pattern VALID_ID_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,63}");

    /**
     * Read once at class load from the system property aiAssistant.debug, which is true only when
     * its value is "true" ignoring case; it is public and not final, so it can be changed at run
     * time.
     */
    public static boolean debugLog = Boolean.getBoolean("aiAssistant.debug");

    public static final ObjectMapper objMapper;

    public static final ObjectMapper styledObjMapper;

    static {
        objMapper = new ObjectMapper();
        objMapper.configure(SerializationFeature.INDENT_OUTPUT, false);
        styledObjMapper = new ObjectMapper();
        styledObjMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // The styled mapper indents its output and serializes fields of any visibility, private
        // ones included, without needing getters; objMapper keeps Jackson's default detection and
        // compact output.
        styledObjMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    public static String loadContent(String bundleId, String path) {
        URL entry = Platform.getBundle(bundleId).getEntry(path);
        // A missing entry returns null. A read failure is passed to ExceptionHandler and also
        // returns null, so callers must handle null.
        if (entry != null) {
            try (InputStream in = entry.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                ExceptionHandler.process(e);
            }
        }
        return null;
    }

    public static String fillContent(String content, String keyword, String tag, String replacement) {
        // Every occurrence of the keyword is replaced. Otherwise a non-blank replacement is
        // appended as a tagged section: content "Hi", tag "Notes" and replacement "foo" give "Hi",
        // a blank line, "------", "- **Notes**", "foo" and "------", with blank lines between the
        // parts.
        if (content.contains(keyword)) {
            content = content.replace(keyword, replacement);
        } else {
            if (StringUtils.isBlank(replacement)) {
                return content;
            }
            content = """
                    %s

                    ------

                    - **%s**

                    %s

                    ------
                    """.formatted(content, tag, replacement);
        }
        return content;
    }

    public static String onlySimpleChars(String content, String replacedNewChars) {
        if (content == null) {
            return "";
        }

        // Each non-alphanumeric character is replaced on its own, so ("a-b c", "_") gives "a_b_c".
        // The replacement follows Matcher.replaceAll rules, where "$" and "\" have special
        // meaning.
        return NON_ALPHANUMERIC_PATTERN.matcher(content).replaceAll(replacedNewChars);
    }

    public static boolean isSimpleType(Class<?> clazz) {
        // Accepts primitives, their wrapper classes and String; any other class, such as List,
        // returns false.
        if (!ClassUtils.isPrimitiveOrWrapper(clazz) && !String.class.isAssignableFrom(clazz)) {
            return false;
        }
        return true;
    }

    public static boolean isValidId(String id) {
        // Null is rejected before matching, and matches() requires the whole string to fit the
        // pattern.
        if (id == null || !VALID_ID_PATTERN.matcher(id).matches()) {
            return false;
        }
        return true;
    }

    public static void validateId(String id) throws IllegalArgumentException {
        if (!isValidId(id)) {
            throw new IllegalArgumentException("ID must start with a letter, contain only letters, digits, and underscores, "
                    + "and not exceed 64 characters.\n");
        }
    }

    public static String formatFilePath(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return filePath;
        }

        // normalize() resolves "." and ".." segments and uses the system separator, so "
        // a/./b/../c " gives "a/c" on Unix. It returns null when ".." climbs above the root, as in
        // "../a"; the fallback then only trims the path and converts separators to forward
        // slashes.
        String normalized = FilenameUtils.normalize(filePath.trim());
        if (normalized != null) {
            return normalized;
        }
        return FilenameUtils.separatorsToUnix(filePath.trim());
    }
}
