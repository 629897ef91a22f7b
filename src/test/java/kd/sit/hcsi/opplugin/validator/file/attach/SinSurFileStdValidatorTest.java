/*
 * Tests the validators on submitting a file and on saving a file standard, against data that
 * SinSurFileStdServiceHelper reads. seed stores a payer with standard 71 from 2024-01-01 and
 * standard 72 for 2020 only, and insurance type 81 whose attribute 1010 must be filled and 1020
 * need not. It also stores two files of person index 500; the second has a standard row insured
 * for type 81 from 2024-01-01 to 2024-06-30. Each test builds an unsaved standard row for file 1
 * and compares the error texts.
 */
package kd.sit.hcsi.opplugin.validator.file.attach;

import static kd.sit.hcsi.Rows.date;
import static kd.sit.hcsi.Rows.option;
import static kd.sit.hcsi.Rows.row;
import static kd.sit.hcsi.Rows.run;
import static kd.sit.hcsi.Rows.save;
import static kd.sit.hcsi.Rows.set;
import static kd.sit.hcsi.Rows.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.Rows;
import kd.sit.hcsi.opplugin.validator.file.SinsurFileSubmitValidator;

class SinSurFileStdValidatorTest {

    private DynamicObject file;

    private DynamicObject otherFile;

    private DynamicObject standard;

    private DynamicObject oldStandard;

    @BeforeEach
    void seed() {
        Rows.clear();
        DynamicObject payer = save("sitbs_welfarepayer", 31L, "name", "P1");
        standard = save("hcsi_sinsurstd", 71L, "welfarepayer", payer, "bsed", date(2024, 1, 1));
        oldStandard = save("hcsi_sinsurstd", 72L, "welfarepayer", payer, "bsed", date(2020, 1, 1), "bsled", date(2020, 12, 31));
        // 养老保险: 缴费基数 must be filled in, 个人账号 need not
        DynamicObject welfareType = row("sitbs_welfaretype", 81L);
        // Attribute ids 1010 and 1020 are the ids FILED_INSURANCE_TYPE_ATTR_MAP gives paybase and
        // accountnumber.
        entry(welfareType, "insurancetypeattr", row("sitbs_insurancetypeattr", 1010L), "mustinput", true);
        entry(welfareType, "insurancetypeattr", row("sitbs_insurancetypeattr", 1020L), "mustinput", false);
        new HRBaseServiceHelper("sitbs_welfaretype").saveOne(welfareType);
        file = save("hcsi_sinsurfile", 1L, "number", "F1", "personindexid", 500L, "welfarepayer", payer);
        otherFile = save("hcsi_sinsurfile", 2L, "number", "F2", "personindexid", 500L, "welfarepayer", payer);
        // the person's other file is insured for 养老保险 in the first half of 2024
        DynamicObject otherStd = fileStd(90L, otherFile, date(2024, 1, 1), standard);
        entry(otherStd, "welfaretypeid", 81L, "welfaretype", "养老保险", "insured", true,
                "entrybsed", date(2024, 1, 1), "entrybsled", date(2024, 6, 30), "paybase", 5000);
        new HRBaseServiceHelper("hcsi_sinsurfilestd").saveOne(otherStd);
    }

    private static DynamicObject entry(DynamicObject parent, Object... fieldValues) {
        // Adds a new row to the parent's entryentity collection, fills it from the pairs and
        // returns the new row.
        return set(parent.getDynamicObjectCollection("entryentity").addNew(), fieldValues);
    }

    private static DynamicObject fileStd(long id, DynamicObject file, Object bsed, Object sinSurStd) {
        return row("hcsi_sinsurfilestd", id, "sinsurfile", file, "bsed", bsed, "sinsurstd", sinSurStd);
    }

    /** An insured 养老保险 row from the day, open-ended. */
    private static DynamicObject insuredRow(DynamicObject fileStd, Object entrybsed, Object paybase) {
        return entry(fileStd, "welfaretypeid", 81L, "welfaretype", "养老保险", "insured", true, "entrybsed", entrybsed,
                "paybase", paybase);
    }

    private static List<String> runValidator(String entityKey, String operateKey, AbstractValidator validator, DynamicObject... rows) {
        return texts(run(entityKey, operateKey, option(), null, Collections.singletonList(validator), rows));
    }

    @Test
    void submitRefusesFileWithoutStandard() {
        // File 1 has no standard row, while file 2 has row 90 from seed, so only file 1 is
        // refused.
        assertEquals(Collections.singletonList("ERROR 1: 档案未进行社保基数设置，不允许提交。"),
                runValidator("hcsi_sinsurfile", "submit", new SinsurFileSubmitValidator(), file, otherFile));
    }

    @Test
    void saveFileStdPasses() {
        DynamicObject fileStd = fileStd(91L, file, date(2024, 3, 1), standard);
        // Starting the day after the other file's entry ends on 2024-06-30, the periods do not
        // overlap; 2024-03-01 lies inside standard 71, and paybase 6000 fills the required
        // attribute.
        insuredRow(fileStd, date(2024, 7, 1), 6000);

        assertEquals(Collections.emptyList(), runValidator("hcsi_sinsurfilestd", "save", new SinSurFileStdSaveValidator(), fileStd));
    }

    @Test
    void saveFileStdChecksDatesAndStandard() {
        DynamicObject afterEnd = fileStd(92L, file, date(2024, 3, 1), standard);
        afterEnd.set("bsled", date(2024, 2, 1));

        // Row 91 lacks bsed, row 92 ends on 2024-02-01 before its 2024-03-01 start, and row 93
        // lacks a standard. Row 94 uses standard 72, whose 2020 range does not hold 2024-03-01.
        // Errors follow row order.
        assertEquals(Arrays.asList("ERROR 91: 请填写“生效日期”。", "ERROR 92: 生效时间不能大于失效时间。", "ERROR 93: 请填写“参保标准”。",
                "ERROR 94: 生效日期与参保标准不匹配，请检查数据重新保存。"),
                runValidator("hcsi_sinsurfilestd", "save", new SinSurFileStdSaveValidator(), fileStd(91L, file, null, standard),
                        afterEnd, fileStd(93L, file, date(2024, 3, 1), null), fileStd(94L, file, date(2024, 3, 1), oldStandard)));
    }

    @Test
    void saveFileStdChecksInsuredRows() {
        DynamicObject fileStd = fileStd(91L, file, date(2024, 3, 1), standard);
        // Starts inside the other file's period, which ends 2024-06-30, so it clashes with F2.
        insuredRow(fileStd, date(2024, 5, 1), 6000);
        // No overlap, but paybase is empty while attribute 1010 is required for type 81.
        insuredRow(fileStd, date(2024, 7, 1), null);
        // Not insured, so neither check applies even though it starts inside the clashing period.
        entry(fileStd, "welfaretypeid", 81L, "welfaretype", "养老保险", "insured", false, "entrybsed", date(2024, 1, 1));

        assertEquals(Arrays.asList("ERROR 91: 同时间段内，养老保险在人员社保档案：F2中已参保，请将参保开关关闭。",
                "ERROR 91: 养老保险的缴费基数未填写。"),
                runValidator("hcsi_sinsurfilestd", "save", new SinSurFileStdSaveValidator(), fileStd));
    }
}
