/*
 * A plain record for one inbox message: subject, sender and send time.
 */
package app.core.model.forum;

import java.util.Date;

/** A message of the user's inbox. */
public class ForumMessage {
    public String subject;
    public String sender;
    public Date sent;
}
