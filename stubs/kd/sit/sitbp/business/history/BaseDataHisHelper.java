// Stand-in for the host platform, written from its callers: filters on the current version of
// history-kept data.
package kd.sit.sitbp.business.history;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }
}
