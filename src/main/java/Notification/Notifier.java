/*
 * Contract for anything that receives text as one string through report.
 */
package Notification;

public interface Notifier {
    public void report(String data);
}
