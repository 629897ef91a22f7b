/*
 * Save validation for social-insurance person records, running four batch checks, each with its
 * own queries. The checks compare the effective date with the employee start date, look for a
 * revoked onboarding or a missing major certificate number, check for an existing record for the
 * employee and place of welfare given as option variables, and find duplicated social security and
 * housing fund account numbers. Errors accumulate per entity, so one entity can collect messages
 * from several checks.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保人员信息保存校验
 */
public class SinsurFilePersonSaveValidator extends AbstractValidator {
	
	private static final Log LOGGER = LogFactory.getLog(SinsurFilePersonSaveValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[]dataEntities=this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// All checks always run in this order, accounts included. An error from one does not stop the next.
		validateBsed(dataEntities);
		validateAbandonOrCertificateNumber(dataEntities);
		validateEmployeeAndPlaceofwelfare(dataEntities);
		validateSinsuraccount(dataEntities, "sinsuraccount");
		validateSinsuraccount(dataEntities, "housingfundac");
	}

	/**
	 * Groups stored hcsi_sinsurperson rows (status other than E) by the given account field,
	 * mapping each account value to the set of employee ids holding it. Each entity's non-empty
	 * account is then tested against that map.
	 */
	private void validateSinsuraccount(ExtendedDataEntity[] dataEntities, String field) {
		HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
		List<String> accounts = new ArrayList<String>(dataEntities.length);
		for(int i = 0; i < dataEntities.length; ++i) {
			ExtendedDataEntity extendedDataEntity = dataEntities[i];
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String account = dataEntity.getString(field);
			if (SITStringUtils.isNotEmpty(account)) {
				accounts.add(account);
			}
		}
		
		QFilter accountFilter = new QFilter(field, "in", accounts);
		QFilter statusFilter = new QFilter("status", "!=", "E");
		DynamicObject[] queryResult = personHelper.query("id,employee.id," + field, new QFilter[]{accountFilter, statusFilter});
		if (queryResult != null && queryResult.length != 0) {
			// The stored rows can include the entity's own saved record, so an account is allowed
			// when its only holder is the entity's own employee.
			Map<String, Set<Long>> existKeys = new HashMap<>(queryResult.length);
			for (int i = 0; i < queryResult.length; ++i) {
				DynamicObject dynamicObject = queryResult[i];
				String key = dynamicObject.getString(field);
				Set<Long> ids = existKeys.get(key);
				if (ids == null) {
					ids = new HashSet<>(16);
					existKeys.put(key, ids);
				}
				ids.add(dynamicObject.getLong("employee.id"));
			}
			String msgPattern = ResManager.loadKDString("社保账号【{0}】已存在。", "SinsurFileSaveValidator_7", "sit-hcsi-opplugin");
			if ("housingfundac".equals(field)) {
				msgPattern = ResManager.loadKDString("住房公积金账号【{0}】已存在。", "SinsurFileSaveValidator_8", "sit-hcsi-opplugin");
			}
			

			for (int i = 0; i < dataEntities.length; ++i) {
				ExtendedDataEntity extendedDataEntity = dataEntities[i];
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				String key = dataEntity.getString(field);
				if (!StringUtils.isEmpty(key)) {
					Long employeeId = dataEntity.getLong("employee.id");
					Set<Long> dbIds = existKeys.get(key);
					// Worked cases for an entity of employee 7: holders {7} pass; holders {8} fail
					// through the size-1 branch; holders {7,8} fail through the
					// size-greater-than-1 branch. The two inner conditions exclude each other, so
					// at most one message is added per entity.
					if (!CollectionUtils.isEmpty(dbIds) && (dbIds.size() != 1 || !dbIds.contains(employeeId))) {
						if (dbIds.size() == 1 && !dbIds.contains(employeeId)) {
							this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(msgPattern, key));
						}
						
						if (dbIds.size() > 1) {
							this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(msgPattern, key));
						}
					}
				}
			}

		}
	}
	//社保人员信息保存
	private void validateAbandonOrCertificateNumber(ExtendedDataEntity[] dataEntities) {
		// Builds a map from person id to major certificate number from current hrpi_percre rows
		// fetched through the HRMP service. It also loads the persons with datastatus -1. A
		// revoked person gets a non-fatal error and skips the certificate test; any other person
		// without a major certificate gets a fatal error.
		String msg = ResManager.loadKDString("人员无证件号码。", "SinsurFileSaveValidator_6", "sit-hcsi-opplugin");

		List<Long> personIds = new ArrayList<Long>(dataEntities.length);
		for (int i = 0; i < dataEntities.length; i++) {
			personIds.add(dataEntities[i].getDataEntity().getLong("person.id"));
		}
		//证件数据
		String selectProps = "person.id,number,ismajor";
		QFilter qFilter = BaseDataHisHelper.getHisCurrFilter();
		String attachEntityName = "hrpi_percre";
		// The arguments are the person ids, the selected properties, the current-history filter
		// and the attachment entity name, and the result is cast to a list of property maps.
		List<Map<String, Object>> pmList = (List<Map<String, Object>>) SITMServiceUtils.invokeHRMPService("hrpi","IHRPIPersonService","listBatchPropPersonAttachs",new Object[]{personIds,selectProps,qFilter,attachEntityName});
		Map<Object,Object> pMap = null;
		if(!CollectionUtils.isEmpty(pmList)){
			// Every returned map must carry a non-null Boolean ismajor, because the cast unboxes
			// it. If one person has several major certificates, the last one wins, and pMap stays
			// null when the service returns nothing.
			pMap =
						pmList.stream().filter(map -> (Boolean) map.get("ismajor")).collect(
									Collectors.toMap(m -> m.get("person.id"),
												m -> m.get("number"), (k1, k2) -> k2));
		}

		//人员数据
		HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
		QFilter idFilter = new QFilter("id", "in", personIds);
		idFilter.and("datastatus", "=", "-1");

		DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,name,number",
					new QFilter[]{idFilter});

		Map<Long, DynamicObject> personMap =
					personObjs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (x, y) -> x));

		String abandMsg = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许{2}社保人员信息。",
					"SinsurFileAbandonValidator_1", "sit-hcsi-opplugin");

		String opName = getOperationName();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity extendedDataEntity = dataEntities[i];
			DynamicObject fileDy = extendedDataEntity.getDataEntity();
			Long personId = fileDy.getLong("person.id");
			//人员状态被撤销
			DynamicObject person = personMap.get(personId);
			if (person != null) {
				this.addErrorMessage(extendedDataEntity, MessageFormat.format(abandMsg,
							person.getString("name"), person.getString("number"), opName));
				// The continue gives a revoked person only the revocation message, without also
				// adding the missing-certificate error.
				continue;
			}
			// The map keys are whatever the service put under person.id, so this lookup matches
			// only when those keys equal the Long person id.
			if (null == pMap || !pMap.containsKey(personId)){
				this.addFatalErrorMessage(extendedDataEntity, msg);
			}

		}
	}
	
	/**
	 * Runs only when both the employeeId and placeofwelfare option variables are present; each is
	 * parsed with Long.parseLong, so a non-numeric value throws NumberFormatException. Any
	 * enabled, current row for that pair with status other than E produces one fatal error.
	 */
	private void validateEmployeeAndPlaceofwelfare(ExtendedDataEntity[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}else{
			String employeeId = this.getOption().getVariableValue("employeeId", null);
			String placeofwelfareId = this.getOption().getVariableValue("placeofwelfare", null);
			if(employeeId != null && placeofwelfareId != null){
				HRBaseServiceHelper sinsurPersonHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
				QFilter employeeFilter = new QFilter("employee", "=", Long.parseLong(employeeId));
				QFilter placeofwelfareFilter = new QFilter("placeofwelfare", "=", Long.parseLong(placeofwelfareId));
				QFilter statusFilter = new QFilter("status", "!=", "E");
				QFilter enableFilter = new QFilter("enable", "=", "1");
				BaseDataHisHelper.addHisCurrFilter(employeeFilter);//控制历史信息中当前的查询
				DynamicObject[] queryResult = sinsurPersonHelper
					.query("id,employee,employee.person.name,placeofwelfare,placeofwelfare.name", new QFilter[] { employeeFilter, placeofwelfareFilter,enableFilter,statusFilter });
				if(queryResult == null || queryResult.length == 0){
					return;
				}else{
					String msg = ResManager.loadKDString("社保人员信息已更新。", "SinsurFileSaveValidator_3", "sit-hcsi-opplugin");
					// The error goes only to the first entity, however many entities the batch
					// holds.
					this.addFatalErrorMessage(dataEntities[0], msg);
				}
			}else{
				return;
			}
		}
	}

	private void validateBsed(ExtendedDataEntity[] dataEntities) {

		String employeeId = getOption().getVariableValue("employeeId", null);

		Set<Long> employeeIds = Stream.of(dataEntities)
					.map(data -> data.getDataEntity().getLong("employee.id"))
					.collect(Collectors.toSet());
		if (employeeId != null) {
			// Adding the option id lets entities with employee.id 0 find a start date through the
			// fallback below.
			employeeIds.add(Long.parseLong(employeeId));
		}
		HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
		QFilter employeeFilter = new QFilter("id", "in", employeeIds);
		BaseDataHisHelper.addHisCurrFilter(employeeFilter);//控制历史信息中当前的查询
		DynamicObject[] queryResult = employeeHelper.query("id,startdate",
					new QFilter[]{employeeFilter});
		// With no employee rows there is nothing to compare, so no entity receives a date error.
		if (queryResult == null || queryResult.length == 0) {
			return;
		}

		// If the query returns the same id twice, the later row's start date overwrites the
		// earlier one.
		Map<Long, Date> startdateMap = new HashMap<>(16);
		for (int i = 0; i < queryResult.length; i++) {
			startdateMap.put(queryResult[i].getLong("id"), queryResult[i].getDate("startdate"));
		}

		for (int i = 0; i < dataEntities.length; ++i) {
			ExtendedDataEntity extendedDataEntity = dataEntities[i];
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			Date bsed = dataEntity.getDate("bsed");
			if (bsed == null) {
				continue;
			}
			Long employeeIdTemp = dataEntity.getLong("employee.id");
			// An employee.id of 0 falls back to the employeeId option. If that option is absent,
			// no start date is found and the entity is not checked.
			if (employeeIdTemp == 0L && employeeId != null) {
				employeeIdTemp = Long.parseLong(employeeId);
			}
			Date startdate = startdateMap.get(employeeIdTemp);
			if (startdate == null) {
				continue;
			}
			// For example, a bsed one day before the start date adds a fatal error showing the
			// start date as yyyy-MM-dd, while a bsed on the start date passes.
			if (SITDateTimeUtils.dayBefore(bsed, startdate)) {
				this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("社保人员信息的生效日期不能早于用工开始日期：{0}。", "SinsurPersonSaveValidator_0", "sit-hcsi-opplugin", SITDateTimeUtils.format(startdate, "yyyy-MM-dd")));
			}
		}

	}
}
