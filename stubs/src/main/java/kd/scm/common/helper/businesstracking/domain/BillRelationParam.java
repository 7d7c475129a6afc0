// Stand-in for the platform's bill-relation parameter: the base of the relation kinds a link config stores as JSON.
package kd.scm.common.helper.businesstracking.domain;

public class BillRelationParam {
}
