package com.wellaren.data;

/** A module of the app: a web page ("Web") or a forum ("Forum", whose setting is its server address). */
public final class Module {
    private final String guid;
    private final String type;
    private final String setting;

    /**
     * type is "Web" or "Forum". setting may be null, because a module without one is stored as SQL
     * NULL.
     */
    public Module(String guid, String type, String setting) {
        this.guid = guid;
        this.type = type;
        this.setting = setting;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getSetting() {
        return setting;
    }
}
