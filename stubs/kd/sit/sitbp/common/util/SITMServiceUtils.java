// Stand-in for the host platform, written from its callers: the calls to other applications'
// services. It holds two stand-ins: the person service (hrpi), which answers from the in-memory
// store, and the real-name certification service (cert), an outside authority that cannot be had
// here, which checks each name and resident identity number it is sent.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITMServiceUtils {

    private static final int[] ID_NUMBER_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final String ID_NUMBER_CHECK_CODES = "10X98765432";

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        String call = app + "." + service + "." + method;
        if ("hrpi.IHRPIPersonService.listBatchPropPersonAttachs".equals(call)) {
            return listBatchPropPersonAttachs((List<Long>) args[0], (String) args[1], (QFilter) args[2], (String) args[3]);
        }
        if ("cert.IRealNameCertService.verifyRealName".equals(call)) {
            return verifyRealName((List<Map<String, Object>>) args[0]);
        }
        throw new UnsupportedOperationException(call);
    }

    /** The attach rows of the persons that pass the filter, each a map of the selected props. */
    private static List<Map<String, Object>> listBatchPropPersonAttachs(List<Long> personIds, String selectProps,
                                                                       QFilter filter, String attachEntityName) {
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        QFilter[] filters = filter == null ? personFilter.toArray() : new QFilter[]{personFilter, filter};
        List<Map<String, Object>> attachs = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(attachEntityName).query(selectProps, filters)) {
            Map<String, Object> attach = new HashMap<>();
            Arrays.stream(selectProps.split(",")).forEach(prop -> attach.put(prop, row.get(prop)));
            attachs.add(attach);
        }
        return attachs;
    }

    /**
     * Each person is a map of id, name and number; answers the ids of those that fail: an empty
     * name, or a number that is not an 18-character resident identity number with the right
     * check digit (ISO 7064 MOD 11-2).
     */
    private static List<Object> verifyRealName(List<Map<String, Object>> persons) {
        return persons.stream()
                .filter(person -> person.get("name") == null || "".equals(person.get("name")) || !isIdNumber(String.valueOf(person.get("number"))))
                .map(person -> person.get("id")).collect(Collectors.toList());
    }

    private static boolean isIdNumber(String number) {
        if (!number.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < ID_NUMBER_WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * ID_NUMBER_WEIGHTS[i];
        }
        return number.charAt(17) == ID_NUMBER_CHECK_CODES.charAt(sum % 11);
    }
}
