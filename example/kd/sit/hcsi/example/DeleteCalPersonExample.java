/*
 * Seeds a task with person count 3, three files each tied to the task by an adjustment data row,
 * and calculation persons 21 to 23, of which only the third has calstatus "1". It then runs the
 * delete operation on all three with SocialInsuranceDeleteCalPersonOp, prints each returned error,
 * and reads the task back with fresh queries. Last it prints how many calculation persons and
 * adjustment data rows are left in the store.
 */
package kd.sit.hcsi.example;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationServiceHost;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.opplugin.web.cal.SocialInsuranceDeleteCalPersonOp;

/**
 * Plays the host: seeds a task with three calculation persons, one of them calculated, deletes all
 * three through the host's run of the delete operation, and prints the errors and the task after.
 */
public class DeleteCalPersonExample {

    public static void main(String[] args) {
        DynamicObject task = save("hcsi_sinsurtask", 1L, "number", "T-001", "personcount", 3, "calstatus", "0");
        DynamicObject[] calPersons = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject file = save("hcsi_sinsurfile", 11L + i, "boid", 11L + i, "number", "F-00" + (i + 1));
            save("hcsi_sinsuradjdata", 0L, "sinsurfile", file, "sinsurtask", task);
            calPersons[i] = save("hcsi_calperson", 21L + i, "sinsurtask", task, "sinsurfilev", file,
                    "calstatus", i == 2 ? "1" : "0");
        }

        // The validator list is empty, so SocialInsuranceDeleteCalPersonValidator is not among the
        // checks of this run; the plugin instance and the three rows are all it gets.
        OperationServiceHost.run("hcsi_calperson", "delete", "删除", new OperateOption(),
                new SocialInsuranceDeleteCalPersonOp(), Collections.emptyList(), calPersons)
                .forEach(error -> System.out.println("error: " + error.message));

        DynamicObject taskAfter = new HRBaseServiceHelper("hcsi_sinsurtask").queryOne("id,personcount,calstatus",
                new QFilter("id", "=", 1L).toArray());
        System.out.println("task " + taskAfter.getString("number") + ": personcount " + taskAfter.getInt("personcount")
                + ", calstatus " + taskAfter.getString("calstatus") + ", calculation persons left "
                + new HRBaseServiceHelper("hcsi_calperson").query("id", new QFilter[0]).length
                + ", adjustment data left " + new HRBaseServiceHelper("hcsi_sinsuradjdata").query("id", new QFilter[0]).length);
    }

    /**
     * Builds a row with the id, then applies the arguments as name/value pairs; an odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static DynamicObject save(String entityName, long id, Object... fieldValues) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        new HRBaseServiceHelper(entityName).saveOne(row);
        return row;
    }
}
