// Stand-in for the softphone SDK's event paging: how many events a history fetch returns.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Limits a history fetch to the newest events.
 */
public class EventPaging {
    /** Most events returned; 0 or less for no limit. */
    public int limit;
}
