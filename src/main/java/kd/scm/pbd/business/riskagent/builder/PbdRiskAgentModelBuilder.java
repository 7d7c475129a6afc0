/*
 * Declares PbdRiskAgentModelBuilder, a public class with no fields or methods.
 */
package kd.scm.pbd.business.riskagent.builder;

public class PbdRiskAgentModelBuilder {
}
