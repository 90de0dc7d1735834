// Stand-in for the softphone SDK's push test result: how asking the server for a test push went.
package cz.dorvezo.libsoftphone.data;

/**
 * Outcome of scheduling a test push notification.
 */
public enum PushTestScheduleResult {
    /** The server accepted the request; the push arrives later. */
    Success,
    /** The account is not registered, so there is no server to ask. */
    NotRegistered,
    /** Push notifications are not set up on this device or account. */
    PushNotAvailable,
    /** The server refused or did not answer. */
    Failed,
}
