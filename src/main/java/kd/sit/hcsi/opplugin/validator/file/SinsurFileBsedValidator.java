/*
 * Checks each entity's effective date bsed against the employee start date it reads through
 * employee.startdate, without any database query. A missing bsed and a bsed before the start date
 * are both fatal errors. The wording of the start-date error depends on whether the
 * changeSinsurStatus option variable is set.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 校验生效日期不为空且不早于用工开始日期
 */
public class SinsurFileBsedValidator extends AbstractValidator {
	
	private static final Log LOGGER = LogFactory.getLog(SinsurFileBsedValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[]dataEntities=this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		validateBsed(dataEntities);
	}

	private void validateBsed(ExtendedDataEntity[] dataEntities) {
		// Only whether changeSinsurStatus is null matters; any non-null value, even an empty one,
		// selects the shorter message.
		String changeSinsurStatus = this.getOption().getVariableValue("changeSinsurStatus", null);
		for(int i = 0; i < dataEntities.length; ++i) {
			ExtendedDataEntity extendedDataEntity = dataEntities[i];
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			Date bsed = dataEntity.getDate("bsed");
			Date startdate = dataEntity.getDate("employee.startdate");
			// A null bsed is reported and the start-date comparison is skipped for that entity, so
			// it gets exactly one of the two errors.
			if (bsed == null) {
				this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能为空。", "SinsurFileSaveValidator_4", "sit-hcsi-opplugin"));
			} else if (SITDateTimeUtils.dayBefore(bsed, startdate)) {
				if (changeSinsurStatus != null) {
					this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_5", "sit-hcsi-opplugin", SITDateTimeUtils.format(startdate, "yyyy-MM-dd")));
				} else {
					this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("档案基本信息的生效日期不能早于用工开始日期：{0}。", "SinsurFileSaveValidator_0", "sit-hcsi-opplugin", SITDateTimeUtils.format(startdate, "yyyy-MM-dd")));
				}
			}
		}
	}
}
