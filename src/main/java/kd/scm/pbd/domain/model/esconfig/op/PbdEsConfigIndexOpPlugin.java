/*
 * Operation plugin for ES configs. Inside the operation's transaction it builds an EsConfig from
 * each selected row, fetches the service for that config's region, and creates or deletes the
 * index according to the operation key.
 */
package kd.scm.pbd.domain.model.esconfig.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * pbd_esconfig 的索引操作：initmapping 初始化索引，delindex 删除索引
 */
public class PbdEsConfigIndexOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            EsConfig esConfig = new EsConfig(obj);
            // The service is looked up per row, since each config carries its own region.
            EsConfigService esConfigService = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion());
            // Any other operation key passes through without touching the index.
            if ("initmapping".equals(e.getOperationKey())) {
                esConfigService.initIndex(esConfig);
            } else if ("delindex".equals(e.getOperationKey())) {
                esConfigService.delIndex(esConfig);
            }
        }
    }
}
