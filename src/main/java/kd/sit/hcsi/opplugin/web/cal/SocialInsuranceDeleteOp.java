/*
 * Deletes insurance tasks together with their dependent data inside the operation transaction.
 * Dependents go first: adjustment data by task, generation details by generation record, the
 * generation records themselves, and finally the tasks. One HRBaseServiceHelper is reused, with
 * setEntityName switched before each step.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceDeleteValidator;

public class SocialInsuranceDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        List<String> fieldKeys = args.getFieldKeys();

        fieldKeys.add("id");
        fieldKeys.add("personcount");
        fieldKeys.add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        args.addValidator(new SocialInsuranceDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        List<Long> sinsurTaskIdList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        // Adjustment data is matched on the sinsurtask field against every selected task id.
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurtask", "in", sinsurTaskIdList)});

        helper.setEntityName("hcsi_sinsurgenrecord");
        // Record ids are read before any record is deleted, because the details below are filtered
        // by record id.
        DynamicObjectCollection sinsurGenRecords = helper.queryOriginalCollection("id",
                new QFilter[]{new QFilter("sinsurtask", "in", sinsurTaskIdList)});

        List<Long> recordIdList = sinsurGenRecords.stream()
                .map(sinsurGenRecord -> sinsurGenRecord.getLong("id"))
                .collect(Collectors.toList());

        helper.setEntityName("hcsi_sinsurgendetail");
        // Details are removed before their parent records.
        helper.deleteByFilter(new QFilter[]{new QFilter("sinsurgenrecord", "in", recordIdList)});

        helper.setEntityName("hcsi_sinsurgenrecord");
        // The helper is pointed back at generation records so they can be deleted by primary key
        // using the ids queried above.
        helper.delete(recordIdList.toArray());

        helper.setEntityName("hcsi_sinsurtask");
        // Tasks are deleted last, once the adjustment data, details and records that reference
        // them are gone.
        helper.delete(sinsurTaskIdList.toArray());
    }
}
