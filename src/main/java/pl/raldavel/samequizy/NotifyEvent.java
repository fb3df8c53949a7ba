/*
 * Holds an event type and, through the second constructor, an id and a notification type, in
 * package-private fields.
 */
package pl.raldavel.samequizy;

public class NotifyEvent {
    String type;
    String id;
    String notify_type;

    public NotifyEvent(String type) {
        this.type = type;
    }

    public NotifyEvent(String type, String id, String notify_type) {
        this.type = type;
        this.id = id;
        this.notify_type = notify_type;
    }
}
