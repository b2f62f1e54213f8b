/*
 * Declares TicketUI, an empty class with no fields or methods.
 */
package tz.co.ewallet.hedhi.chat;

public class TicketUI {
}
