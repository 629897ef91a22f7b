/*
 * Removes calculation-person rows from an insurance task and then tidies up related data. It
 * lowers the task's personcount, deletes the rows, deletes adjustment data and adjustment records
 * for the affected files within the task, and finally has SocialInsuranceCalHelper refresh the
 * task's calculation status. The fields prepared in onPreparePropertys are the ones read during
 * the transaction.
 */
package kd.sit.hcsi.opplugin.web.cal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.opplugin.validator.cal.SocialInsuranceDeleteCalPersonValidator;

public class SocialInsuranceDeleteCalPersonOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        List<String> fieldKeys = args.getFieldKeys();

        fieldKeys.add("id");
        fieldKeys.add("calstatus");
        fieldKeys.add("sinsurfilev.number");
        fieldKeys.add("sinsurtask.id");
        fieldKeys.add("sinsurfilev.boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        args.addValidator(new SocialInsuranceDeleteCalPersonValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        // hcsi_sinsurtask 参保任务实体 id
        Long taskId = dataEntities[0].getLong("sinsurtask.id");

        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_calperson");
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");

        // Only the first entity's sinsurtask.id is read, so the count update and the adjustment
        // deletion apply to that one task for the whole batch.
        QFilter taskFilter = new QFilter("id", "=", taskId);

        DynamicObject taskDy = taskHelper.queryOne("id,personcount", taskFilter.toArray());
        // The count drops by the batch size; for example, personcount 10 with 3 selected rows is
        // saved as 7.
        taskDy.set("personcount", taskDy.getInt("personcount") - dataEntities.length);

        // 删除明细行
        Object[] pkIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getLong("id"))
                .toArray();
        // Rows are deleted by primary key, using the id values collected from the selected
        // entities.
        detailHelper.delete(pkIds);

        // 保存参保任务实体
        taskHelper.saveOne(taskDy);

        // 删除调整数据
        Set<Long> fileIdSet = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getLong("sinsurfilev.boid"))
                .collect(Collectors.toSet());
        // sinsurfilev.boid values are gathered into a set, so rows sharing one file produce a
        // single filter value; the filter matches those files within this task only.
        HRBaseServiceHelper adjDataHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurfile", "in", fileIdSet);
        filter.and(new QFilter("sinsurtask", "=", taskId));
        adjDataHelper.deleteByFilter(filter.toArray());

        // 删除调整记录数据
        adjDataHelper.setEntityName("hcsi_sinsuradjrec");
        // The same filter is reused after switching the helper's entity name, so hcsi_sinsuradjrec
        // is filtered on the same sinsurfile and sinsurtask fields.
        adjDataHelper.deleteByFilter(filter.toArray());

        // 更新参保任务数据
        Set<Long> taskIdSet = new HashSet<>(1);
        taskIdSet.add(taskId);
        // The status refresh runs last, after the rows and adjustment data are gone.
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIdSet);
    }
}
