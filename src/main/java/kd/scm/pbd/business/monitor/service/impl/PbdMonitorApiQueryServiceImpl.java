/*
 * Thin API facade that forwards monitor execution to the PbdMonitorService obtained from
 * PbdBusinessFactory, and loads the slim detail model of a stored result. Both execute methods
 * pass a fixed true as the last argument to the service.
 */
package kd.scm.pbd.business.monitor.service.impl;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSlimModel;
import kd.scm.pbd.business.monitor.service.PbdMonitorApiQueryService;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;

/**
 * 监控中心 API 的 Service，执行委托给 {@link PbdMonitorService}。
 */
public class PbdMonitorApiQueryServiceImpl implements PbdMonitorApiQueryService {

	private static final Log log = LogFactory.getLog(PbdMonitorApiQueryServiceImpl.class);

	@Override
	public Map<String, Object> executeMonitor(String number, String targetObjNumber) {
		// The service is resolved on every call and is not cached in a field.
		PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
		return monitorService.executeMonitor(number, targetObjNumber, true);
	}

	@Override
	public Map<String, Object> executeMonitorByQuery(String number, String targetFormId, String queryField, String queryValue) {
		PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
		return monitorService.executeMonitorByQuery(number, targetFormId, queryField, queryValue, true);
	}

	@Override
	public PbdMonitorResSlimModel queryResultDetail(String resultId, String dimValueId) {
		log.info("queryResultDetail start, resultId={}, dimValueId={}", resultId, dimValueId);
		// resultId must be a numeric string; Long.parseLong throws NumberFormatException for null,
		// blank or non-numeric input.
		Long id = Long.parseLong(resultId);
		// A blank dimValueId is turned into null, so the builder never receives an empty string.
		Object dimValue = StringUtils.isNotBlank(dimValueId) ? dimValueId : null;
		PbdMonitorResSlimModel model = PbdMonitorModelBuilder.getMonitorResSlimModelByResultId(id, dimValue);
		log.info("queryResultDetail end, resultId={}", resultId);
		return model;
	}
}
