/*
 * Checks a save of social-insurance file standards, one data entity at a time. The header is
 * checked first: the effective date must be present and not after the end date, and the chosen
 * insurance standard must be among those returned for that date and the file's welfare payer. Only
 * if the header passes are the insured entries checked. For each one, it looks for another file
 * where the same welfare type is already insured in the same period; if there is none, it checks
 * the entry's required fields. Required-field rules come from one batch query per entity. Every
 * failure is reported with addErrorMessage, and nothing here stops the loop.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

public class SinSurFileStdSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(SinSurFileStdSaveValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Header errors are already recorded, so entry checks are skipped rather than run
            // against an invalid header.
            if (!validate(dataEntity)) {
                continue;
            }

            DynamicObjectCollection sinSurFileStdEntries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");

            // Ids of every entry, insured or not, are collected so that a single query covers the
            // whole entry loop below.
            List<Long> welfareTypeIds = new ArrayList<>(sinSurFileStdEntries.size());
            for (DynamicObject sinSurFileStdEntry : sinSurFileStdEntries) {
                welfareTypeIds.add(sinSurFileStdEntry.getLong("welfaretypeid"));
            }

            // The result maps welfare type id to an inner map from attribute id to a required
            // flag; validateMustInput reads it with the values of FILED_INSURANCE_TYPE_ATTR_MAP.
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper
                    .queryInsuranceTypeAttrSetting(welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

            DynamicObject sinSurFile = dataEntity.getDataEntity().getDynamicObject("sinsurfile");

            for (DynamicObject sinSurFileStdEntry : sinSurFileStdEntries) {
                // Entries with the insured switch off get neither the overlap check nor the
                // required-field check.
                if (!sinSurFileStdEntry.getBoolean("insured")) {
                    continue;
                }

                long personIndexId = sinSurFile.getLong("personindexid");
                long sinSurFileId = sinSurFile.getLong("id");
                // Passes this file's id, the person index id and the entry's own entrybsed to
                // entrybsled range. A non-null result is reported as another file already insured
                // for this welfare type, and its number goes into the message.
                DynamicObject welfareTypeInsuredFile = SinSurFileStdServiceHelper
                        .welfareTypeInsuredFile(sinSurFileId, personIndexId, sinSurFileStdEntry.getLong("welfaretypeid"), sinSurFileStdEntry.getDate("entrybsed"), sinSurFileStdEntry.getDate("entrybsled"));

                if (welfareTypeInsuredFile != null) {
                    addErrorMessage(dataEntity, MessageFormat
                            .format(ResManager.loadKDString("同时间段内，{0}在人员社保档案：{1}中已参保，请将参保开关关闭。",
                                    "SinSurFileStdSaveValidator_0",
                                    "sit-hcsi-opplugin"),
                                    sinSurFileStdEntry.getString("welfaretype"),
                                    welfareTypeInsuredFile.getString("number")));
                } else {
                    // 校验必录项
                    validateMustInput(dataEntity, welfareTypeInsuranceTypeAttrMap, sinSurFileStdEntry);
                }
            }
        }
    }

    /**
     * Runs four checks in order and stops at the first failure, adding one message and returning
     * false: bsed is present; bsed is not after bsled, where a null bsled skips this check;
     * sinsurstd is present; sinsurstd's id is among the standards that querySinSurStd returns for
     * bsed and the file's welfare payer.
     */
    private boolean validate(ExtendedDataEntity extendedDataEntity) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        Date bsed = dataEntity.getDate("bsed");

        if (bsed == null) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“生效日期”。", "SinSurFileStdSaveValidator_2", "sit-hcsi-opplugin"));
            return false;
        }

        if (dataEntity.getDate("bsled") != null) {
            // after is strict, so a range whose start and end fall on the same day passes.
            if (dataEntity.getDate("bsed").after(dataEntity.getDate("bsled"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效时间不能大于失效时间。", "SinSurFileStdSaveValidator_5", "sit-hcsi-opplugin"));
                return false;
            }
        }

        DynamicObject sinSurStd = dataEntity.getDynamicObject("sinsurstd");
        if (sinSurStd == null) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“参保标准”。", "SinSurFileStdSaveValidator_3", "sit-hcsi-opplugin"));
            return false;
        }

        DynamicObject sinSurFile = dataEntity.getDynamicObject("sinsurfile");

        log.info(HRDateTimeUtils.format(bsed));
        log.info(sinSurFile.getString("welfarepayer.id"));

        List<DynamicObject> dbSinSurStds = SinSurFileStdServiceHelper.querySinSurStd(bsed, sinSurFile.getLong("welfarepayer.id"), null);

        // A null list gets the mismatch message; an empty list also fails, through the contains
        // check below.
        if (dbSinSurStds == null) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期与参保标准不匹配，请检查数据重新保存。", "SinSurFileStdSaveValidator_4", "sit-hcsi-opplugin"));
            return false;
        }

        List<Long> sinSurStdIds = new ArrayList<>(dbSinSurStds.size());
        for (DynamicObject dbSinSurStd : dbSinSurStds) {
            log.info(dbSinSurStd.getString("id"));
            sinSurStdIds.add(dbSinSurStd.getLong("id"));
        }

        if (!sinSurStdIds.contains(sinSurStd.getLong("id"))) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效日期与参保标准不匹配，请检查数据重新保存。", "SinSurFileStdSaveValidator_4", "sit-hcsi-opplugin"));
            return false;
        }

        return true;
    }

    /**
     * Loops over FILED_INSURANCE_TYPE_ATTR_MAP, whose keys are entry field names and whose values
     * are attribute ids. When this welfare type flags an attribute as required and the matching
     * entry field is null, it adds one error, so one entry can yield several messages.
     */
    private void validateMustInput(ExtendedDataEntity dataEntity,
                                   Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap,
                                   DynamicObject sinSurFileStdEntry) {

        long welfareTypeId = sinSurFileStdEntry.getLong("welfaretypeid");

        DataEntityPropertyCollection entityProperties = sinSurFileStdEntry.getDynamicObjectType().getProperties();

        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);

        for (Map.Entry<String, Long> mapEntry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            if (insuranceTypeAttrMap.get(mapEntry.getValue())) {
                if (sinSurFileStdEntry.get(mapEntry.getKey()) == null) {
                    // The field label comes from the entry type's property metadata through
                    // getLocaleValue, so the message shows the field's display name in the current
                    // locale.
                    addErrorMessage(dataEntity,
                                    MessageFormat.format(ResManager.loadKDString("{0}的{1}未填写。", "SinSurFileStdSaveValidator_1", "sit-hcsi-opplugin"),
                                            sinSurFileStdEntry.getString("welfaretype"),
                                            entityProperties.get(mapEntry.getKey()).getDisplayName().getLocaleValue()));
                }
            }
        }
    }
}
