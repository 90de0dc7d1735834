// Stand-in for the softphone SDK's change report: which event streams were added, changed or removed.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Event streams that changed in one update.
 */
public class ChangedStreams {
}
