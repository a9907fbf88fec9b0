/*
 * Stand-in for the host platform's operation pipeline. It reads operations.properties
 * ("entity.operation = type, plug-in class, ..." and "entity.operation.condition = ..."), makes
 * fresh plug-ins and runs: onPreparePropertys, onAddValidators (a condition first), every
 * validator over all rows, then with the rows that passed: beforeExecuteOperationTransaction
 * (cancel stops), beginOperationTransaction, the operation type's own step, and
 * endOperationTransaction. A plug-in's KDBizException fails the result with its message.
 */
package kd.bos.service.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceImpl {

    private static final Properties REGISTRATION = new Properties();

    static {
        try (InputStream in = OperationServiceImpl.class.getResourceAsStream("/operations.properties")) {
            REGISTRATION.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("operations.properties cannot be read", e);
        }
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities == null || dataEntities.length == 0) {
            return result;
        }
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        DynamicObjectType entityType = dataEntities[0].getDataEntityType();
        String registered = REGISTRATION.getProperty(entityType.getName() + "." + operationKey);
        if (registered == null) {
            throw new IllegalArgumentException("operation " + operationKey + " is not registered on " + entityType.getName());
        }
        String[] parts = registered.split(",");
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            plugIns.add(newPlugIn(parts[i].trim(), entityType, operateOption));
        }
        try {
            DynamicObject[] rows = validate(operationKey, dataEntities, operateOption, plugIns, result);
            if (rows.length == 0) {
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(rows);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
            if (beforeArgs.isCancel()) {
                result.cancel();
                return result;
            }
            // This stub opens no database transaction around these events and the save. The
            // platform runs beginOperationTransaction through endOperationTransaction inside one
            // transaction and rolls it back when something fails. Here, rows already saved stay
            // saved when a later plug-in throws.
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(rows);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            execute(parts[0].trim(), entityType.getName(), rows);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, rows);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
        } catch (KDBizException e) {
            result.fail(e.getMessage());
        }
        return result;
    }

    private static AbstractOperationServicePlugIn newPlugIn(String className, DynamicObjectType entityType,
                                                            OperateOption option) {
        try {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            plugIn.initialize(entityType, option);
            return plugIn;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className + " cannot be made", e);
        }
    }

    /**
     * Runs every validator over all rows and gives back the rows without errors.
     */
    private static DynamicObject[] validate(String operationKey, DynamicObject[] dataEntities, OperateOption option,
                                            List<AbstractOperationServicePlugIn> plugIns, OperationResult result) {
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        List<AbstractValidator> validators = new ArrayList<>();
        String condition = REGISTRATION.getProperty(dataEntities[0].getDataEntityType().getName() + "." + operationKey + ".condition");
        if (condition != null) {
            validators.add(new ConditionValidator(condition.trim()));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators);
        plugIns.forEach(plugIn -> plugIn.onAddValidators(addArgs));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, option, operationKey, context);
            validator.validate();
        }
        Map<Integer, List<String>> messages = context.getValidateResults().getMessages();
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (messages.containsKey(i)) {
                result.addRowMessages(dataEntities[i].getLong("id"), messages.get(i));
            } else {
                passed.add(dataEntities[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /**
     * The operation type's own step.
     */
    private static void execute(String type, String entityNumber, DynamicObject[] rows) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        switch (type) {
            case "save":
                helper.save(rows);
                break;
            case "submit":
                setAndSave(helper, rows, "status", "B");
                break;
            case "audit":
                setAndSave(helper, rows, "status", "C");
                break;
            case "enable":
                setAndSave(helper, rows, "enable", "1");
                break;
            case "delete":
                helper.delete(Arrays.stream(rows).map(row -> row.get("id")).toArray());
                break;
            case "donothing":
                break;
            default:
                throw new IllegalArgumentException("unknown operation type " + type);
        }
    }

    private static void setAndSave(HRBaseServiceHelper helper, DynamicObject[] rows, String field, String value) {
        for (DynamicObject row : rows) {
            row.set(field, value);
        }
        helper.save(rows);
    }
}
