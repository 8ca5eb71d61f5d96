/*
 * A query string, tied to a module through ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
