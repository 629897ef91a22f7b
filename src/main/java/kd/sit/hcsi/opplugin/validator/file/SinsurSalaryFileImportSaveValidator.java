/*
 * Certifies people on imported files during save, but only for files with status "C"; if there are
 * none, no certification call is made. Failed person ids mark matching files with a fatal error.
 * Any exception during certification or result handling becomes a fatal error on every file in the
 * batch.
 */
package kd.sit.hcsi.opplugin.validator.file;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.file.SinSurPersonCertCommonHelper;

/**
 *   引入社保档案的保存校验器
 */
public class SinsurSalaryFileImportSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SinsurSalaryFileImportSaveValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 添加人员身份进行实名认证 & 获取认证结果
        validateSinSurSalaryFileImportCert(dataEntities);
    }

    /**
     * 对引入的已审核社保档案进行实名认证，未通过或认证异常时添加错误信息
     */
    private void validateSinSurSalaryFileImportCert(ExtendedDataEntity[] dataEntities) {
        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Only files with status "C" are sent to certification; others are skipped here.
            if ("C".equals(data.getString("status"))) {
                files.add(data);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        try {
            // 进行实名认证
            Map<String, Object> verifyResult = SinSurPersonCertCommonHelper.verifyCert(files);
            LOGGER.info("SinsurSalaryFileImportSaveValidator filesize: " + files.size());
            LOGGER.info("SinsurSalaryFileImportSaveValidator sinSurImportVerifyCertForApply: " + JSON.toJSONString(verifyResult));
            Set<Long> failList = (Set<Long>) verifyResult.get("failList");
            String message = (String) verifyResult.get("message");
            // All files are checked against failList, so a file with another status is also
            // flagged when its person id failed through a "C" file.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
                if (failList.contains(pid)) {
                    LOGGER.info("[cert]:validateSinSurSalaryfileImportCert cert fail,pid={}", pid);
                    addFatalErrorMessage(dataEntity, message);
                }
            }
        } catch (Exception e) {
            // The exception text becomes the error on every file, including ones that were never
            // sent to certification.
            String message = e.getMessage();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }
}
