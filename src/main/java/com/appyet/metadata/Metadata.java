/*
 * The top of the configuration tree: one settings block, plus flat lists of modules, their feeds
 * and per-module SQL queries.
 */
package com.appyet.metadata;

import java.util.List;

/** The app's configuration, read from assets/metadata.json. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
