/*
 * Message subtype with a private constructor and its own date field.
 */
package tz.co.ewallet.hedhi.chatting;

public class MessageSystem extends Message {
    private long date;
    private MessageSystem() {

    }
}
