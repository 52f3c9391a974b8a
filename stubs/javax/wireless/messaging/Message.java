/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator does not serve: only the members the program
 * (SmsSender) uses. The main code compiles against it (pom: source path, no class files); at run time it comes from
 * the stubs' classes, with the host's sms:// connection (org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

/** A message (JSR-120). */
public interface Message {
}
