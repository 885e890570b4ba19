package org.talend.studio.ai.assistant.llm;

import dev.langchain4j.data.message.ChatMessage;

/**
 * Neutralizes invisible Unicode in message text by replacing it with a visible escape.
 * <ul>
 * <li>Presentation selectors {@code VS15}/{@code VS16} ({@code U+FE0E}/{@code U+FE0F}) following a visible character are
 * dropped, as is a zero-width joiner that follows a visible character or a dropped selector and precedes a visible
 * character.</li>
 * <li>Zero-width / invisible formatting (ZWSP ZWNJ ZWJ BOM, bidi and directional marks {@code 200B}-{@code 200F} {@code 202A}-
 * {@code 202E}, word joiner and invisible operators {@code 2060}-{@code 206F}, variation selectors {@code FE00}-{@code FE0F}
 * and {@code E0100}-{@code E01EF})</li>
 * <li>Tags block ({@code U+E0000}-{@code U+E007F}), soft hyphen, combining grapheme joiner, Arabic letter mark, fillers</li>
 * <li>Format and control characters other than tab, LF and CR</li>
 * </ul>
 */
public final class InvisibleCharSanitizer {
    /** {@code VS15} selector, text presentation. */
    private static final int TEXT_PRESENTATION_SELECTOR = 0xFE0E;
    /** {@code VS16} selector, emoji (color) presentation. */
    private static final int EMOJI_PRESENTATION_SELECTOR = 0xFE0F;
    /** Zero width joiner, {@code U+200D}. */
    private static final int ZERO_WIDTH_JOINER = 0x200D;

    private InvisibleCharSanitizer() {
    }

    /** Rewrites the text of {@code message} with {@link #sanitizeText}. */
    public static ChatMessage sanitize(ChatMessage message) {
        return MessageTextRewriter.rewrite(message, InvisibleCharSanitizer::sanitizeText);
    }

    static String sanitizeText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder out = null;
        int len = text.length();
        // State carried across code points: was the previous character a visible one, and did the previous character drop a
        // selector (after which a zero-width joiner may be dropped too).
        boolean prevVisible = false;
        boolean prevDroppedSelector = false;
        for (int i = 0; i < len;) {
            int cp = text.codePointAt(i);
            int cpLen = Character.charCount(cp);
            if (isInvisible(cp)) {
                // A presentation selector on a visible character is dropped; a zero-width joiner is dropped when it follows a
                // visible character or a dropped selector and precedes a visible character.
                boolean selector = cp == EMOJI_PRESENTATION_SELECTOR || cp == TEXT_PRESENTATION_SELECTOR;
                boolean dropped = (selector && prevVisible)
                                  || (cp == ZERO_WIDTH_JOINER && (prevVisible || prevDroppedSelector) && i + cpLen < len
                                      && isVisible(text.codePointAt(i + cpLen)));
                if (out == null) {
                    out = new StringBuilder(len + 16);
                    out.append(text, 0, i);
                }
                // Any other invisible character is replaced by a visible escape.
                if (!dropped) {
                    out.append(toVisibleEscape(cp));
                }
                prevVisible = false;
                prevDroppedSelector = dropped && selector;
            } else {
                if (out != null) {
                    out.appendCodePoint(cp);
                }
                prevVisible = !Character.isWhitespace(cp);
                prevDroppedSelector = false;
            }
            i += cpLen;
        }
        return out == null ? text : out.toString();
    }

    /** A visible character, i.e. neither invisible nor whitespace. */
    private static boolean isVisible(int cp) {
        return !isInvisible(cp) && !Character.isWhitespace(cp);
    }

    private static boolean isInvisible(int cp) {
        // Whitespace that is legitimate and meaningful in prose, code and structured output.
        if (cp == '\t' || cp == '\n' || cp == '\r' || cp == ' ') {
            return false;
        }
        if (cp == 0x00AD // soft hyphen
                || cp == 0x034F // combining grapheme joiner
                || cp == 0x061C // arabic letter mark
                || (cp >= 0x115F && cp <= 0x1160) // hangul choseong/jungseong filler
                || (cp >= 0x17B4 && cp <= 0x17B5) // khmer inherent vowels
                || (cp >= 0x180B && cp <= 0x180F) // mongolian free variation selectors
                || (cp >= 0x200B && cp <= 0x200F) // zwsp..rlm, incl. ZWJ
                || (cp >= 0x202A && cp <= 0x202E) // bidi embeddings and overrides
                || (cp >= 0x2060 && cp <= 0x206F) // word joiner, invisible operators and deprecated format characters
                || cp == 0x3164 // hangul filler
                || (cp >= 0xFE00 && cp <= 0xFE0F) // variation selectors
                || cp == 0xFEFF // BOM / zero width no-break space
                || cp == 0xFFA0 // halfwidth hangul filler
                || (cp >= 0xFFF9 && cp <= 0xFFFB) // interlinear annotations
                || (cp >= 0xE0000 && cp <= 0xE007F) // tag characters
                || (cp >= 0xE0100 && cp <= 0xE01EF)) { // variation selectors supplement
            return true;
        }
        int type = Character.getType(cp);
        return type == Character.FORMAT || type == Character.CONTROL;
    }

    private static String toVisibleEscape(int cp) {
        return cp > 0xFFFF ? String.format("\\U%08X", cp) : String.format("\\u%04X", cp);
    }
}
