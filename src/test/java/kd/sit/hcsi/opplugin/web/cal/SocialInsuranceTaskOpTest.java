/*
 * Exercises the social insurance task operation plug-ins (close and reopen, task delete,
 * calculated-person delete) against rows saved through the Rows helper. Each test seeds rows, runs
 * one operation over some of them and then checks two things: the error texts returned and the
 * stored rows read back afterwards. Task status "1" means closed and "2" means open. A refusal
 * comes back as "FATAL <row id>: <message>" and leaves that row untouched.
 */
package kd.sit.hcsi.opplugin.web.cal;

import static kd.sit.hcsi.Rows.count;
import static kd.sit.hcsi.Rows.find;
import static kd.sit.hcsi.Rows.option;
import static kd.sit.hcsi.Rows.run;
import static kd.sit.hcsi.Rows.save;
import static kd.sit.hcsi.Rows.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.sit.hcsi.Rows;

class SocialInsuranceTaskOpTest {

    /**
     * Runs before every test so rows saved by an earlier test do not change the counts or ids
     * checked here.
     */
    @BeforeEach
    void clear() {
        Rows.clear();
    }

    /**
     * Runs the operation on the task entity with a fresh option and an empty list of preset
     * validators, so only the validators the plug-in adds apply, and returns the errors as text.
     */
    private static List<String> runOp(String operateKey, AbstractOperationServicePlugIn plugIn, DynamicObject... rows) {
        return texts(run("hcsi_sinsurtask", operateKey, option(), plugIn,
                Collections.emptyList(), rows));
    }

    @Test
    void closeThenReopen() {
        // An open task (status "2") closes without error, and its stored status becomes "1".
        DynamicObject task = save("hcsi_sinsurtask", 1L, "number", "T1", "taskstatus", "2");

        assertEquals(Collections.emptyList(), runOp("donothing_close", new SocialInsuranceCloseOp(), task));
        assertEquals("1", find("hcsi_sinsurtask", 1L).getString("taskstatus"));

        // The row is read back from the store, so reopening sees the closed status "1" and sets it
        // back to "2".
        assertEquals(Collections.emptyList(), runOp("donothing_unclose", new SocialInsuranceCloseOp(), find("hcsi_sinsurtask", 1L)));
        assertEquals("2", find("hcsi_sinsurtask", 1L).getString("taskstatus"));
    }

    @Test
    void closeRefusesClosedTaskAndReopenRefusesOpenTask() {
        DynamicObject closed = save("hcsi_sinsurtask", 1L, "number", "T1", "taskstatus", "1");
        DynamicObject open = save("hcsi_sinsurtask", 2L, "number", "T2", "taskstatus", "2");

        // Closing a closed task and reopening an open one are both refused, and the stored
        // statuses stay as seeded.
        assertEquals(Collections.singletonList("FATAL 1: 参保任务【T1】已关闭，不允许重复关闭。"),
                runOp("donothing_close", new SocialInsuranceCloseOp(), closed));
        assertEquals(Collections.singletonList("FATAL 2: 参保任务【T2】未关闭，不允许反关闭。"),
                runOp("donothing_unclose", new SocialInsuranceCloseOp(), open));
        assertEquals("1", find("hcsi_sinsurtask", 1L).getString("taskstatus"));
        assertEquals("2", find("hcsi_sinsurtask", 2L).getString("taskstatus"));
    }

    @Test
    void deleteTaskRemovesItsAdjustmentDataAndGenerationRecords() {
        // A task with personcount 0 may be deleted.
        DynamicObject task = save("hcsi_sinsurtask", 1L, "number", "T1", "personcount", 0);
        DynamicObject other = save("hcsi_sinsurtask", 2L, "number", "T2", "personcount", 0);
        // Each task gets one adjustment data row and one generation record with a detail under it,
        // so deleting T1 must drop each count from 2 to 1 and leave T2's rows.
        for (DynamicObject t : Arrays.asList(task, other)) {
            save("hcsi_sinsuradjdata", 0L, "sinsurtask", t);
            DynamicObject record = save("hcsi_sinsurgenrecord", 0L, "sinsurtask", t);
            save("hcsi_sinsurgendetail", 0L, "sinsurgenrecord", record);
        }

        assertEquals(Collections.emptyList(), runOp("delete", new SocialInsuranceDeleteOp(), task));

        assertNull(find("hcsi_sinsurtask", 1L));
        assertNotNull(find("hcsi_sinsurtask", 2L));
        assertEquals(1, count("hcsi_sinsuradjdata"));
        assertEquals(1, count("hcsi_sinsurgenrecord"));
        assertEquals(1, count("hcsi_sinsurgendetail"));
    }

    @Test
    void deleteRefusesTaskWithPersons() {
        // A task that still has persons (personcount 2) is refused and kept.
        DynamicObject task = save("hcsi_sinsurtask", 1L, "number", "T1", "personcount", 2);

        assertEquals(Collections.singletonList("FATAL 1: 参保任务【T1】存在核算人员，请先删除核算人员。"),
                runOp("delete", new SocialInsuranceDeleteOp(), task));
        assertNotNull(find("hcsi_sinsurtask", 1L));
    }

    /** Three persons of a task, the third calculated when thirdCalStatus is "1". */
    private static DynamicObject[] seedCalPersons(String thirdCalStatus) {
        // Files get ids 11 to 13 and numbers F0 to F2, and persons get ids 21 to 23. Only the
        // third person (id 23, file F2) takes thirdCalStatus.
        DynamicObject task = save("hcsi_sinsurtask", 1L, "number", "T1", "personcount", 3, "calstatus", "0");
        DynamicObject[] calPersons = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject file = save("hcsi_sinsurfile", 11L + i, "boid", 11L + i, "number", "F" + i);
            save("hcsi_sinsuradjdata", 0L, "sinsurfile", file, "sinsurtask", task);
            save("hcsi_sinsuradjrec", 0L, "sinsurfile", file, "sinsurtask", task);
            calPersons[i] = save("hcsi_calperson", 21L + i, "sinsurtask", task, "sinsurfilev", file,
                    "calstatus", i == 2 ? thirdCalStatus : "0");
        }
        return calPersons;
    }

    @Test
    void deleteCalPersonsUpdatesTheirTask() {
        DynamicObject[] calPersons = seedCalPersons("1");

        // Deleting persons 21 and 22 lowers the task's personcount from 3 to 1, and their
        // adjustment data and records go with them.
        assertEquals(Collections.emptyList(), runOp("delete", new SocialInsuranceDeleteCalPersonOp(), calPersons[0], calPersons[1]));

        DynamicObject task = find("hcsi_sinsurtask", 1L);
        assertEquals(1, task.getInt("personcount"));
        // the one left is calculated
        assertEquals("1", task.getString("calstatus"));
        assertEquals(1, count("hcsi_calperson"));
        assertEquals(1, count("hcsi_sinsuradjdata"));
        assertEquals(1, count("hcsi_sinsuradjrec"));
    }

    @Test
    void deleteCalPersonsRefusesCalculatedAndTaskWithNoneLeftIsNotCalculated() {
        DynamicObject[] calPersons = seedCalPersons("1");

        // Only the calculated person 23 is refused. The other two pass validation.
        List<String> errors = runOp("delete", new SocialInsuranceDeleteCalPersonOp(), calPersons);
        assertEquals(Collections.singletonList("FATAL 23: 档案【F2】已核算，不允许删除。"), errors);
        assertNotNull(find("hcsi_calperson", 23L));

        // Clearing and reseeding gives the same ids, now with no person calculated.
        Rows.clear();
        calPersons = seedCalPersons("0");
        // With all three deleted, personcount drops to 0 and the task's calstatus stays "0".
        assertTrue(runOp("delete", new SocialInsuranceDeleteCalPersonOp(), calPersons).isEmpty());
        assertEquals(0, find("hcsi_sinsurtask", 1L).getInt("personcount"));
        assertEquals("0", find("hcsi_sinsurtask", 1L).getString("calstatus"));
    }
}
