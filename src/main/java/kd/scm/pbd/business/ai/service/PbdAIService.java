/*
 * Declares the one call that sends a request to the AI platform and returns its response.
 */
package kd.scm.pbd.business.ai.service;

import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;

/**
 * @description AI平台服务
 */
public interface PbdAIService {

    PbdAIInvokeResponse invoke(PbdAIInvokeParam invokeParam);
}
