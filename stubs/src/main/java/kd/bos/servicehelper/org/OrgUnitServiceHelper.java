// Stand-in for the platform's organisation helper: the root organisation is the fixed id 100000.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static final long ROOT_ORG_ID = 100000L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
