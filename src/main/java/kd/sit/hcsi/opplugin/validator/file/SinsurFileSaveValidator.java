/*
 * Checks social insurance files before they are saved, running four independent checks over the
 * same batch of entities. The checks cover the theoretical versus actual insured unit, file
 * numbers already held by other stored files, and employees who already have an enabled file with
 * the same insured unit. The last check compares each file's management organization and region
 * with the actual unit's organization and country. Every failure adds a fatal error to the entity
 * rather than stopping the run, so one file can collect several messages. The stored-data checks
 * each issue one batch query and build an in-memory map to compare against.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 社保档案保存时校验器
 */
public class SinsurFileSaveValidator extends AbstractValidator implements SinsurFileConstants {

    /**
     * Returns false only when the operation variable "isimport" equals "1"; any other value, or an
     * unset one (defaulting to the empty string), gives true. validateEmployeeAndWelfarepayer
     * reads the same flag.
     */
    public boolean isAddBillNoForContent() {
        String isimport = getOption().getVariableValue("isimport", "");
        return !SITStringUtils.equals(isimport, "1");
    }

    @Override
    public void validate() {
        // The four checks below run in sequence with no early exit between them, so a file failing
        // the unit rule is still checked for number and employee conflicts.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 添加参保单位的校验
        validateWelfarepayer(dataEntities);

        // 档案编号重复校验
        validateFileNumber(dataEntities);

        //不允许重复保存同一个参保单位下同一个员工同一未终止的档案
        validateEmployeeAndWelfarepayer(dataEntities);

        // 档案的社保公积金管理组织与实际参保单位的社保公积金管理组织是否一致
        validateWelfarePayerOrgAndCountry(dataEntities);
    }

    /**
     * 档案的社保公积金管理组织与实际参保单位的社保公积金管理组织是否一致；管辖国家/地区与实际参保单位的国家/地区是否一致；如不一致，提示阻断。
     * 提示语：“档案的社保公积金管理组织与实际参保单位的社保公积金管理组织不一致，请调整。”;“档案的社保管理属地与实际参保单位的国家/地区不一致，请调整。”
     */
    private void validateWelfarePayerOrgAndCountry(ExtendedDataEntity[] dataEntities) {
        // Distinct actual insured unit ids from the batch, so the units are read in one query
        // instead of once per file.
        Set<Long> welfarepayerIds = Arrays.stream(dataEntities).
                map(o -> o.getDataEntity().getLong("welfarepayer.id")).collect(Collectors.toSet());
        // 查询参保单位
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObjectCollection welfarepayers = helper.queryOriginalCollection("id,org.id,country.id",
                new QFilter("id", "in", welfarepayerIds).toArray());
        // If the query returned the same id twice, the merge function keeps the first row.
        Map<Long, DynamicObject> welfarepayerIdMap = welfarepayers.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (x, y) -> x));
        // Each file is compared field by field with its own unit, and both mismatches can be
        // reported for the same file.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long welfarepayerId = dataEntity.getDataEntity().getLong("welfarepayer.id");
            DynamicObject welfarepayer = welfarepayerIdMap.get(welfarepayerId);
            long welOrgId = welfarepayer.getLong("org.id");
            long welCountryID = welfarepayer.getLong("country.id");
            long orgId = dataEntity.getDataEntity().getLong("org.id");
            long manageregionId = dataEntity.getDataEntity().getLong("manageregion.id");
            // For example, a file whose org.id is 100 saved against a unit whose org.id is 200
            // gets message _12, whatever the country result.
            if (orgId != welOrgId) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案的社保公积金管理组织与实际参保单位的社保公积金管理组织不一致，请调整。",
                        "SinsurFileSaveValidator_12", "sit-hcsi-opplugin"));
            }
            // The file's manageregion is compared with the unit's country id, so the file's region
            // and the unit's country must hold the same id.
            if (welCountryID != manageregionId) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("档案的社保管理属地与实际参保单位的国家/地区不一致，请调整。",
                        "SinsurFileSaveValidator_13", "sit-hcsi-opplugin"));
            }
        }
    }

    /**
     * Applies the escrow rule per file with no database access: escrow staff need a theoretical
     * unit that differs from the actual one, and other staff must have the two equal.
     */
    private void validateWelfarepayer(ExtendedDataEntity[] dataEntities) {
        String msg = ResManager.loadKDString("代管员工必须填写“理论参保单位”。",
                "SinsurFileSaveValidator_9", "sit-hcsi-opplugin");
        String msgNotEqual = ResManager.loadKDString("代管员工的理论参保单位不能等于实际参保单位。",
                "SinsurFileSaveValidator_10", "sit-hcsi-opplugin");
        String msgEqual = ResManager.loadKDString("非代管员工的理论参保单位应等于实际参保单位。",
                "SinsurFileSaveValidator_11", "sit-hcsi-opplugin");
        for (int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (dataEntity.getBoolean("isescrowstaff")) {
                // An id of 0 means the theoretical unit field is empty.
                Long welfarepayertheoryId = dataEntity.getLong("welfarepayertheory.id");
                if (welfarepayertheoryId == 0) {
                    addFatalErrorMessage(extendedDataEntity, msg);
                } else {
                    // The Long is unboxed here, so this is a numeric comparison. For example,
                    // escrow staff with theoretical 5 and actual 5 get msgNotEqual.
                    if (welfarepayertheoryId == dataEntity.getLong("welfarepayer.id")) {
                        addFatalErrorMessage(extendedDataEntity, msgNotEqual);
                    }
                }
            } else {
                // For example, a non-escrow file with theoretical unit 0 and actual unit 5 fails,
                // so the theoretical field must be filled with the actual unit.
                if (dataEntity.getLong("welfarepayertheory.id") != dataEntity.getLong("welfarepayer.id")) {
                    addFatalErrorMessage(extendedDataEntity, msgEqual);
                }
            }
        }
    }

    /**
     * Rejects a file whose number is already used by a different stored file, treating the number
     * as a unique key.
     */
    private void validateFileNumber(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        HRBaseServiceHelper sinsurFileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        List<String> fileNumbers = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            fileNumbers.add(dataEntity.getString("number"));
        }
        // 非失效档案
        QFilter fileNumberFilter = new QFilter("number", "in", fileNumbers);
        // Files with status "E" are left out of the lookup, so their numbers do not block new
        // files.
        QFilter statusFilter = new QFilter("status", "!=", "E");
        // The history helper extends the number filter in place before it is passed to the query.
        BaseDataHisHelper.addHisCurrFilter(fileNumberFilter);
        DynamicObject[] queryResult = sinsurFileHelper.query("boid,number", new QFilter[] { fileNumberFilter, statusFilter });
        if (queryResult == null || queryResult.length == 0) {
            return;
        }
        // If several stored rows share a number, the boid of the last row read is kept.
        Map<String, Long> existKeys = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; ++i) {
            DynamicObject dynamicObject = queryResult[i];
            existKeys.put(dynamicObject.getString("number"), dynamicObject.getLong("boid"));
        }

        for (int i = 0; i < dataEntities.length; ++i) {
            final ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 档案编号作为唯一键
            final String key = dataEntity.getString("number");
            // 当前保存的社保档案ID
            final Long fileBoId = dataEntity.getLong("boid");
            // 和查询出来的档案比较
            final Long dbFileBoId = existKeys.get(key);
            // A match with the same boid is the file being saved again and passes; a zero or
            // absent boid means no conflict. For example, saving number F001 with boid 10 while
            // the store holds F001 under boid 20 fails, and a new file with boid 0 also fails
            // against boid 20.
            if (dbFileBoId != null && dbFileBoId != 0 && dbFileBoId.compareTo(fileBoId) != 0) {
                addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("【{0}】已存在，不允许重复创建。",
                                "SinsurFileSaveValidator_1", "sit-hcsi-opplugin", key));
            }
        }
    }

    /**
     * 不允许重复保存同一个参保单位下同一个员工同一未终止的档案。
     */
    private void validateEmployeeAndWelfarepayer(ExtendedDataEntity[] dataEntities) {
        // 是否为模板引入的参数
        String isimport = getOption().getVariableValue("isimport", "");
        // 值为1时为模板引入，否则为手工添加
        boolean isImport = SITStringUtils.equals(isimport, "1");

        // The import flag is read before this guard, but the guard still ends the method for an
        // empty batch.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The employee and unit filters are applied separately, so rows may pair an employee with
        // another file's unit; the combined key below restores the exact pair.
        HRBaseServiceHelper sinsurFileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");

        List<Long> employeeIds = new ArrayList<>(dataEntities.length);
        List<Long> welfarepayerIds = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            employeeIds.add(dataEntity.getLong("employee.id"));
            welfarepayerIds.add(dataEntity.getLong("welfarepayer.id"));
        }
        // 员工内码过滤
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        // 参保单位ID过滤
        QFilter welfarepayerFilter = new QFilter("welfarepayer", "in", welfarepayerIds);
        // 非失效数据
        QFilter statusFilter = new QFilter("status", "!=", "E");
        // 启用状态
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 只查询有效数据
        BaseDataHisHelper.addHisCurrFilter(employeeFilter);

        // 查询
        DynamicObject[] queryResult =
                sinsurFileHelper.query("boid,employee,employee.person.name,welfarepayer,welfarepayer.name",
                        new QFilter[] { employeeFilter, welfarepayerFilter, enableFilter, statusFilter });
        if (queryResult == null || queryResult.length == 0) {
            return;
        }
        // Maps each stored employee-and-unit key to its file boid; a later row with the same key
        // replaces the earlier one.
        Map<String, Long> existKeys = new HashMap<>(queryResult.length);
        for (int i = 0; i < queryResult.length; ++i) {
            DynamicObject dynamicObject = queryResult[i];
            // 生成员工+参保单位的唯一键
            String key = dynamicObject.getString("employee.id") + dynamicObject.getString("welfarepayer.id");
            existKeys.put(key, dynamicObject.getLong("boid"));
        }
        for (int i = 0; i < dataEntities.length; ++i) {
            ExtendedDataEntity extendedDataEntity = dataEntities[i];
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 生成 员工ID+参保单位ID 作为唯一键
            String key = dataEntity.getString("employee.id") + dataEntity.getString("welfarepayer.id");
            // 当前保存的社保档案ID
            Long fileBoId = dataEntity.getLong("boid");
            // 和查询出来的档案比较
            Long dbFileBoId = existKeys.get(key);
            // Uses the same boid rule as the number check: only a stored file with a non-zero boid
            // different from the one being saved is a duplicate.
            if (dbFileBoId != null && dbFileBoId != 0 && dbFileBoId.compareTo(fileBoId) != 0) {
                // 模板引入
                if (isImport) {
                    // For imports, the message also tells the user to enter the file number in the
                    // template to update the existing file instead.
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("人员【{0}】在参保单位【{1}】已存在社保档案，不允许重复创建，若需要更新该档案，请在引入模板中填入档案编号。",
                                    "SinsurFileSaveValidator_2", "sit-hcsi-opplugin",
                                    dataEntity.getString("employee.empnumber"),
                                    dataEntity.getString("welfarepayer.name")));
                } else {
                    // 手工添加
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("人员【{0}】在参保单位【{1}】已存在社保档案，不允许重复创建。",
                                    "SinsurFileSaveValidator_14", "sit-hcsi-opplugin",
                                    dataEntity.getString("employee.empnumber"),
                                    dataEntity.getString("welfarepayer.name")));
                }
            }
        }
    }
}
