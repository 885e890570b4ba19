/*
 * Builds and reads qualified resource identifiers as a list of tokens, such as qri, :, db, ://, a
 * container and # parts, so separators stay apart from values. Builder calls append tokens in
 * order: type, sub type, container, then parts. The getters read fixed positions, or the token
 * after the first ://, back out of that list. toClearString joins the tokens as they are, while
 * toString replaces every non-# token after a cut-off index with a SHA-256 URL-safe Base64 hash.
 * Parsing a string sets that cut-off to its last token, so only tokens added later get hashed.
 */
package org.talend.studio.qri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRIBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(QRIBuilder.class);

    private static final String QRI_PREFIX = "qri";

    private static final String QRI_PROTOCOL_SEPARATOR = ":";

    private static final String QRI_PROTOCOL_SPLITTER = "://";

    public static final String QRI_PATH_SPLITTER = "#";

    public static final String FILE_SUBTYPE_LOCAL = "local";

    public static final String TMC_SUBTYPE = "task";

    private List<String> buffer;

    /**
     * Index of the last token toString keeps in clear; -1 makes the cut-off the first :// token
     * instead.
     */
    private int hashIndex = -1;

    private QRIResourceType resType;

    private String subType;

    public QRIBuilder() {
        this.buffer = new ArrayList<>();
        this.buffer.add(QRI_PREFIX);
    }

    /**
     * Uses the given list itself, not a copy, so later appends show in the caller's list; a null
     * or empty list starts with qri.
     */
    public QRIBuilder(List<String> buffer) {
        this.buffer = buffer;
        if (this.buffer == null) {
            this.buffer = new ArrayList<>();
        }
        if (this.buffer.isEmpty()) {
            this.buffer.add(QRI_PREFIX);
        }
    }

    public QRIBuilder(String secureQRI) {
        this.buffer = new ArrayList<>();
        if (StringUtils.isEmpty(secureQRI)) {
            buffer.add(QRI_PREFIX);
            // Empty input leaves hashIndex at 0, so toString hashes every token appended after
            // qri.
            hashIndex++;
            return;
        }
        String[] strs = secureQRI.split(QRI_PROTOCOL_SPLITTER);
        String[] prefixes = strs[0].split(QRI_PROTOCOL_SEPARATOR);
        for (String prefix : prefixes) {
            if (!buffer.isEmpty()) {
                buffer.add(QRI_PROTOCOL_SEPARATOR);
                hashIndex++;
            }
            buffer.add(prefix);
            hashIndex++;
        }
        // :// is added even when the input has none, so later tokens land after a container
        // splitter.
        buffer.add(QRI_PROTOCOL_SPLITTER);
        hashIndex++;
        if (strs.length > 1) {
            String[] suffixes = strs[1].split(QRI_PATH_SPLITTER);
            for (int i = 0; i < suffixes.length; i++) {
                if (i > 0) {
                    buffer.add(QRIBuilder.QRI_PATH_SPLITTER);
                    hashIndex++;
                }
                buffer.add(suffixes[i]);
                hashIndex++;
            }
        }
    }

    public List<String> getBuffer() {
        return buffer;
    }

    /**
     * The copy gets its own list and the same cut-off; resType and subType are not copied, so its
     * getters fall back to reading the tokens.
     */
    public QRIBuilder copy() {
        QRIBuilder builder = new QRIBuilder(new ArrayList<String>(buffer));
        builder.hashIndex = hashIndex;

        return builder;
    }

    /**
     * Accepts only an exact constant name such as DB, then appends its lowercase form; anything
     * else, null included, throws IllegalArgumentException.
     */
    public QRIBuilder withResourceType(String resType) {
        if (!validateResourceType(resType)) {
            throw new IllegalArgumentException(
                    "Invalid resource type, valid resource types are " + Arrays.toString(QRIResourceType.values()));
        }
        this.resType = QRIResourceType.valueOf(resType);
        buffer.add(QRI_PROTOCOL_SEPARATOR);
        buffer.add(resType.toLowerCase());
        return this;
    }

    public QRIBuilder withResourceType(QRIResourceType resType) {
        this.resType = resType;
        withResourceType(resType.name());
        return this;
    }

    public QRIBuilder withResourceSubType(String resSubType) {
        this.subType = resSubType;
        buffer.add(QRI_PROTOCOL_SEPARATOR);
        buffer.add(resSubType);
        return this;
    }

    public QRIBuilder withResourceContainer(String resContainer) {
        buffer.add(QRI_PROTOCOL_SPLITTER);
        buffer.add(resContainer);
        return this;
    }

    public QRIBuilder withResourcePart(String resPart) {
        buffer.add(QRI_PATH_SPLITTER);
        buffer.add(resPart);
        return this;
    }

    public QRIResourceType getResourceType() {
        // Position 2 holds the type when the list starts qri, :, type; an unknown token there
        // makes valueOf throw.
        if (this.resType == null && buffer.size() > 2) {
            return QRIResourceType.valueOf(buffer.get(2).toUpperCase());
        }
        return this.resType;
    }

    public String getSubType() {
        // A sub type sits at 4 only when a : separator, not the :// splitter, sits at 3.
        if (this.subType == null && buffer.size() > 4 && QRI_PROTOCOL_SEPARATOR.equals(buffer.get(3))) {
            return buffer.get(4);
        }
        return this.subType;
    }

    public String getContainer() {
        // The container is the token after "://", with or without a sub type before it.
        int index = buffer.indexOf(QRI_PROTOCOL_SPLITTER);
        if (index != -1 && buffer.size() > index + 1) {
            return buffer.get(index + 1);
        }
        return null;
    }

    /**
     * Returns the QRI with all parts in clear text, without hashing.
     */
    public String toClearString() {
        StringBuffer sb = new StringBuffer();
        buffer.stream().forEach(e -> {
            sb.append(e);
        });
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        boolean enableHash = false;
        int index = hashIndex;
        if (index == -1) {
            index = buffer.indexOf(QRI_PROTOCOL_SPLITTER);
        }
        for (int i = 0; i < buffer.size(); i++) {
            String e = buffer.get(i);
            // # separators stay readable so hashed output still splits into parts; with the
            // cut-off on ://, abc#def becomes two hashes joined by #.
            if (enableHash && !QRI_PATH_SPLITTER.equals(e)) {
                sb.append(encodedHashed(e));
            } else {
                sb.append(e);
            }
            // The cut-off token itself is written in clear; hashing starts with the next one.
            if (i == index) {
                enableHash = true;
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same two fields as equals, so equal builders give equal hash codes; the cached type
     * fields are ignored by both.
     */
    public int hashCode() {
        return Objects.hashCode(buffer) + hashIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QRIBuilder)) {
            return false;
        }
        QRIBuilder that = (QRIBuilder) o;
        if (this.getBuffer() == null) {
            return that.getBuffer() == null ? true : false;
        }
        return this.getBuffer().equals(that.getBuffer()) && hashIndex == that.hashIndex;
    }

    public static String encodedHashed(String input) {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] digest = digester.digest(input.getBytes(StandardCharsets.UTF_8));
            String encoded = Base64.getUrlEncoder().encodeToString(digest);
            // A 32-byte digest encodes to 44 characters ending in one = pad, which this drops,
            // leaving 43.
            return encoded.substring(0, encoded.length() - 1);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Can not digest and hash", e);
        }
        // Reached only if SHA-256 is unavailable; the input then comes back unhashed.
        return input;
    }

    /**
     * Matching is case-sensitive against constant names, so db fails while DB passes, and null
     * returns false.
     */
    public static boolean validateResourceType(String type) {
        QRIResourceType[] types = QRIResourceType.values();
        for (int i = 0; i < types.length; i++) {
            if (types[i].name().equals(type))
                return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the name is not a constant.
     */
    public static QRIResourceType newResourceType(String type) {
        boolean valid = validateResourceType(type);
        if (valid)
            return QRIResourceType.valueOf(type);

        return null;
    }

    public static String getSecureQriWithContainer(String secureQri) {
        if (StringUtils.isEmpty(secureQri)) {
            return secureQri;
        }
        String[] qris = secureQri.split(QRI_PATH_SPLITTER);
        return qris[0];
    }
}
