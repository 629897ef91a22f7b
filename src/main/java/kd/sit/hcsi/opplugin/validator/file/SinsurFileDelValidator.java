/*
 * Blocks deleting files that already have social-insurance detail data. It gathers every file id
 * in the batch and makes one call to SinsurFileServiceHelper.getAlreadyCalFileIds. It then adds a
 * fatal error, naming the file number, to each entity whose id is in the returned set.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 删除校验：存在社保明细数据的档案不允许删除
 */
public class SinsurFileDelValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<Long> idList = new ArrayList<>(dataEntities.length);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			idList.add(dataEntity.getDataEntity().getLong("id"));
		}
		// One batched lookup for all ids; the per-entity loop below only tests membership in the
		// returned set.
		Set<Long> alreadyCalFileIds = SinsurFileServiceHelper.getAlreadyCalFileIds(idList);
		String msg = ResManager.loadKDString("{0}存在社保明细数据，删除失败。", "SinsurFileDelValidator_0",
					"sit-hcsi-opplugin");

		for (ExtendedDataEntity dataEntity : dataEntities) {
			long id = dataEntity.getDataEntity().getLong("id");
			if (alreadyCalFileIds.contains(id)) {
				addFatalErrorMessage(dataEntity, MessageFormat.format(msg, dataEntity.getDataEntity().getString("number")));
			}
		}
	}
}
