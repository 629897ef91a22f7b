// Stand-in for the host platform, written from its callers: the base of a validator that the host
// runs on the rows of an operation.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String entityKey;

    private String operateKey;

    private String operationName;

    private OperateOption option;

    private ExtendedDataEntity[] dataEntities;

    private List<ValidationError> errors;

    /** The host sets what one run sees and where its errors go. */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
                           ExtendedDataEntity[] dataEntities, List<ValidationError> errors) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
        this.errors = errors;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationError(dataEntity, ValidationError.Level.ERROR, message));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationError(dataEntity, ValidationError.Level.FATAL, message));
    }
}
