/*
 * Holds one module row. Everything except the layout is fixed at construction, and setLayout is
 * the only mutator. FeedCache matches modules to metadata by guid, and the JSON data is kept as
 * unparsed text.
 */
package com.appyet.data;

/** A module of the app: its type (Feed, Media, FeedGroup, FeedQuery, Forum), name, layout and JSON data. */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    /**
     * Plain text rather than an enum, so callers compare strings.
     */
    private String type;
    private String layout;
    private String jsonData;

    /**
     * Leaves every field null.
     */
    public Module() {
    }

    public Module(Long moduleId, String guid, String name, String type, String layout, String jsonData) {
        this.moduleId = moduleId;
        this.guid = guid;
        this.name = name;
        this.type = type;
        this.layout = layout;
        this.jsonData = jsonData;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }
}
