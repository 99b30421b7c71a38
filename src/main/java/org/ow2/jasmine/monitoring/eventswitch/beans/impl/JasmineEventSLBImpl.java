/*
 * Stateless remote session bean that stores monitoring events through JPA and reads them back with
 * JPQL queries built at run time. saveEvent copies an incoming JasmineEventEB into a new entity
 * and persists it. Each getEvents overload collects its filters into a map of groups keyed by
 * field name, with each group holding named parameters. The query text joins groups with AND and
 * the entries of one group with OR. Parameters are then bound in a second pass over the same map,
 * so placeholder names and bound names always agree. String filters become case-insensitive
 * substring matches, and matching rows are copied back into JasmineEventEB objects.
 */
package org.ow2.jasmine.monitoring.eventswitch.beans.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.ow2.jasmine.event.beans.JasmineEventEB;
import org.ow2.jasmine.monitoring.eventswitch.beans.JasmineEventSLBRemote;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

@Stateless(mappedName = "db-ejb/event")
@Remote( { JasmineEventSLBRemote.class })
public class JasmineEventSLBImpl implements JasmineEventSLBRemote {

    // Fully qualified name of the entity class; it follows FROM in every query this bean builds.
    final static String EVENT_CLASS_NAME = JasmineEventEBImpl.class.getName();

    private Log logger = LogFactory.getLog(this.getClass());

    // The container fills this in by injection before business methods run; the null initializer
    // only holds until then.
    @PersistenceContext(unitName = "persistence-unit/event")
    private EntityManager entityManager = null;

    /**
     * save the event in the jasmine repository
     */
    public void saveEvent(final JasmineEventEB e) {
        // Each call builds and persists a fresh entity, so saving the same event twice stores two
        // rows.
        JasmineEventEBImpl bean = new JasmineEventEBImpl();
        bean.setDomain(e.getDomain());
        bean.setServer(e.getServer());
        bean.setSource(e.getSource());
        bean.setProbe(e.getProbe());
        // The value is stored in its string form; e.getValue() must not be null, since toString()
        // is called on it.
        bean.setValue(e.getValue().toString());
        bean.setTimestamp(e.getTimestamp());
        bean.setSname(e.getSname());
        entityManager.persist(bean);
    }

    // Returns events matching every non-null argument, with OR between the entries of one
    // collection. A null argument or an empty collection adds no condition.
    public JasmineEventEB[] getEvents(final Collection<String> servers,
            final Collection<String> probes, final Date from, final Date to,
            final String orderBy, final int index, final int limit) {
        // Test each argument
        // if null, don't add it

        Map<String, Map<String, Object>> groupsCriteria = new HashMap<String, Map<String, Object>>();

        // Each group gets its own new HashMap, so reusing this variable never alters a group
        // already stored.
        Map<String, Object> map;
        if (servers != null && !servers.isEmpty()) {
            map = new HashMap<String, Object>();
            int i = 0;
            for (String server : servers) {
                // Parameter names get a running suffix, so they stay unique within the query:
                // servers ["a","b"] give server0 -> a and server1 -> b.
                StringBuilder nameCriterion = new StringBuilder("server").append(
                        i++);
                map.put(nameCriterion.toString(), server);
                logger.debug("server:" + server);
            }
            // The group key doubles as the entity field name in UPPER( e.server), so it must match
            // a persistent attribute.
            groupsCriteria.put("server", map);
        }

        if (probes != null && !probes.isEmpty()) {
            map = new HashMap<String, Object>();
            int i = 0;
            for (String probe : probes) {
                StringBuilder nameCriterion = new StringBuilder("probe").append(
                        i++);
                map.put(nameCriterion.toString(), probe);
                logger.debug("probe:" + probe);
            }
            groupsCriteria.put("probe", map);
        }

        // The date groups hold a single entry each, so no OR ever appears inside them.
        if (from != null) {
            map = new HashMap<String, Object>();
            map.put("from", from);
            groupsCriteria.put("from", map);
        }

        if (to != null) {
            map = new HashMap<String, Object>();
            map.put("to", to);
            groupsCriteria.put("to", map);
        }

        StringBuilder stringQuery = new StringBuilder();
        stringQuery.append("SELECT e FROM ").append(EVENT_CLASS_NAME).append(
                " e");

        // WHERE is added only when at least one group exists, so a call with no filters selects
        // every event.
        if (groupsCriteria.size() != 0
                && (servers != null || probes != null || from != null || to != null)) {
            stringQuery.append(" WHERE");
        }
        boolean isFirstGroup = true;
        boolean isFirstCriterion;
        // Groups and criteria come out in HashMap order, which is unspecified; only the textual
        // order changes, not the conditions.
        for (String groupName : groupsCriteria.keySet()) {
            if (isFirstGroup) {
                isFirstGroup = false;
            } else {
                stringQuery.append(" AND");
            }
            stringQuery.append(" (");
            isFirstCriterion = true;
            for (String criterionName : groupsCriteria.get(groupName).keySet()) {
                if (isFirstCriterion) {
                    isFirstCriterion = false;
                } else {
                    stringQuery.append(" OR");
                }

                // Example: servers ["a","b"] and from d yield " WHERE ( UPPER( e.server) LIKE
                // :server0 OR UPPER( e.server) LIKE :server1 ) AND ( e.timestamp >= :from )", with
                // the groups in either order.
                if (groupName.equals("from")) {
                    stringQuery.append(" e.timestamp >=");
                } else if (groupName.equals("to")) {
                    stringQuery.append(" e.timestamp <=");
                } else {
                    // Upper-casing the column matches the upper-cased parameter bound below, which
                    // makes the LIKE comparison case-insensitive.
                    stringQuery.append(" UPPER(").append(" e.").append(
                            groupName).append(") LIKE");
                }
                stringQuery.append(" :").append(criterionName);
            }
            stringQuery.append(" )");

        }

        // orderBy is inserted into the query text, so only plain field paths are accepted
        if (orderBy != null && orderBy.matches("[\\w.]+")) {
            // Sorting is always ascending; an orderBy that fails the pattern is dropped without
            // error, and the rows come back in no set order.
            stringQuery.append(" ORDER BY e.").append(orderBy).append(" ASC");
        }
        logger.debug(stringQuery);
        Query dbQuery = entityManager.createQuery(stringQuery.toString());
        // An index of zero or less leaves the start at the first row, and a limit of zero or less
        // means no cap.
        if (index > 0) {
            dbQuery.setFirstResult(index);
        }
        if (limit > 0) {
            dbQuery.setMaxResults(limit);
        }

        // Binding walks the same map that produced the placeholders, so every :name in the text
        // receives a value.
        for (Map<String, Object> m : groupsCriteria.values()) {
            for (Map.Entry<String, Object> entry : m.entrySet()) {
                Object vals = entry.getValue();
                // Strings are upper-cased and wrapped in %, so "srv" matches "MySrv1"; a % or _
                // inside the value still acts as a wildcard. Dates are bound unchanged.
                if (vals instanceof String) {
                    String val = (String) vals;
                    dbQuery.setParameter(entry.getKey(), '%' + val.toUpperCase()
                            + '%');
                } else {
                    dbQuery.setParameter(entry.getKey(), vals);
                }
            }
        }

        // getResultList returns a raw List; its elements are taken to be entity instances because
        // the query selects e.
        List<JasmineEventEBImpl> queryResult = dbQuery.getResultList();
        JasmineEventEB[] resultTable = null;
        // When no row matches, the method returns null rather than an empty array, so callers must
        // check for null.
        if (queryResult.size() != 0) {
            resultTable = new JasmineEventEB[queryResult.size()];
            int i = 0;
            for (JasmineEventEBImpl eventEB : queryResult) {

                // Each entity is copied into a new JasmineEventEB, so remote callers receive plain
                // objects, not the entity instances.
                resultTable[i++] = new JasmineEventEB(eventEB.getDomain(),
                        eventEB.getServer(), eventEB.getSource(), eventEB
                                .getProbe(), eventEB.getValue(), eventEB
                                .getTimestamp(), eventEB.getSname());
            }
        }

        return resultTable;
    }

    // Passes a first index of 0, so setFirstResult is skipped and results start at the first row.
    public JasmineEventEB[] getEvents(final String domain, final String server,
            final String source, final String probe, final String value,
            final Date startTimestamp, final Date endTimestamp,
            final String orderBy, final int limit) {

        return this.getEvents(domain, server, source, probe, value,
                startTimestamp, endTimestamp, orderBy, 0, limit);

    }

    // Each string filter may hold several alternatives joined by the literal word "separator". For
    // example, "s1separators2" gives server0 = s1 and server1 = s2, which are ORed. Null or empty
    // strings add no group.
    public JasmineEventEB[] getEvents(final String domain, final String server,
            final String source, final String probe, final String value,
            final Date startTimestamp, final Date endTimestamp,
            final String orderBy, final int indexFirstResult, final int limit) {

        Map<String, Map<String, Object>> groupsCriteria = new HashMap<String, Map<String, Object>>();

        // Format: (domain0 OR domain1) AND (server0 OR server1) AND (source0 OR source1)...

        String separator = "separator";
        Map<String, Object> map;
        String[] domains;
        if (domain != null && !domain.equals("")) {
            // split drops trailing empty strings, so "aseparator" yields just ["a"] and one
            // parameter, domain0.
            domains = domain.split(separator);
            map = new HashMap<String, Object>();
            for (int i = 0; i < domains.length; i++) {
                StringBuilder nameCriterion = new StringBuilder("domain").append(i);
                map.put(nameCriterion.toString(), domains[i]);
            }
            groupsCriteria.put("domain", map);
        }
        String[] servers;
        if (server != null && !server.equals("")) {
            servers = server.split(separator);
            map = new HashMap<String, Object>();
            for (int i = 0; i < servers.length; i++) {
                StringBuilder nameCriterion = new StringBuilder("server").append(i);
                map.put(nameCriterion.toString(), servers[i]);
            }
            groupsCriteria.put("server", map);
        }
        String[] sources;
        if (source != null && !source.equals("")) {
            sources = source.split(separator);
            map = new HashMap<String, Object>();
            for (int i = 0; i < sources.length; i++) {
                StringBuilder nameCriterion = new StringBuilder("source").append(i);
                map.put(nameCriterion.toString(), sources[i]);
            }
            groupsCriteria.put("source", map);
        }
        String[] probes;
        if (probe != null && !probe.equals("")) {
            probes = probe.split(separator);
            map = new HashMap<String, Object>();
            for (int i = 0; i < probes.length; i++) {
                StringBuilder nameCriterion = new StringBuilder("probe").append(i);
                map.put(nameCriterion.toString(), probes[i]);
                logger.debug("probe" + i + "=" + probes[i]);
            }
            groupsCriteria.put("probe", map);
        }
        String[] values;
        // value is checked only for null. An empty string splits into [""], which binds value0 as
        // "%%" and keeps only rows whose value is not null.
        if (value != null) {
            values = value.split(separator);
            map = new HashMap<String, Object>();
            for (int i = 0; i < values.length; i++) {
                StringBuilder nameCriterion = new StringBuilder("value").append(i);
                map.put(nameCriterion.toString(), values[i]);
            }
            groupsCriteria.put("value", map);
        }
        // The timestamp groups use their own names as parameter names; the loop below maps them to
        // >= and <= on e.timestamp.
        if (startTimestamp != null) {
            map = new HashMap<String, Object>();
            map.put("startTimestamp", startTimestamp);
            groupsCriteria.put("startTimestamp", map);
        }
        if (endTimestamp != null) {
            map = new HashMap<String, Object>();
            map.put("endTimestamp", endTimestamp);
            groupsCriteria.put("endTimestamp", map);
        }
        StringBuilder stringQuery = new StringBuilder();
        stringQuery.append("SELECT e FROM ").append(EVENT_CLASS_NAME).append(" e");

        // As in the collection overload, any group present means at least one argument was set, so
        // WHERE appears exactly when there are conditions.
        if (groupsCriteria.size() != 0 && (domain != null || server != null || source != null || probe != null || value != null || startTimestamp != null || endTimestamp != null)) {
            stringQuery.append(" WHERE");
        }
        boolean isFirstGroup = true;
        boolean isFirstCriterion;
        for (String groupName : groupsCriteria.keySet()) {
            if (isFirstGroup) {
                isFirstGroup = false;
            } else {
                stringQuery.append(" AND");
            }
            stringQuery.append(" (");
            isFirstCriterion = true;
            for (String criterionName : groupsCriteria.get(groupName).keySet()) {
                if (isFirstCriterion) {
                    isFirstCriterion = false;
                } else {
                    stringQuery.append(" OR");
                }
                if(groupName.equals("startTimestamp")) {
                    stringQuery.append(" e.timestamp >=");
                } else if (groupName.equals("endTimestamp")) {
                    stringQuery.append(" e.timestamp <=");
                } else {
                    stringQuery.append(" UPPER(").append(" e.").append( groupName).append(") LIKE");
                }
                stringQuery.append(" :").append(criterionName);
            }
            stringQuery.append(" )");
        }


        // orderBy is inserted into the query text, so only plain field paths are accepted
        if (orderBy != null && orderBy.matches("[\\w.]+")) {
            stringQuery.append(" ORDER BY e.").append(orderBy).append(" ASC");
        }
        logger.debug(stringQuery);
        Query dbQuery = entityManager.createQuery(stringQuery.toString());
        if (indexFirstResult > 0) {
            dbQuery.setFirstResult(indexFirstResult);
        }
        if (limit > 0) {
            dbQuery.setMaxResults(limit);
        }

        for (Map<String, Object> m : groupsCriteria.values()) {
            for (Map.Entry<String, Object> entry : m.entrySet()) {
                Object vals = entry.getValue();
                if (vals instanceof String) {
                    String val = (String) vals;
                    dbQuery.setParameter(entry.getKey(), '%' + val.toUpperCase()
                            + '%');
                } else {
                    dbQuery.setParameter(entry.getKey(), vals);
                }
            }
        }
        // Logs the provider's own string form of the query once all parameters are bound.
        logger.debug(dbQuery.toString());
        List<JasmineEventEBImpl> queryResult = dbQuery.getResultList();
        JasmineEventEB[] resultTable = null;
        if (queryResult.size() != 0) {
            resultTable = new JasmineEventEB[queryResult.size()];
            int i = 0;
            for (JasmineEventEBImpl eventEB : queryResult) {

                resultTable[i++] = new JasmineEventEB(eventEB.getDomain(),
                        eventEB.getServer(), eventEB.getSource(), eventEB
                                .getProbe(), eventEB.getValue(), eventEB
                                .getTimestamp(), eventEB.getSname());
            }
        }

        // Returns null when nothing matched, otherwise one element per row in the order the query
        // returned them.
        return resultTable;
    }

}
