/*
 * Checked exception for a login ticket that failed verification, keeping the rejected Ticket so
 * callers can read its details.
 */
package cn.cyrara.websso;

public class InvalidTicketException extends Exception {
    private Ticket ticket;
    public InvalidTicketException(String message,Ticket info) {
        super(message);
        ticket=info;
    }
    public Ticket getTicket() {
        return ticket;
    }
}
