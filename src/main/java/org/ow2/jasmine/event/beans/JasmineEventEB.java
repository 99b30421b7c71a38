/*
 * Carries one event's seven fields between remote clients and the event bean, and is serializable
 * so it can cross the remote interface. There are no setters, so only the constructor fills it. A
 * search gives the value back as text: an Integer 42 saved here returns as "42", as the test
 * checks.
 */
package org.ow2.jasmine.event.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A monitoring event as remote clients hand it to the event bean and get it back from a search.
 */
public class JasmineEventEB implements Serializable {

    private static final long serialVersionUID = 1L;

    private String domain;

    private String server;

    private String source;

    private String probe;

    private Object value;

    private Date timestamp;

    private String sname;

    /**
     * Takes null for any field without checks; the test saves an event whose text fields are all
     * null.
     */
    public JasmineEventEB(final String domain, final String server,
            final String source, final String probe, final Object value,
            final Date timestamp, final String sname) {
        this.domain = domain;
        this.server = server;
        this.source = source;
        this.probe = probe;
        this.value = value;
        this.timestamp = timestamp;
        this.sname = sname;
    }

    public String getDomain() {
        return domain;
    }

    public String getServer() {
        return server;
    }

    public String getSource() {
        return source;
    }

    public String getProbe() {
        return probe;
    }

    public Object getValue() {
        return value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getSname() {
        return sname;
    }
}
