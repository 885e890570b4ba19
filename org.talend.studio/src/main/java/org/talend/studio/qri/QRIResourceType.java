/*
 * Lists the resource kinds a QRI may name; toString gives each lowercase token, while name() gives
 * the uppercase form validation expects.
 */
package org.talend.studio.qri;

public enum QRIResourceType
{
    DB("db"),
    FILE("file"),
    REST("rest"),
    WEB("web"),
    QDF("qdf"),
    QUEUE("queue"),
    APP("app"),
    EXTENSION("extension"),
    TMC("tmc");

    private final String name;

    private QRIResourceType(String type)
    {
        this.name = type;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
