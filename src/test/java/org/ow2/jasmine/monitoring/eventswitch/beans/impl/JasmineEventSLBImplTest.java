/*
 * The test looks the bean up once through OpenEJB's local context. Before each test it then picks
 * a fresh window of 1,000,000 ms to store events in. Each test saves events at small offsets into
 * its window and checks the values, counts or null that the two search forms return.
 */
package org.ow2.jasmine.monitoring.eventswitch.beans.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.jasmine.event.beans.JasmineEventEB;
import org.ow2.jasmine.monitoring.eventswitch.beans.JasmineEventSLBRemote;

/**
 * Runs the event bean in OpenEJB embedded in the test JVM, deployed from target/classes as the
 * server deploys it. The database lives as long as the container, so each test stores its events
 * in a time window of its own and searches only that window.
 */
public class JasmineEventSLBImplTest {

    /**
     * Static so that the single lookup in deploy serves every test.
     */
    private static JasmineEventSLBRemote bean;

    /**
     * Static because JUnit makes a new instance for each test, so this counter is all that carries
     * over between them.
     */
    private static long windows = 0;

    private long base;

    @BeforeClass
    public static void deploy() throws Exception {
        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY,
                "org.apache.openejb.core.LocalInitialContextFactory");
        bean = (JasmineEventSLBRemote) new InitialContext(properties).lookup("db-ejb/event");
    }

    @Before
    public void newWindow() {
        // The first test gets base 1,000,000 and the second 2,000,000. Offsets stay within 0 to
        // 999, so no test sees another test's events.
        base = ++windows * 1000000L;
    }

    private Date at(final int offset) {
        return new Date(base + offset);
    }

    private void save(final String domain, final String server, final String probe,
            final Object value, final int offset) {
        // Source and sname are fixed, so only the other fields vary between events.
        bean.saveEvent(new JasmineEventEB(domain, server, "source", probe, value, at(offset), "sname"));
    }

    private static List<Object> values(final JasmineEventEB[] events) {
        List<Object> values = new ArrayList<Object>();
        for (JasmineEventEB event : events) {
            values.add(event.getValue());
        }
        return values;
    }

    /** Three events, saved out of time order, that most searches below pick from. */
    private void saveThree() {
        // Timestamp order is 10, 20, 30, so sorting by timestamp gives values 1, 2, 3, the reverse
        // of save order.
        save("domA", "srvA", "cpu", 3, 30);
        save("domA", "srvB", "mem", 2, 20);
        save("domB", "srvA", "mem", 1, 10);
    }

    @Test
    public void saveEventStoresEveryField() {
        bean.saveEvent(new JasmineEventEB("dom", "srv", "src", "cpu", 42, at(5), "sn"));

        // Limit 0 means no cap.
        JasmineEventEB[] events = bean.getEvents(null, null, null, null, null, at(0), at(999), null, 0);
        assertEquals(1, events.length);
        JasmineEventEB event = events[0];
        assertEquals(Arrays.asList("dom", "srv", "src", "cpu", "42", at(5), "sn"),
                Arrays.asList(event.getDomain(), event.getServer(), event.getSource(),
                        event.getProbe(), event.getValue(), event.getTimestamp(), event.getSname()));
    }

    @Test
    public void getEventsByCollectionsOrsEntriesAndAndsGroups() {
        saveThree();

        // srvA matches the events at 30 (value 3) and at 10 (value 1), and "none" matches nothing,
        // so sorting by timestamp gives 1 then 3.
        assertEquals(Arrays.asList("1", "3"), values(bean.getEvents(Arrays.asList("srvA", "none"),
                Arrays.asList("cpu", "mem"), at(0), at(999), "timestamp", 0, 0)));
        // Sorted by value the events run 1, 2, 3; index 1 skips one row and limit 1 keeps one,
        // which leaves 2.
        assertEquals(Arrays.asList("2"), values(bean.getEvents(Arrays.asList("srvA", "srvB"),
                Arrays.asList("cpu", "mem"), at(0), at(999), "value", 1, 1)));
        // The empty server list adds no condition, so only the cpu probe filters, leaving value 3.
        assertEquals(Arrays.asList("3"), values(bean.getEvents(new ArrayList<String>(),
                Arrays.asList("cpu"), at(0), at(999), null, 0, 0)));
    }

    @Test
    public void getEventsByStringsSplitsAlternativesOnSeparator() {
        saveThree();

        // Both domains are allowed and "srv" is a substring of both servers, so the mem probe
        // picks values 2 and 1, which timestamp order puts as 1, 2.
        assertEquals(Arrays.asList("1", "2"), values(bean.getEvents("domAseparatordomB", "srv",
                null, "mem", null, at(0), at(999), "timestamp", 0)));
        // domA with srvA or srvB and value 2 or 3 matches 3 at offset 30 and 2 at offset 20;
        // timestamp order gives 2, 3, and index 1 leaves 3.
        assertEquals(Arrays.asList("3"), values(bean.getEvents("domA", "srvAseparatorsrvB", null,
                null, "2separator3", at(0), at(999), "timestamp", 1, 0)));
    }

    @Test
    public void textCriteriaAreCaseInsensitiveSubstrings() {
        save("MyDomain", "JonasServer", "CpuProbe", "Value42", 10);

        // Each criterion is a substring in another case: "SOURC" is found in the fixed "source",
        // and "e4" in "Value42".
        assertEquals(1, bean.getEvents("domain", "jonas", "SOURC", "cpu", "e4", at(0), at(999), null, 0).length);
        // "onass" is found in "JonasServer" without regard to case, and "probe" in "CpuProbe".
        assertEquals(1, bean.getEvents(Arrays.asList("onass"), Arrays.asList("probe"), at(0),
                at(999), null, 0, 0).length);
    }

    @Test
    public void emptyTextAddsNoConditionAndEmptyValueMatchesAnyValue() {
        bean.saveEvent(new JasmineEventEB(null, null, null, null, 4, at(40), null));

        // Empty strings add no condition, so the event whose text fields are null still matches.
        assertEquals(1, bean.getEvents("", "", "", "", "", at(0), at(999), null, 0).length);
    }

    @Test
    public void timeBoundsAreInclusive() {
        saveThree();

        // Both ends of the range are included, so the events at 10 and 20 both come back.
        assertEquals(Arrays.asList("1", "2"), values(bean.getEvents(null, null, null, null, null,
                at(10), at(20), "timestamp", 0)));
        assertEquals(Arrays.asList("2", "3"), values(bean.getEvents(null, null, at(20), at(30),
                "timestamp", 0, 0)));
    }

    @Test
    public void orderByThatIsNotAFieldPathIsLeftOut() {
        saveThree();

        // Neither string is a plain field path, so no ordering is applied and all three rows still
        // come back.
        assertEquals(3, bean.getEvents(null, null, null, null, null, at(0), at(999),
                "timestamp DESC", 0).length);
        assertEquals(3, bean.getEvents(null, null, at(0), at(999), "value) OR (1=1", 0, 0).length);
    }

    @Test
    public void limitCapsTheRowsAndNoMatchGivesNull() {
        saveThree();

        // Limit 2 keeps the first two rows in timestamp order.
        assertEquals(Arrays.asList("1", "2"), values(bean.getEvents(null, null, null, null, null,
                at(0), at(999), "timestamp", 2)));
        // A search that finds nothing returns null rather than an empty array.
        assertNull(bean.getEvents("nodomain", null, null, null, null, at(0), at(999), null, 0));
        // The window 0 to 9 ends before the first event, which is at offset 10.
        assertNull(bean.getEvents(Arrays.asList("srvA"), null, at(0), at(9), null, 0, 0));
    }
}
