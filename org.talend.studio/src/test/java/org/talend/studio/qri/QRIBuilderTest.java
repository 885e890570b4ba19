/*
 * Checks the QRI builder's clear form and its secure form, which hashes the container and the
 * part. It then checks that a parsed QRI renders back unchanged, and that equal QRIs, copies
 * included, collapse to one entry in a hash set.
 */
package org.talend.studio.qri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QRIBuilderTest {

    @Test
    void buildsClearAndSecureQriAndParsesItBack() {
        QRIBuilder qri = new QRIBuilder().withResourceType(QRIResourceType.DB).withResourceSubType("mysql")
                .withResourceContainer("h:3306").withResourcePart("db.t");

        assertEquals("qri:db:mysql://h:3306#db.t", qri.toClearString());
        String secure = qri.toString();
        // The type and subtype stay readable, while h:3306 and db.t each go through encodedHashed
        // separately, on either side of the #.
        assertEquals("qri:db:mysql://" + QRIBuilder.encodedHashed("h:3306") + "#" + QRIBuilder.encodedHashed("db.t"), secure);
        // Keeps the secure string up to its container and drops the #part.
        assertEquals("qri:db:mysql://" + QRIBuilder.encodedHashed("h:3306"), QRIBuilder.getSecureQriWithContainer(secure));

        // a parsed QRI is taken as already secure: only parts added after parsing are hashed
        QRIBuilder parsed = new QRIBuilder(secure);
        assertEquals(QRIResourceType.DB, parsed.getResourceType());
        assertEquals("mysql", parsed.getSubType());
        assertEquals(secure, parsed.toString());
        // In this case t1 stays as written, while j-s is hashed.
        assertEquals("qri:tmc:task://t1#" + QRIBuilder.encodedHashed("j-s"),
                new QRIBuilder("qri:tmc:task://t1").withResourcePart("j-s").toString());
    }

    @Test
    void equalQrisMatchInHashSets() {
        QRIBuilder a = new QRIBuilder("qri:db:mysql://h:3306#db.t");
        QRIBuilder b = new QRIBuilder("qri:db:mysql://h:3306#db.t");

        // A size of 1 needs equals and hashCode to agree for builders parsed from the same text.
        Set<QRIBuilder> set = new HashSet<>(List.of(a, b));
        assertEquals(1, set.size());
        assertTrue(set.contains(a.copy()));
    }
}
