/*
 * Holds one conversation as read from the forum. The users map is keyed by participant id, and
 * each value is that participant's raw struct.
 */
package app.core.model.forum;

import java.util.Date;
import java.util.HashMap;

/** A conversation: its last author's id, its participants by user id, title and update time. */
public class Conversation {
    public String id;
    public String title;
    public String userId;
    public HashMap<String, HashMap<String, Object>> users;
    public Date updateTime;
}
