package kd.scm.pbd.domain.model.esconfig.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.OperationHandler;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * pbd_esconfig 的索引操作：initmapping 初始化索引，delindex 删除索引
 */
public class PbdEsConfigIndexOpPlugin implements OperationHandler {

    @Override
    public void execute(String operation, DynamicObject obj, OperateOption option) {
        EsConfig esConfig = new EsConfig(obj);
        EsConfigService esConfigService = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion());
        if ("initmapping".equals(operation)) {
            esConfigService.initIndex(esConfig);
        } else if ("delindex".equals(operation)) {
            esConfigService.delIndex(esConfig);
        }
    }
}
