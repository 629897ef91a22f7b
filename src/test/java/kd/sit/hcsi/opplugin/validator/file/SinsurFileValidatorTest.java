/*
 * Tests the validators that guard saving social insurance files and person info, each run alone
 * through Rows.run with the save key. seed clears the store and stores two payers under one org
 * and country, a person with a major certificate, and an employee starting 2024-03-01. file and
 * personInfo build unsaved rows that pass every check, and each test overrides a field or stores a
 * clashing row to trigger one message. Expected errors are compared as text lists in the order the
 * run returns them.
 */
package kd.sit.hcsi.opplugin.validator.file;

import static kd.sit.hcsi.Rows.date;
import static kd.sit.hcsi.Rows.option;
import static kd.sit.hcsi.Rows.row;
import static kd.sit.hcsi.Rows.run;
import static kd.sit.hcsi.Rows.save;
import static kd.sit.hcsi.Rows.set;
import static kd.sit.hcsi.Rows.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.Rows;

class SinsurFileValidatorTest {

    private DynamicObject org;

    private DynamicObject country;

    private DynamicObject payer;

    private DynamicObject otherPayer;

    private DynamicObject employee;

    private DynamicObject person;

    @BeforeEach
    void seed() {
        Rows.clear();
        org = row("bos_org", 1L);
        country = row("bd_country", 86L);
        payer = save("sitbs_welfarepayer", 31L, "name", "P1", "org", org, "country", country);
        otherPayer = save("sitbs_welfarepayer", 32L, "name", "P2", "org", org, "country", country);
        person = save("hrpi_person", 51L, "name", "张三", "number", "P051", "datastatus", "1");
        save("hrpi_percre", 0L, "person", person, "number", "11010519491231002X", "ismajor", true, "iscurrentversion", true);
        employee = save("hrpi_employee", 41L, "empnumber", "E041", "startdate", date(2024, 3, 1), "person", person,
                "iscurrentversion", true);
    }

    /** A file of the employee at the payer, its own theoretical payer, that passes every check. */
    private DynamicObject file(long id, Object... fieldValues) {
        // The fieldValues pairs are applied after these defaults, so they override them.
        return set(row("hcsi_sinsurfile", id, "boid", id, "number", "F" + id, "status", "A", "enable", "1",
                "iscurrentversion", true, "isescrowstaff", false, "employee", employee, "welfarepayer", payer,
                "welfarepayertheory", payer, "org", org, "manageregion", country, "person", person, "bsed", date(2024, 3, 1)), fieldValues);
    }

    private static List<String> runValidator(String entityKey, OperateOption option, AbstractValidator validator, DynamicObject... rows) {
        return texts(run(entityKey, "save", option, null, Collections.singletonList(validator), rows));
    }

    private static List<String> saveFile(OperateOption option, AbstractValidator validator, DynamicObject... rows) {
        return runValidator("hcsi_sinsurfile", option, validator, rows);
    }

    @Test
    void saveFilePasses() {
        // A stored file of another employee (42) at the same payer must not count as a duplicate
        // of file 1.
        save("hcsi_sinsurfile", 2L, "boid", 2L, "number", "F2", "status", "A", "enable", "1", "iscurrentversion", true,
                "employee", save("hrpi_employee", 42L), "welfarepayer", payer);

        assertEquals(Collections.emptyList(), saveFile(option(), new SinsurFileSaveValidator(), file(1L)));
    }

    @Test
    void saveFileChecksTheoreticalPayer() {
        // File 1 is escrow staff without a theoretical payer, file 2 is escrow staff whose
        // theoretical payer equals the actual one, and file 3 is not escrow staff but has another
        // theoretical payer. File 4 is escrow staff with another theoretical payer, the one valid
        // mix, so it adds no error.
        List<String> errors = saveFile(option(), new SinsurFileSaveValidator(),
                file(1L, "isescrowstaff", true, "welfarepayertheory", null),
                file(2L, "isescrowstaff", true),
                file(3L, "welfarepayertheory", otherPayer),
                file(4L, "isescrowstaff", true, "welfarepayertheory", otherPayer));

        assertEquals(Arrays.asList("FATAL 1: 代管员工必须填写“理论参保单位”。", "FATAL 2: 代管员工的理论参保单位不能等于实际参保单位。",
                "FATAL 3: 非代管员工的理论参保单位应等于实际参保单位。"), errors);
    }

    @Test
    void saveFileRefusesNumberOfAnotherFile() {
        // Stored file 100 already uses the number F1 that file(1L) gets by default.
        save("hcsi_sinsurfile", 100L, "boid", 100L, "number", "F1", "status", "A", "iscurrentversion", true);

        assertEquals(Collections.singletonList("FATAL 1: 【F1】已存在，不允许重复创建。"),
                saveFile(option(), new SinsurFileSaveValidator(), file(1L)));
        // With boid 100 the row is a version of the stored file, so reusing its number is allowed.
        assertEquals(Collections.emptyList(), saveFile(option(), new SinsurFileSaveValidator(), file(1L, "boid", 100L)));
    }

    @Test
    void saveFileRefusesEmployeeAlreadyFiledAtPayer() {
        save("hcsi_sinsurfile", 100L, "boid", 100L, "number", "F100", "status", "A", "enable", "1", "iscurrentversion", true,
                "employee", employee, "welfarepayer", payer);
        // One validator instance serves both runs, so isAddBillNoForContent is read after each. An
        // import run (isimport "1") adds the hint about the import template and leaves it false; a
        // normal run gives the short message and sets it true.
        SinsurFileSaveValidator validator = new SinsurFileSaveValidator();

        assertEquals(Collections.singletonList("FATAL 1: 人员【E041】在参保单位【P1】已存在社保档案，不允许重复创建，若需要更新该档案，请在引入模板中填入档案编号。"),
                saveFile(option("isimport", "1"), validator, file(1L)));
        assertFalse(validator.isAddBillNoForContent());
        assertEquals(Collections.singletonList("FATAL 1: 人员【E041】在参保单位【P1】已存在社保档案，不允许重复创建。"),
                saveFile(option(), validator, file(1L)));
        assertTrue(validator.isAddBillNoForContent());
    }

    @Test
    void saveFileRefusesOrgAndCountryOtherThanPayers() {
        // The payer's org 2 and country 852 differ from the file's org 1 and manageregion 86.
        // Using it as theoretical payer too keeps the theoretical payer check quiet, so only the
        // two mismatch errors remain, org first.
        DynamicObject foreignPayer = save("sitbs_welfarepayer", 33L, "name", "P3", "org", row("bos_org", 2L),
                "country", row("bd_country", 852L));

        assertEquals(Arrays.asList("FATAL 1: 档案的社保公积金管理组织与实际参保单位的社保公积金管理组织不一致，请调整。",
                "FATAL 1: 档案的社保管理属地与实际参保单位的国家/地区不一致，请调整。"),
                saveFile(option(), new SinsurFileSaveValidator(), file(1L, "welfarepayer", foreignPayer, "welfarepayertheory", foreignPayer)));
    }

    @Test
    void bsedNotEarlierThanEmploymentStart() {
        // A bsed equal to the employment start passes.
        assertEquals(Collections.emptyList(), saveFile(option(), new SinsurFileBsedValidator(), file(1L)));

        DynamicObject early = file(2L, "bsed", date(2024, 2, 29));
        assertEquals(Arrays.asList("FATAL 1: 生效日期不能为空。", "FATAL 2: 档案基本信息的生效日期不能早于用工开始日期：2024-03-01。"),
                saveFile(option(), new SinsurFileBsedValidator(), file(1L, "bsed", null), early));
        // With changeSinsurStatus "1" the same row gets the message without the 档案基本信息的 prefix.
        assertEquals(Collections.singletonList("FATAL 2: 生效日期不能早于用工开始日期：2024-03-01。"),
                saveFile(option("changeSinsurStatus", "1"), new SinsurFileBsedValidator(), early));
    }

    @Test
    void revokedOnboardingRefused() {
        DynamicObject revoked = save("hrpi_person", 52L, "name", "李四", "number", "P052", "datastatus", "-1");

        // A person with datastatus "-1" gives ERROR rather than FATAL level; the wording ends in
        // 档案 for files and in 社保人员信息 for person info.
        assertEquals(Collections.singletonList("ERROR 2: 李四（P052）的入职已被撤销，不允许保存档案。"),
                saveFile(option(), new SinsurFileAbandonValidator(), file(1L), file(2L, "person", revoked)));
        assertEquals(Collections.singletonList("ERROR 2: 李四（P052）的入职已被撤销，不允许保存社保人员信息。"),
                runValidator("hcsi_sinsurperson", option(), new SinsurFileAbandonValidator(), row("hcsi_sinsurperson", 2L, "person", revoked)));
    }

    @Test
    void deleteRefusesFileWithCalculationPersons() {
        // The calculation person points at an unsaved row of file 1, whose boid is 1, so only file
        // 1 is refused and file 2 passes.
        save("hcsi_calperson", 0L, "sinsurfilev", file(1L));

        assertEquals(Collections.singletonList("FATAL 1: F1存在社保明细数据，删除失败。"),
                saveFile(option(), new SinsurFileDelValidator(), file(1L), file(2L)));
    }

    /** Person info of the employee and person, with accounts S1 and H1. */
    private DynamicObject personInfo(long id, Object... fieldValues) {
        return set(row("hcsi_sinsurperson", id, "employee", employee, "person", person, "bsed", date(2024, 3, 1),
                "placeofwelfare", row("bd_admindivision", 61L), "status", "A", "enable", "1", "iscurrentversion", true,
                "sinsuraccount", "S1", "housingfundac", "H1"), fieldValues);
    }

    private static List<String> savePersonInfo(OperateOption option, DynamicObject... rows) {
        return runValidator("hcsi_sinsurperson", option, new SinsurFilePersonSaveValidator(), rows);
    }

    @Test
    void savePersonInfoPasses() {
        // the employee's own stored record holds the same accounts
        new HRBaseServiceHelper("hcsi_sinsurperson").saveOne(personInfo(1L));

        assertEquals(Collections.emptyList(), savePersonInfo(option(), personInfo(1L)));
    }

    @Test
    void savePersonInfoChecksPersonAndDate() {
        DynamicObject noMajor = save("hrpi_person", 52L, "name", "王五", "number", "P052", "datastatus", "1");
        // This person's only certificate is not major, which gives 人员无证件号码.
        save("hrpi_percre", 0L, "person", noMajor, "number", "110105194912310021", "ismajor", false, "iscurrentversion", true);
        DynamicObject revoked = save("hrpi_person", 53L, "name", "李四", "number", "P053", "datastatus", "-1");

        // Errors come grouped by check rather than by row: the date error of row 3, then the
        // certificate error of row 1, then the revoked error of row 2; row 4, without an employee,
        // adds none.
        assertEquals(Arrays.asList("FATAL 3: 社保人员信息的生效日期不能早于用工开始日期：2024-03-01。",
                "FATAL 1: 人员无证件号码。", "ERROR 2: 李四（P053）的入职已被撤销，不允许保存社保人员信息。"),
                savePersonInfo(option(), personInfo(1L, "person", noMajor), personInfo(2L, "person", revoked),
                        personInfo(3L, "bsed", date(2024, 2, 1)), personInfo(4L, "employee", null)));
    }

    @Test
    void savePersonInfoRefusesAccountsOfAnotherEmployee() {
        // Record 9 belongs to another employee (42) and already holds S1 and H1, so both accounts
        // of row 1 are refused.
        save("hcsi_sinsurperson", 9L, "employee", save("hrpi_employee", 42L), "status", "A", "sinsuraccount", "S1", "housingfundac", "H1");

        assertEquals(Arrays.asList("FATAL 1: 社保账号【S1】已存在。", "FATAL 1: 住房公积金账号【H1】已存在。"),
                savePersonInfo(option(), personInfo(1L)));
    }

    @Test
    void savePersonInfoRefusesWhenOptionsNameCurrentRecord() {
        // Record 9 is the current enabled record of employee 41 at place 61, the pair that the
        // options employeeId "41" and placeofwelfare "61" name, so the save is refused as already
        // updated.
        save("hcsi_sinsurperson", 9L, "employee", employee, "placeofwelfare", row("bd_admindivision", 61L),
                "status", "A", "enable", "1", "iscurrentversion", true);

        assertEquals(Collections.singletonList("FATAL 1: 社保人员信息已更新。"),
                savePersonInfo(option("employeeId", "41", "placeofwelfare", "61"), personInfo(1L)));
    }
}
