/*
 * A plain record for the forum's board statistics, filled by loadStatistics.
 */
package app.core.model.forum;

/** The forum's totals. */
public class ForumStatistics {
    public int topics;
    public int posts;
    public int members;
    public int online;
}
