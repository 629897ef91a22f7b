/*
 * Rejects closing a task whose taskstatus is "1" and reopening one whose taskstatus is anything
 * else, with a fatal error naming the task number.
 */
package kd.sit.hcsi.opplugin.validator.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 参保任务关闭/反关闭校验：已关闭的任务不能再关闭，未关闭的任务不能反关闭
 */
public class SocialInsuranceCloseValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Same rule as SocialInsuranceCloseOp: donothing_close closes, any other key reopens.
        boolean close = "donothing_close".equals(getOperateKey());

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject task = dataEntity.getDataEntity();
            boolean closed = "1".equals(task.getString("taskstatus"));
            // Only the mismatched pairs add an error: closing a task with status "0", or reopening
            // one with status "1", passes, and a null status counts as not closed.
            if (close && closed) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("参保任务【{0}】已关闭，不允许重复关闭。",
                        "SocialInsuranceCloseValidator_0", "sit-hcsi-opplugin", task.getString("number")));
            } else if (!close && !closed) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("参保任务【{0}】未关闭，不允许反关闭。",
                        "SocialInsuranceCloseValidator_1", "sit-hcsi-opplugin", task.getString("number")));
            }
        }
    }
}
