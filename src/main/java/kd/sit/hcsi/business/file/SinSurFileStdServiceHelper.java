/*
 * Reads what the checks on file standards need: each file's standard row, a payer's insurance
 * standards in force on a day, another file of the same person already insured for a type over an
 * overlapping period, and which insurance type attributes must be filled in. Each method runs its
 * own queries through HRBaseServiceHelper and keeps no state between calls.
 */
package kd.sit.hcsi.business.file;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 社保档案基数设置服务
 */
public class SinSurFileStdServiceHelper {

    /**
     * 分录字段 -> 险种属性id：缴费基数、个人账号
     */
    public static final Map<String, Long> FILED_INSURANCE_TYPE_ATTR_MAP;

    static {
        // LinkedHashMap keeps the order paybase then accountnumber for anyone iterating the keys,
        // and the unmodifiable wrapper makes put on the public map throw
        // UnsupportedOperationException.
        Map<String, Long> fieldAttrMap = new LinkedHashMap<>(2);
        fieldAttrMap.put("paybase", 1010L);
        fieldAttrMap.put("accountnumber", 1020L);
        FILED_INSURANCE_TYPE_ATTR_MAP = Collections.unmodifiableMap(fieldAttrMap);
    }

    /**
     * 档案id -> 档案的基数设置
     */
    public static Map<Long, DynamicObject> queryFileStd(List<Long> fileIds) {

        HRBaseServiceHelper fileStdHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        DynamicObject[] fileStds = fileStdHelper.query("id,sinsurfile", new QFilter("sinsurfile", "in", fileIds).toArray());
        // Keyed by the referenced file id; when one file has several standard rows the merge keeps
        // the first one returned, and files without one are absent from the map.
        return Arrays.stream(fileStds).collect(Collectors.toMap(o -> o.getLong("sinsurfile.id"), o -> o, (x, y) -> x));
    }

    /**
     * 参保单位在该日期生效的参保标准（失效日期为空不限）
     */
    public static List<DynamicObject> querySinSurStd(Date date, Long welfarePayerId, QFilter filter) {

        QFilter welfarePayerFilter = new QFilter("welfarepayer", "=", welfarePayerId);
        if (filter != null) {
            welfarePayerFilter.and(filter);
        }
        DynamicObject[] sinSurStds = new HRBaseServiceHelper("hcsi_sinsurstd").query("id,bsed,bsled", welfarePayerFilter.toArray());
        // A standard is kept when the day is not before its start and its end is not before the
        // day; for 2024-03-01, a standard from 2024-01-01 with no end is kept, one running
        // 2020-01-01 to 2020-12-31 is dropped.
        return Arrays.stream(sinSurStds)
                .filter(o -> !SITDateTimeUtils.dayBefore(date, o.getDate("bsed")) && !SITDateTimeUtils.dayBefore(o.getDate("bsled"), date))
                .collect(Collectors.toList());
    }

    /**
     * 同一人员的其他档案中，同一险种在该时间段内已参保的档案，没有时为 null
     */
    public static DynamicObject welfareTypeInsuredFile(long sinSurFileId, long personIndexId, long welfareTypeId, Date bsed, Date bsled) {

        QFilter filter = new QFilter("sinsurfile.personindexid", "=", personIndexId);
        // Excluding the file being saved keeps its own stored rows from ever counting as a clash.
        filter.and(new QFilter("sinsurfile.id", "!=", sinSurFileId));
        DynamicObject[] fileStds = new HRBaseServiceHelper("hcsi_sinsurfilestd").query("sinsurfile,entryentity", filter.toArray());
        for (DynamicObject fileStd : fileStds) {
            for (DynamicObject fileStdEntry : fileStd.getDynamicObjectCollection("entryentity")) {
                // An empty end date is open, so dayBefore gives false for it.
                if (fileStdEntry.getBoolean("insured") && fileStdEntry.getLong("welfaretypeid") == welfareTypeId
                        && !SITDateTimeUtils.dayBefore(fileStdEntry.getDate("entrybsled"), bsed)
                        && !SITDateTimeUtils.dayBefore(bsled, fileStdEntry.getDate("entrybsed"))) {
                    // Periods clash unless the stored entry ends before the new start or the new
                    // end falls before the stored start: a stored entry 2024-01-01 to 2024-06-30
                    // clashes with a new one from 2024-05-01 but not with one from 2024-07-01. The
                    // first clash found is returned.
                    return fileStd.getDynamicObject("sinsurfile");
                }
            }
        }
        return null;
    }

    /**
     * 险种id -> (险种属性id -> 是否必录)，未设置的属性为 false
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(List<Long> welfareTypeIds, Collection<Long> attrIds) {

        // Every requested type starts with every requested attribute set to false, so a type
        // missing from the store, or lacking an attribute row, still reports false for it.
        Map<Long, Map<Long, Boolean>> welfareTypeAttrMap = new HashMap<>(welfareTypeIds.size());
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, Boolean> attrMap = new HashMap<>(attrIds.size());
            attrIds.forEach(attrId -> attrMap.put(attrId, false));
            welfareTypeAttrMap.put(welfareTypeId, attrMap);
        }
        DynamicObject[] welfareTypes = new HRBaseServiceHelper("sitbs_welfaretype").query("id,entryentity",
                new QFilter("id", "in", welfareTypeIds).toArray());
        for (DynamicObject welfareType : welfareTypes) {
            Map<Long, Boolean> attrMap = welfareTypeAttrMap.get(welfareType.getLong("id"));
            for (DynamicObject attrSetting : welfareType.getDynamicObjectCollection("entryentity")) {
                long attrId = attrSetting.getLong("insurancetypeattr.id");
                // Attribute rows that were not requested are skipped, so the result holds exactly
                // the requested ids; a type with 1010 required and 1020 optional gives {1010=true,
                // 1020=false}.
                if (attrMap.containsKey(attrId)) {
                    attrMap.put(attrId, attrSetting.getBoolean("mustinput"));
                }
            }
        }
        return welfareTypeAttrMap;
    }
}
