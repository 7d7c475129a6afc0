// Stand-in for the platform's licence server: reports product version 8.0 and mode type 0, and always refuses a licence group.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static String getProductVersion() {
        return "8.0";
    }

    public static int getModeType() {
        return 0;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, "未获得许可：" + group + "。请联系管理员购买并分配该产品许可。");
    }
}
