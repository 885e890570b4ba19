package org.talend.studio.ai.assistant.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Decodes variable markers from LLM responses back into readable values.
 *
 * <p>
 * Markers have the format: {@code U+E000 BASE64(name) U+E001 BASE64(value) U+E002}
 * <p>
 * This class replaces those markers with the decoded value, or falls back to the
 * decoded name if the value segment is empty or cannot be decoded.
 *
 * <p>Example: {@code U+E000 YWJj U+E001 QUJD U+E002} decodes to {@code ABC}.
 */
public final class VariableMarkers {

    private static final char START = '\uE000';
    private static final char SEP = '\uE001';
    private static final char END = '\uE002';

    /** Matches {@code START<base64name>SEP<base64value>END}. */
    private static final Pattern MARKER_PATTERN = Pattern
            .compile(START + "([A-Za-z0-9+/=]*)" + SEP + "([A-Za-z0-9+/=]*)" + END);

    private VariableMarkers() {
    }

    /**
     * Replaces all variable markers in {@code text} with their decoded values.
     * Markers with a value segment are replaced with the value;
     * markers without a usable value fall back to the decoded name.
     * Text without markers is returned unchanged.
     *
     * @param text the model response, possibly containing markers
     * @return text with marker values substituted
     */
    public static String substitute(final String text) {
        // Without a START character no marker can match, so null, empty and marker-free text are
        // returned as the same instance.
        if (StringUtils.isEmpty(text) || text.indexOf(START) < 0) {
            return text;
        }
        // Fragments that do not fit the full START, SEP, END shape are copied through untouched by
        // appendTail.
        Matcher matcher = MARKER_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = decode(matcher.group(1));
            String value = decode(matcher.group(2));
            // An empty or undecodable value falls back to the name. If both are empty, the marker
            // is simply removed.
            String replacement = StringUtils.isNotEmpty(value) ? value : name;
            // Decoded text may contain $ or \, which appendReplacement would otherwise read as
            // group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Invalid Base64 yields an empty string instead of an exception, so one bad marker cannot
     * abort the whole substitution.
     */
    private static String decode(final String base64) {
        if (StringUtils.isEmpty(base64)) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
