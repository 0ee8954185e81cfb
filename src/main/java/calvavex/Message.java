/*
 * Carries one decoded frame as its hex dump text, length byte, serial and protocol byte.
 */
package calvavex;

public class Message {

    String message;
    byte length;
    char sno;
    byte protocol;

    public Message(String message, byte length, char sno, byte protocol) {
        this.message = message;
        this.length = length;
        this.sno = sno;
        this.protocol = protocol;
    }
}
