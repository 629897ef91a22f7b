/*
 * Stops submission of social insurance files that have no base setting. It collects the primary
 * keys of all files, fetches their base records in one call to
 * SinSurFileStdServiceHelper.queryFileStd, and adds an error to each file whose key is missing
 * from the returned map.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;

/**
 * <p>
 * 社保档案提交的校验
 */
public class SinsurFileSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        validateSinsurStd();
    }

    /**
     * <h1>校验社保档案提交时是否已设置社保基数</h1>
     */
    private void validateSinsurStd() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        String errorMsg = ResManager.loadKDString("档案未进行社保基数设置，不允许提交。",
                "SinsurFileSubmitValidator_1", "sit-hcsi-opplugin");

        // The cast assumes each bill primary key is a Long.
        List<Long> fileIds = Arrays.stream(dataEntities).map(r -> (Long)r.getBillPkId()).collect(Collectors.toList());
        Map<Long, DynamicObject> sinsurFileStdMap = SinSurFileStdServiceHelper.queryFileStd(fileIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null map counts as no settings found, so every file in the batch gets the error.
            if (null == sinsurFileStdMap || !sinsurFileStdMap.containsKey(dataEntity.getBillPkId())) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
