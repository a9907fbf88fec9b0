/*
 * Stand-in for the host platform's validator base: the rows, option and operation key it is run
 * with, and its error messages, kept per row index in the shared validation results.
 */
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private final Map<String, Object> validation = new HashMap<>();

    private ExtendedDataEntity[] dataEntities;

    private OperateOption option;

    private String operateKey;

    private ValidateContext validateContext;

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
                           ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.validateContext = validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        validateContext.getValidateResults().addMessage(dataEntity.getDataEntityIndex(), message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }

    /**
     * This stub records a fatal error the same way as any other message and keeps no error level,
     * unlike the platform, which marks the message as fatal.
     */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }
}
