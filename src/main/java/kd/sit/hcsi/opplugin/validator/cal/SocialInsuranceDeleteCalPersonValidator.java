/*
 * Adds a fatal error for every calculation person whose calstatus is "1", naming the number of the
 * file version it points to; any other status, including none, lets the row through.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 核算人员删除校验：已核算的人员不允许删除
 */
public class SocialInsuranceDeleteCalPersonValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject calPerson = dataEntity.getDataEntity();
            // calstatus "1" 已核算
            if ("1".equals(calPerson.getString("calstatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案【{0}】已核算，不允许删除。",
                        "SocialInsuranceDeleteCalPersonValidator_0", "sit-hcsi-opplugin",
                        calPerson.getString("sinsurfilev.number")));
            }
        }
    }
}
