/*
 * Runs a real-name check for the persons behind a list of files. It fetches current certificates
 * of the distinct person ids in one service call and keeps each person's major certificate number.
 * It builds one name/number entry per person index and sends them all in one call to the
 * certificate service. The returned map carries the failed person index ids, the failure message
 * for rows, and a summary map with a showMessage flag as a string and the checked and failed
 * counts.
 */
package kd.sit.hcsi.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 档案人员实名认证
 */
public class SinSurPersonCertCommonHelper {

    /**
     * 以人员的姓名与主证件号码进行实名认证。
     * 返回 failList：未通过或无主证件的人员 personindexid；message：未通过档案的提示；msg：认证人数汇总
     */
    public static Map<String, Object> verifyCert(List<DynamicObject> files) {

        List<Long> personIds = files.stream().map(file -> file.getLong("person.id")).distinct().collect(Collectors.toList());
        // 主证件号码，取法同社保人员信息保存校验
        List<Map<String, Object>> pmList = (List<Map<String, Object>>) SITMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonService",
                "listBatchPropPersonAttachs", new Object[]{personIds, "person.id,number,ismajor", BaseDataHisHelper.getHisCurrFilter(), "hrpi_percre"});
        // Only major certificates count; if a person has several, the merge keeps the later one.
        Map<Object, Object> numberMap = pmList.stream().filter(map -> Boolean.TRUE.equals(map.get("ismajor")))
                .collect(Collectors.toMap(m -> m.get("person.id"), m -> m.get("number"), (k1, k2) -> k2));

        Set<Long> checkedIds = new HashSet<>(files.size());
        Set<Long> failList = new HashSet<>();
        List<Map<String, Object>> persons = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            long personIndexId = file.getLong("person.personindexid");
            // Files sharing a person index are checked once, so the summary counts persons, not
            // files.
            if (!checkedIds.add(personIndexId)) {
                continue;
            }
            Object number = numberMap.get(file.getLong("person.id"));
            // A person with no major certificate fails without reaching the certificate service
            // but still counts as checked: one such person plus one who passes gives 2 checked and
            // 1 failed.
            if (number == null) {
                failList.add(personIndexId);
                continue;
            }
            Map<String, Object> person = new HashMap<>(3);
            person.put("id", personIndexId);
            person.put("name", file.getString("person.name"));
            person.put("number", number);
            persons.add(person);
        }
        // When no person has a certificate, the certificate service is not called at all.
        if (!persons.isEmpty()) {
            // 实名认证服务返回未通过的人员
            List<Long> certFailIds = (List<Long>) SITMServiceUtils.invokeHRMPService("cert", "IRealNameCertService",
                    "verifyRealName", new Object[]{persons});
            failList.addAll(certFailIds);
        }

        Map<String, String> msg = new HashMap<>(2);
        msg.put("showMessage", String.valueOf(!failList.isEmpty()));
        msg.put("message", ResManager.loadKDString("本次实名认证{0}人，未通过{1}人。", "SinSurPersonCertCommonHelper_1",
                "sit-hcsi-opplugin", checkedIds.size(), failList.size()));

        Map<String, Object> result = new HashMap<>(3);
        result.put("failList", failList);
        result.put("message", ResManager.loadKDString("人员实名认证未通过，请核对姓名与证件号码。", "SinSurPersonCertCommonHelper_0",
                "sit-hcsi-opplugin"));
        result.put("msg", msg);
        return result;
    }
}
