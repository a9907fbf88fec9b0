/*
 * Shared test support: an empty store and user 1 before each test, rows built from name/value
 * pairs, and operations run through the host's pipeline as the runner does.
 */
package kd.sit.itc.opplugin;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class OperationTestSupport {

    @BeforeEach
    void resetStore() {
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setCurrUserId(1L);
    }

    /** A row of the entity from name/value pairs; text of the form yyyy-MM-dd becomes a date. */
    protected static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            boolean isDate = value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}");
            row.set((String) pairs[i], isDate ? date((String) value) : value);
        }
        return row;
    }

    protected static Date date(String text) {
        return DateUtils.parseDate(text);
    }

    /** A reference to an object with the given id and further name/value pairs. */
    protected static DynamicObject ref(String entity, long id, Object... pairs) {
        DynamicObject ref = row(entity, pairs);
        ref.set("id", id);
        return ref;
    }

    protected static DynamicObject store(DynamicObject row) {
        new HRBaseServiceHelper(row.getDataEntityType().getName()).save(new DynamicObject[] {row});
        return row;
    }

    protected static DynamicObject[] stored(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }

    protected static DynamicObject load(String entity, long id) {
        DynamicObject[] rows = stored(entity, new QFilter("id", "=", id));
        return rows.length == 0 ? null : rows[0];
    }

    protected static OperateOption option(String... pairs) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < pairs.length; i += 2) {
            option.setVariableValue(pairs[i], pairs[i + 1]);
        }
        return option;
    }

    protected static OperationResult run(String operation, OperateOption option, DynamicObject... rows) {
        return new OperationServiceImpl().localInvokeOperation(operation, rows, option);
    }

    protected static OperationResult run(String operation, DynamicObject... rows) {
        return run(operation, OperateOption.create(), rows);
    }

    /** Every validation message of the result, in one list. */
    protected static List<String> messages(OperationResult result) {
        return result.getRowMessages().values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    protected static List<String> messagesOf(OperationResult result, long id) {
        return result.getRowMessages().getOrDefault(id, List.of());
    }
}
