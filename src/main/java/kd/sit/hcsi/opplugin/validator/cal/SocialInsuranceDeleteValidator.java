/*
 * Adds a fatal error, naming the task number, for each task whose personcount is above zero; a
 * count of 0 lets the delete go on.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 参保任务删除校验：存在核算人员的任务不允许删除
 */
public class SocialInsuranceDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject task = dataEntity.getDataEntity();
            // The delete operation does not remove hcsi_calperson rows, so they must go first.
            if (task.getInt("personcount") > 0) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("参保任务【{0}】存在核算人员，请先删除核算人员。",
                        "SocialInsuranceDeleteValidator_0", "sit-hcsi-opplugin", task.getString("number")));
            }
        }
    }
}
