// Stand-in for the softphone SDK's change report: which history events were added, changed or removed.
package cz.dorvezo.libsoftphone.event.history;

/**
 * History events that changed in one update.
 */
public class ChangedEvents {
}
