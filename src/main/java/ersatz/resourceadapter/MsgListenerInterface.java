/*
 * Callback contract for delivering a string message, with onMessage and offMessage as its two
 * entry points.
 */
package ersatz.resourceadapter;

public interface MsgListenerInterface {
    public void onMessage(String message);
    public void offMessage(String message);
}
