// Stand-in for the platform's field-link relation parameter: the source and target fields that link two bills.
package kd.scm.common.helper.businesstracking.domain;

public class BillLinkRelationParam extends BillRelationParam {

    private String originLinkFiledKey;
    private String targetLinkFiledKey;

    public String getOriginLinkFiledKey() {
        return originLinkFiledKey;
    }

    public void setOriginLinkFiledKey(String originLinkFiledKey) {
        this.originLinkFiledKey = originLinkFiledKey;
    }

    public String getTargetLinkFiledKey() {
        return targetLinkFiledKey;
    }

    public void setTargetLinkFiledKey(String targetLinkFiledKey) {
        this.targetLinkFiledKey = targetLinkFiledKey;
    }
}
