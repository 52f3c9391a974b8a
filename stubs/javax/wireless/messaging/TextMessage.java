/*
 * Stand-in for JSR-120's TextMessage (see Message.java): a message whose payload is text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
