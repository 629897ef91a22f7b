/*
 * Runs real-name certification for every file in the operation. All data entities go to
 * SinSurPersonCertCommonHelper.verifyCert, and files whose person index id appears in the returned
 * failList get a fatal error carrying the shared result message. An optional warning tip from the
 * result is then stored in the operation variable "showWarningTip".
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
 *  抽取档案数据实名认证校验
 */
public class SinsurPersonCertValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SinsurPersonCertValidator.class);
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
     * 对档案人员进行实名认证，未通过的档案添加错误信息
     */
    private void validateSinSurSalaryFileImportCert(ExtendedDataEntity[] dataEntities) {
        List<DynamicObject> files = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            files.add(data);
        }
        // 进行实名认证
        Map<String, Object> verifyResult = SinSurPersonCertCommonHelper.verifyCert(files);
        // The result map is read under three keys: "failList" holds person index ids, "message"
        // holds the single text used for every failure, and "msg" holds counts and the warning
        // tip.
        Set<Long> failList = (Set<Long>) verifyResult.get("failList");
        String message = (String) verifyResult.get("message");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Matching is by person index id, so every file in the batch for a failed person is
            // flagged.
            Long pid = dataEntity.getDataEntity().getLong("person.personindexid");
            if(failList.contains(pid)){
                LOGGER.info("[cert]:validateSinSurSalaryFileImportCert cert fail,pid={}",pid);
                addFatalErrorMessage(dataEntity, message);
            }
        }
        Map<String, String> checkCountMap = (Map<String, String>) verifyResult.get("msg");
        LOGGER.info("SinsurPersonCertValidator sinSurVerifyCertForApply: " + JSON.toJSONString(checkCountMap));
        // The tip is copied only when "showMessage" is the string "true".
        if ("true".equals(checkCountMap.get("showMessage"))) {
            getOption().setVariableValue("showWarningTip", checkCountMap.get("message"));
        }
    }
}
