package kd.scm.pbd.business.indicator;

import static kd.scm.pbd.PbdTestData.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;

class IndicatorScratchTest {
    DynamicObject ePo, s1, s2, dSup;

    static Date d(String s) throws Exception { return new SimpleDateFormat("yyyy-MM-dd").parse(s); }

    @BeforeEach
    void setUp() throws Exception {
        PbdTestData.reset();
        ePo = save("bos_entityobject", "number", "pm_purorderbill", "name", "PO");
        s1 = save("bd_supplier", "number", "S001", "name", "SA");
        s2 = save("bd_supplier", "number", "S002", "name", "SB");
        po("PO1", s1, "2024-01-15", 100, 50);
        po("PO2", s2, "2024-02-10", 200);
        po("PO3", s1, "2024-02-20", 30);
        DynamicObject dim = create("pbd_dim", "number", "supplier", "name", "Sup", "type", "1");
        row(dim, "entryentity", "mappingentity", ePo, "mappingfield", "supplier");
        dSup = save(dim);
    }

    void po(String no, DynamicObject sup, String date, int... amounts) throws Exception {
        DynamicObject po = create("pm_purorderbill", "billno", no, "billstatus", "C", "supplier", sup, "biztime", d(date));
        for (int a : amounts) row(po, "billentry", "amount", new BigDecimal(a), "qty", BigDecimal.ONE);
        save(po);
    }

    @Test
    void basic() {
        DynamicObject ind = create("pbd_indicator", "number", "amt", "name", "Amount", "bizobject", ePo,
                "indicatortype", "1", "output", "1", "calformula_tag", "{\"expression\":\"SUM(billentry.amount)\"}");
        row(ind, "dimentry", "indicatordim", dSup);
        save(ind);
        PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById(ind.getLong("id"));
        PbdIndicatorResult r = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "1").calculate(indicator);
        System.out.println("RESULT " + JSON.toJSONString(r));
    }
}
