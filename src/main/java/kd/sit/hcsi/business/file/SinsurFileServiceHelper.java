/*
 * Finds which of the given file business ids already have calculation persons, matching on the
 * boid of the file version each person points to; duplicates collapse in the set, and ids without
 * persons are absent.
 */
package kd.sit.hcsi.business.file;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保档案服务
 */
public class SinsurFileServiceHelper {

    /**
     * 已存在社保明细数据（核算人员）的档案id
     */
    public static Set<Long> getAlreadyCalFileIds(List<Long> fileIds) {

        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        return Arrays.stream(calPersonHelper.query("sinsurfilev.boid", new QFilter("sinsurfilev.boid", "in", fileIds).toArray()))
                .map(calPerson -> calPerson.getLong("sinsurfilev.boid"))
                .collect(Collectors.toSet());
    }
}
