/*
 * Holds a stored event as a JPA entity. The annotations sit on the fields, so the provider reads
 * and writes the fields directly and the id needs no accessors. Value is kept as a string, unlike
 * the Object in the serializable event.
 */
package org.ow2.jasmine.monitoring.eventswitch.beans.impl;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The stored event, persisted by the event bean in the unit persistence-unit/event.
 */
@Entity
public class JasmineEventEBImpl {

    /**
     * Set by the provider when the row is persisted, using the default generation strategy; no
     * shown code sets it.
     */
    @Id
    @GeneratedValue
    private Long id;

    private String domain;

    private String server;

    private String source;

    private String probe;

    /**
     * Because this is text, sorting by value compares strings, so "10" sorts before "9".
     */
    private String value;

    /**
     * TIMESTAMP keeps the time of day and not just the date, so the test's millisecond windows can
     * tell events apart.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    private String sname;

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public String getServer() {
        return server;
    }

    public void setServer(final String server) {
        this.server = server;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getProbe() {
        return probe;
    }

    public void setProbe(final String probe) {
        this.probe = probe;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(final String sname) {
        this.sname = sname;
    }
}
