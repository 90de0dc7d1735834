// Stand-in for the softphone SDK's push test result: how asking the server for a test push went.
package cz.dorvezo.libsoftphone.data;

/**
 * Outcome of scheduling a test push notification.
 */
public enum PushTestScheduleResult {
    /** The server accepted the request; the push arrives later. */
    Success,
}
