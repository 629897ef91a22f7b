/*
 * Tests the two validators that refuse files whose person fails the real-name check run by
 * SinSurPersonCertCommonHelper. seed stores persons with person index 501 and 502, each with one
 * major certificate, and builds unsaved file rows 1 and 2 with status "C". FAILED is that helper's
 * failure message at fatal level on file 2.
 */
package kd.sit.hcsi.opplugin.validator.file;

import static kd.sit.hcsi.Rows.option;
import static kd.sit.hcsi.Rows.row;
import static kd.sit.hcsi.Rows.run;
import static kd.sit.hcsi.Rows.save;
import static kd.sit.hcsi.Rows.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.hcsi.Rows;

class SinsurPersonCertValidatorTest {

    private static final String FAILED = "FATAL 2: 人员实名认证未通过，请核对姓名与证件号码。";

    private DynamicObject passing;

    private DynamicObject failing;

    @BeforeEach
    void seed() {
        Rows.clear();
        passing = file(1L, "张三", "11010519491231002X", "C");
        // the check digit of this number is X
        failing = file(2L, "李四", "110105194912310021", "C");
    }

    private static DynamicObject file(long id, String name, String certNumber, String status) {
        DynamicObject person = save("hrpi_person", 50L + id, "name", name, "personindexid", 500L + id);
        save("hrpi_percre", 0L, "person", person, "number", certNumber, "ismajor", true, "iscurrentversion", true);
        return row("hcsi_sinsurfile", id, "person", person, "status", status);
    }

    @Test
    void extractionRefusesFailedPersonAndHandsOnSummary() {
        OperateOption option = option();

        assertEquals(Collections.singletonList(FAILED),
                texts(run("hcsi_sinsurfile", "extract", option, null, Collections.singletonList(new SinsurPersonCertValidator()),
                        passing, failing)));
        // The helper's summary reaches the caller through the option variable showWarningTip: two
        // persons checked, one failed.
        assertEquals("本次实名认证2人，未通过1人。", option.getVariableValue("showWarningTip", null));
    }

    @Test
    void importSaveChecksAuditedFilesOnly() {
        SinsurSalaryFileImportSaveValidator validator = new SinsurSalaryFileImportSaveValidator();

        assertEquals(Collections.singletonList(FAILED),
                texts(run("hcsi_sinsurfile", "save", option(), null, Collections.singletonList(validator), passing, failing)));
        // Once file 2 has status "A" the same run reports nothing; file 1 keeps "C" and passes the
        // check.
        failing.set("status", "A");
        assertEquals(Collections.emptyList(),
                texts(run("hcsi_sinsurfile", "save", option(), null, Collections.singletonList(validator), passing, failing)));
    }
}
