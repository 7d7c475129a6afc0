// Stand-in for the platform's conversion-relation parameter: bills linked by the conversion records (by id).
package kd.scm.common.helper.businesstracking.domain;

public class BillBotpRelationParam extends BillRelationParam {
}
