// Stand-in for the host platform: its run of one operation on the given rows.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationError;

public class OperationServiceHost {

    /**
     * Runs the validators set on the operation, then those the plug-in (which may be null) adds, on
     * the rows; then the plug-in's transaction with the rows that got no error. Returns the errors.
     */
    public static List<ValidationError> run(String entityKey, String operateKey, String operationName, OperateOption option,
                                            AbstractOperationServicePlugIn plugIn, List<AbstractValidator> validators,
                                            DynamicObject... rows) {
        List<AbstractValidator> allValidators = new ArrayList<>(validators);
        if (plugIn != null) {
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            plugIn.onAddValidators(args);
            allValidators.addAll(args.getValidators());
        }
        ExtendedDataEntity[] dataEntities = Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<ValidationError> errors = new ArrayList<>();
        for (AbstractValidator validator : allValidators) {
            validator.initialize(entityKey, operateKey, operationName, option, dataEntities, errors);
            validator.validate();
        }
        DynamicObject[] passed = Arrays.stream(dataEntities)
                .filter(dataEntity -> errors.stream().noneMatch(error -> error.row == dataEntity))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (plugIn != null && passed.length > 0) {
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, passed));
        }
        return errors;
    }
}
