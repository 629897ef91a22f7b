/*
 * Recomputes the calculation status of each given task from its calculation persons. One query
 * groups every person's calstatus by task id, a second loads the tasks, and all tasks are saved in
 * one call. A task becomes "1" only when it has persons and all of them are "1": ["1","1"] gives
 * "1", ["1","0"] gives "0", and a task with no persons gives "0".
 */
package kd.sit.hcsi.business.cal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保任务核算相关
 */
public class SocialInsuranceCalHelper {

    /**
     * 更新参保任务的核算状态：有核算人员且全部已核算为 "1"，否则为 "0"
     */
    public static void updateSinsurTaskCalStatus(Set<Long> taskIds) {

        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");

        DynamicObject[] calPersons = calPersonHelper.query("sinsurtask.id,calstatus",
                new QFilter("sinsurtask", "in", taskIds).toArray());
        Map<Long, List<String>> calStatusMap = Arrays.stream(calPersons)
                .collect(Collectors.groupingBy(calPerson -> calPerson.getLong("sinsurtask.id"),
                        Collectors.mapping(calPerson -> calPerson.getString("calstatus"), Collectors.toList())));

        DynamicObject[] tasks = taskHelper.query("id,calstatus", new QFilter("id", "in", taskIds).toArray());
        for (DynamicObject task : tasks) {
            List<String> calStatuses = calStatusMap.get(task.getLong("id"));
            boolean allCal = calStatuses != null && calStatuses.stream().allMatch("1"::equals);
            task.set("calstatus", allCal ? "1" : "0");
        }
        taskHelper.save(tasks);
    }
}
