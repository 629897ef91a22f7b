/*
 * Flags each entity in the batch whose person has a matching hrpi_person row with datastatus -1,
 * which the message reports as a revoked onboarding. It first collects every entity's person id
 * and runs one batched query for the revoked persons. It then chooses the message wording by
 * entity key and adds a non-fatal error naming the person, their number and the current operation.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 校验人员的入职是否已被撤销
 */
public class SinsurFileAbandonValidator extends AbstractValidator {

	private static final Log LOGGER = LogFactory.getLog(SinsurFileAbandonValidator.class);


	@Override
	public void validate() {
		ExtendedDataEntity[]dataEntities=this.getDataEntities();

		ArrayList<Long> personIdList = new ArrayList<>();
		for(ExtendedDataEntity dataEntity:dataEntities){
			personIdList.add(dataEntity.getDataEntity().getLong("person.id"));
		}
		HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
		QFilter idFilter = new QFilter("id", "in", personIdList);
		idFilter.and("datastatus", "=", "-1");
		DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,name,number", new QFilter[]{idFilter});
		// The merge function keeps the first row if the query returns the same id twice; without
		// it, Collectors.toMap would throw IllegalStateException on the duplicate key.
		Map<Long, DynamicObject> personMap =
					personObjs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (x, y) -> x));

		String msg = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许{2}档案。",
					"SinsurFileAbandonValidator_0", "sit-hcsi-opplugin");
		// Only the entity key hcsi_sinsurperson gets the social-insurance-person wording; every
		// other entity keeps the file wording, and {2} is filled with the operation name below.
		if (SITStringUtils.equals(this.getEntityKey(), "hcsi_sinsurperson")) {
			msg = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许{2}社保人员信息。",
						"SinsurFileAbandonValidator_1", "sit-hcsi-opplugin");
		}

		String opName = getOperationName();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject fileDy = dataEntity.getDataEntity();
			Long personId = fileDy.getLong("person.id");
			DynamicObject person = personMap.get(personId);
			if (person != null) {
				addErrorMessage(dataEntity, MessageFormat.format(msg, person.getString("name"), person.getString("number"), opName));
			}
		}
	}
}
