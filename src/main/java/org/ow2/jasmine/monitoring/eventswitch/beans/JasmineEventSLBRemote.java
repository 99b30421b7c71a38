/*
 * Declares what clients call on the event bean: store one event, or search the stored events by
 * criteria inside an inclusive time window, getting an array of events back.
 */
package org.ow2.jasmine.monitoring.eventswitch.beans;

import java.util.Collection;
import java.util.Date;

import org.ow2.jasmine.event.beans.JasmineEventEB;

/**
 * Remote business interface of the event bean, bound under db-ejb/event.
 */
public interface JasmineEventSLBRemote {

    void saveEvent(final JasmineEventEB e);

    /**
     * The test expects entries within one collection to be alternatives, the two collections to be
     * combined with AND, an empty collection to add no condition, index to skip that many ordered
     * rows and limit 0 to mean no cap.
     */
    JasmineEventEB[] getEvents(final Collection<String> servers,
            final Collection<String> probes, final Date from, final Date to,
            final String orderBy, final int index, final int limit);

    JasmineEventEB[] getEvents(final String domain, final String server,
            final String source, final String probe, final String value,
            final Date startTimestamp, final Date endTimestamp,
            final String orderBy, final int limit);

    /**
     * Like the nine-argument form, plus a starting row: ordered by value over 1, 2 and 3, index 1
     * returns 2 first.
     */
    JasmineEventEB[] getEvents(final String domain, final String server,
            final String source, final String probe, final String value,
            final Date startTimestamp, final Date endTimestamp,
            final String orderBy, final int indexFirstResult, final int limit);
}
