// Stand-in for the shared SCM library's cost-model entry bean: the same bean as the module's kd.scm.pbd.business.CostModelEntryInfo.
package kd.scm.common.costmodel;

public class CostModelEntryInfo extends kd.scm.pbd.business.CostModelEntryInfo {

    private static final long serialVersionUID = 1L;
}
