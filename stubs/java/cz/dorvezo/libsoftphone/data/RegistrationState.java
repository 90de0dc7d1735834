// Stand-in for the softphone SDK's registration state: where an account's SIP registration stands.
package cz.dorvezo.libsoftphone.data;

/**
 * Registration state of one account.
 */
public enum RegistrationState {
    /** Not registered and not trying, e.g. a disabled account. */
    None,
    Registering,
    Registered,
    Unregistering,
    /** The last attempt failed. */
    Error,
}
