/*
 * Stand-in for the host HR layer's data service over one entity, backed by one in-memory
 * database shared by the process (entity number -> rows by id). Reads hand out copies marked as
 * read from the database; save writes copies back, giving a row with id 0 a new id. A saved row
 * with a boid is a version: it gets the open bsled where it has none and datastatus from bsed/bsled
 * against today (0 future, 1 in effect, 2 past); a stored current version saved with a later bsed
 * leaves its stored state behind as the version before it, under a new id. The field list of a
 * query is not trimmed.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.time.DateUtils;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> DATABASE = new ConcurrentHashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The entity numbers that have ever held rows.
     */
    public static Set<String> getEntityNumbers() {
        return DATABASE.keySet();
    }

    /**
     * Empties the database.
     */
    public static void clearAll() {
        DATABASE.clear();
    }

    private Map<Long, DynamicObject> table() {
        return DATABASE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(null, filters, null);
    }

    /**
     * Rows meeting every filter, ordered by "field [asc|desc], ..." when an order is given.
     */
    public synchronized DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = table().values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row)))
                .map(row -> {
                    DynamicObject copy = row.copy();
                    copy.getDataEntityState().setFromDatabase(true);
                    return copy;
                }).toArray(DynamicObject[]::new);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            Arrays.sort(rows, order);
        }
        return rows;
    }

    public synchronized DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0L) {
                row.set("id", ID.genLongId());
            }
            if (row.getLong("boid") != 0L) {
                keepPastVersion(table().get(row.getLong("id")), row.getDate("bsed"));
                setVersionState(row);
            }
            table().put(row.getLong("id"), row.copy());
            row.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    /**
     * A stored current version saved with a later bsed stays as the version before it: a new id,
     * not current, ending the day before that bsed.
     */
    private void keepPastVersion(DynamicObject stored, Date bsed) {
        if (stored == null || !stored.getBoolean("iscurrentversion") || bsed == null
                || stored.getDate("bsed") == null || !bsed.after(stored.getDate("bsed"))) {
            return;
        }
        DynamicObject past = stored.copy();
        past.set("id", ID.genLongId());
        past.set("bsled", DateUtils.addDays(bsed, -1));
        past.set("iscurrentversion", Boolean.FALSE);
        setVersionState(past);
        table().put(past.getLong("id"), past);
    }

    private static void setVersionState(DynamicObject version) {
        if (version.getDate("bsled") == null) {
            version.set("bsled", HRDateTimeUtils.getSysMaxDate());
        }
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        Date bsed = version.getDate("bsed");
        if (bsed != null && bsed.after(today)) {
            version.set("datastatus", "0");
        } else {
            version.set("datastatus", version.getDate("bsled").before(today) ? "2" : "1");
        }
    }

    public synchronized void delete(Object[] ids) {
        for (Object id : ids) {
            table().remove(Long.valueOf(id.toString()));
        }
    }

    public synchronized void deleteByFilter(QFilter[] filters) {
        table().values().removeIf(row -> Arrays.stream(filters).allMatch(f -> f.test(row)));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entityNumber) {
        return new DynamicObject(entityNumber);
    }
}
