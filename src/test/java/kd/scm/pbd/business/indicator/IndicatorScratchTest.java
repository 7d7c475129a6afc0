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

    DynamicObject basicInd(String number, String expr, DynamicObject... dims) {
        DynamicObject ind = create("pbd_indicator", "number", number, "name", number, "bizobject", ePo,
                "indicatortype", "1", "output", "1", "calformula_tag", "{\"expression\":\"" + expr + "\"}", "enable", "1", "status", "C");
        for (DynamicObject dim : dims) row(ind, "dimentry", "indicatordim", dim);
        return save(ind);
    }

    @Test
    void composite() throws Exception {
        DynamicObject m1 = save("bd_material", "number", "M1", "name", "Bolt");
        DynamicObject m2 = save("bd_material", "number", "M2", "name", "Nut");
        DynamicObject dim = create("pbd_dim", "number", "material", "name", "Mat", "type", "1");
        row(dim, "entryentity", "mappingentity", ePo, "mappingfield", "billentry.material");
        DynamicObject dMat = save(dim);
        // set materials on existing PO rows
        for (DynamicObject po : kd.bos.servicehelper.BusinessDataServiceHelper.load("pm_purorderbill", "id", null)) {
            int k = 0;
            for (DynamicObject r : po.getDynamicObjectCollection("billentry")) { r.set("material", (k++ % 2 == 0) ? m1 : m2); }
            save(po);
        }
        basicInd("amt", "SUM(billentry.amount)", dSup, dMat);
        basicInd("qty", "SUM(billentry.qty)", dSup, dMat);
        DynamicObject comp = create("pbd_indicator", "number", "avg", "name", "avg", "indicatortype", "2", "output", "1",
                "calformula_tag", "{\"expression\":\"amt / qty\"}");
        row(comp, "dimentry", "indicatordim", dSup);
        row(comp, "dimentry", "indicatordim", dMat);
        save(comp);
        PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById(comp.getLong("id"));
        PbdIndicatorResult r = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "2").calculate(indicator);
        System.out.println("COMP " + dump(r));
    }

    static String dump(PbdIndicatorResult r) {
        StringBuilder sb = new StringBuilder();
        sb.append(r.getDimValue() == null ? "-" : r.getDimValue().getName()).append('=').append(r.getResult());
        if (r.getValueExpr() != null) sb.append(" [").append(r.getValueExpr()).append(']');
        if (!r.getDimResults().isEmpty()) {
            sb.append(" {");
            for (PbdIndicatorResult c : r.getDimResults()) sb.append(dump(c)).append("; ");
            sb.append('}');
        }
        return sb.toString();
    }

    @Test
    void compositeContext() {
        DynamicObject amt = basicInd("amt", "SUM(billentry.amount)");
        basicInd("qty", "SUM(billentry.qty)");
        DynamicObject comp = save(create("pbd_indicator", "number", "avg", "name", "avg", "indicatortype", "2", "output", "1",
                "calformula_tag", "{\"expression\":\"amt / qty\"}"));
        kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext ctx = new kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext();
        PbdIndicatorModelBuilder b = PbdIndicatorModelBuilder.create();
        PbdIndicatorResult a = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "1").calculateWithContext(b.getIndicatorById(amt.getLong("id")), ctx);
        PbdIndicatorResult r = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "2").calculateWithContext(b.getIndicatorById(comp.getLong("id")), ctx);
        System.out.println("CTX " + dump(a) + " | " + dump(r) + " " + ctx.getKey2ResultMap().keySet());
    }

    @Test
    void timeRatio() throws Exception {
        DynamicObject dim = create("pbd_dim", "number", "month", "name", "Month", "type", "2");
        row(dim, "entryentity", "mappingentity", ePo, "mappingfield", "biztime");
        DynamicObject dMonth = save(dim);
        po("PO4", s2, "2024-04-01", 300);
        DynamicObject ind = create("pbd_indicator", "number", "amt", "name", "amt", "bizobject", ePo,
                "indicatortype", "1", "output", "3", "calformula_tag", "{\"expression\":\"SUM(billentry.amount)\"}");
        row(ind, "dimentry", "indicatordim", dMonth, "timedim", "3");
        save(ind);
        PbdIndicatorResult r = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "1").calculate(PbdIndicatorModelBuilder.create().getIndicatorById(ind.getLong("id")));
        System.out.println("RATIO " + dump(r));
        ind.set("orderbys_tag", "[{\"fieldName\":\"biztime\",\"sortType\":\"ASC\"}]");
        ind.set("output", "1");
        save(ind);
        r = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "1").calculate(PbdIndicatorModelBuilder.create().getIndicatorById(ind.getLong("id")));
        System.out.println("ASC " + dump(r));
    }

    @Test
    void split() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        save("pm_purorderbill", "billno", "E1", "biztime", f.parse("2024-03-31 23:59:59"));
        save("pm_purorderbill", "billno", "E2", "biztime", f.parse("2024-04-01 00:00:00"));
        for (String td : new String[]{"1","2","3","4","5"}) {
            kd.scm.pbd.business.indicator.model.PbdDimSplitParam p = new kd.scm.pbd.business.indicator.model.PbdDimSplitParam();
            kd.scm.pbd.business.indicator.model.PbdDimEntry de = new kd.scm.pbd.business.indicator.model.PbdDimEntry();
            de.setField("biztime"); de.setFormId("pm_purorderbill");
            p.setMappingDimEntry(de); p.setBizObjectFormId("pm_purorderbill");
            kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry ie = new kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry();
            ie.setTimeDim(td); p.setIndicatorDimEntry(ie);
            p.setFieldValues(java.util.Arrays.asList(f.parse("2024-03-30 10:00:00"), null, f.parse("2024-04-01 00:00:00")));
            java.util.List<kd.scm.pbd.business.indicator.model.PbdDimFilter> fs = PbdBusinessFactory.serviceOf(kd.scm.pbd.business.indicator.service.PbdDimSplitService.class, "2").split(p);
            StringBuilder sb = new StringBuilder("SPLIT " + td + ": ");
            for (kd.scm.pbd.business.indicator.model.PbdDimFilter df : fs) {
                kd.bos.orm.query.QFilter c = PbdIndicatorModelBuilder.create().buildFilterByJson("pm_purorderbill", df.getFilterConditionJson());
                sb.append(df.getName()).append('/').append(df.getValue()).append(' ')
                  .append(nos(df.getFilter())).append(nos(c)).append("; ");
            }
            System.out.println(sb);
        }
    }

    static String nos(kd.bos.orm.query.QFilter q) {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject o : kd.bos.servicehelper.QueryServiceHelper.query("pm_purorderbill", "billno", new kd.bos.orm.query.QFilter[]{q, new kd.bos.orm.query.QFilter("billno", "like", "E%")})) sb.append(o.getString("billno"));
        return sb.append("]").toString();
    }

    @Test
    void g1() throws Exception {
        DynamicObject dim = create("pbd_dim", "number", "category", "name", "cat", "type", "4");
        row(dim, "entryentity", "mappingentity", ePo, "mappingfield", "billentry.material");
        save(dim);
        DynamicObject ind = create("pbd_indicator", "number", "amt", "name", "Amount", "bizobject", ePo,
                "indicatortype", "1", "output", "1", "calformula_tag", "{\"expression\":\"SUM(billentry.amount)\"}");
        row(ind, "dimentry", "indicatordim", dim, "dimfilters_tag", "{\"plugin\":\"kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByMaterialCategoryService\"}");
        save(ind);
        PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById(ind.getLong("id"));
        System.out.println("G1 entry plugin " + indicator.getIndicatorDimEntryList().get(0).getPlugin());
        try {
        PbdIndicatorResult r = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "1").calculate(indicator);
        System.out.println("G1 " + dump(r));
        } catch (Throwable t) { System.out.println("G1 threw " + t); }
    }
}
