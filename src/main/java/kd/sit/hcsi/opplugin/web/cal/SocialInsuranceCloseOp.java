/*
 * Closes insurance tasks. It loads id, taskstatus and number, registers
 * SocialInsuranceCloseValidator, and inside the transaction sets one taskstatus value on every
 * entity, then saves them through an hcsi_sinsurtask helper.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceCloseValidator;

public class SocialInsuranceCloseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        List<String> fieldKeys = args.getFieldKeys();

        fieldKeys.add("id");
        fieldKeys.add("taskstatus");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        args.addValidator(new SocialInsuranceCloseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        // Operation key "donothing_close" gives status "1"; any other key that reaches this plugin
        // gives "2".
        String taskStatus = "donothing_close".equals(e.getOperationKey()) ?
                "1" : "2";

        for (DynamicObject dataEntity : dataEntities) {

            dataEntity.set("taskstatus", taskStatus);
        }

        // Statuses are all set before the single save call, so the batch is written in one call.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        helper.save(dataEntities);
    }
}
