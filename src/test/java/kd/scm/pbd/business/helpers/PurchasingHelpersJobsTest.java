/*
 * Runs the purchasing helpers directly against rows saved in the in-memory store, then reloads the
 * rows to check what each helper wrote. Every test starts from an empty store, and the flow, rule
 * and trace stubs are cleared first, so no flow, refusal or trace from one test reaches another.
 * The mall-goods tests map brands, categories and units on saved goods and then compare stored
 * ids. The other tests cover the price task, logistics suppliers, the supplier-change comparison,
 * link-node parsing and the cost-model tree.
 */
package kd.scm.pbd.business.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.remote.BusinessRulesService;
import kd.bos.stub.remote.IscFlowService;
import kd.scm.common.costmodel.CostModelEntryInfo;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessTrackingDataHelper;
import kd.scm.pbd.business.PbdChangeFieldCompareServiceHelper;
import kd.scm.pbd.business.PbdCostModelSpreadService;
import kd.scm.pbd.business.PbdLogSupplierInfoHelper;
import kd.scm.pbd.business.PbdMallGoodsServiceHelper;
import kd.scm.pbd.business.task.PbdCommodityPriceUpdateTask;

/** The purchasing helpers, each from its start, on rows saved here. */
class PurchasingHelpersJobsTest {

    /**
     * Form number of the mall goods rows that the mapping helpers read and write back to.
     */
    private static final String GOODS = "pbd_mallgoods";
    /**
     * Parameter class on a link definition that makes a link node take its field keys from the
     * JSON in the node's name.
     */
    private static final String LINK_PARAM = "kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam";
    /**
     * Parameter class on a link definition that makes every link field key of a node come back as
     * "id".
     */
    private static final String BOTP_PARAM = "kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam";

    @BeforeEach
    void setUp() {
        // The reset has to come first, because every saved id and every lookup below depends on
        // the store starting empty.
        PbdTestData.reset();
        IscFlowService.clear();
        BusinessRulesService.clear();
        SRMStoreDataTraceHelper.clear();
    }

    @AfterEach
    void dropRefusals() {
        // Refusals are dropped again after each test, so a refusal set in the supplier-change test
        // cannot make later rule checks fail.
        BusinessRulesService.clear();
    }

    @Test
    void priceUpdateTaskStartsTheFlowWithTheScheduleParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("org", 100000L);
        params.put("days", "7");
        // The task is given the schedule parameters as they are and should hand the same map on to
        // the flow it starts.
        new PbdCommodityPriceUpdateTask().execute(RequestContext.get(), params);

        List<IscFlowService.StartedFlow> started = IscFlowService.started();
        assertEquals(1, started.size());
        assertEquals("SRM_MYPRICE_UPDATE", started.get(0).number());
        assertEquals(params, started.get(0).params());
    }

    @Test
    void mallGoodsGetBrandsCategoriesAndUnitsMapped() {
        // The EC admission below points at this standard, and the categories created from mall
        // categories are expected to carry its id.
        long standard = PbdTestData.save("bd_materialgroupstandard", "number", "EC").getLong("id");
        PbdTestData.save("pmm_ecadmit", "platform", "jd", "enable", "1", "standard", standard);
        long brandA = PbdTestData.save("mdr_item_brand", "name", "BrandA", "scope", ",a,", "status", "C").getLong("id");
        // This BrandB row has the scope ",b,", not ",a,", so the mapping must not reuse it and has
        // to create a second BrandB.
        long brandBOther = PbdTestData.save("mdr_item_brand", "name", "BrandB", "scope", ",b,").getLong("id");
        DynamicObject c1 = PbdTestData.save("mal_category", "number", "C1", "name", "家电", "platform", "jd",
                "level", 1, "isleaf", false, "enable", "1");
        PbdTestData.save("mal_category", "number", "C2", "name", "冰箱", "platform", "jd", "level", 2,
                "isleaf", true, "enable", "1", "parent", c1.getLong("id"));
        // "箱" already exists as an enabled, audited unit, so the first goods row maps to it and no
        // unit is created for it.
        long box = PbdTestData.save("bd_measureunits", "name", "箱", "enable", "1", "status", "C").getLong("id");
        // A "个" mapping exists for both jd and sn; only the jd one should change, because every
        // goods row comes from jd.
        PbdTestData.save("pmm_unitmapping", "platform", "jd", "ecunit", "个", "mappingresult", "2");
        PbdTestData.save("pmm_unitmapping", "platform", "sn", "ecunit", "个", "mappingresult", "2");
        DynamicObject[] goods = {
                PbdTestData.save(GOODS, "source", "jd", "brandname", "BrandA", "categorynumber", "C2", "ecunit", "箱"),
                PbdTestData.save(GOODS, "source", "jd", "brandname", "BrandB", "categorynumber", "C2", "ecunit", "个"),
                PbdTestData.save(GOODS, "source", "jd", "brandname", " ", "categorynumber", "", "ecunit", "")};

        // The three mappings run one after another on the same array, and each writes its own
        // field of the goods rows.
        PbdMallGoodsServiceHelper.brandMapping(goods);
        PbdMallGoodsServiceHelper.categoryMapping(goods);
        PbdMallGoodsServiceHelper.unitAutoCreateAndMapping(goods);

        DynamicObject newBrand = one("mdr_item_brand", "scope", ",a,", "name", "BrandB");
        // Three brands means exactly one new one: BrandA is reused and the BrandB with the other
        // scope is left alone.
        assertEquals(3, MemoryStore.list("mdr_item_brand").size());
        assertEquals("C", newBrand.getString("status"));
        assertEquals(100000L, newBrand.getLong("org_id"));
        DynamicObject cat1 = one("mdr_item_class", "number", "C1", null, null);
        DynamicObject cat2 = one("mdr_item_class", "number", "C2", null, null);
        assertEquals(2, MemoryStore.list("mdr_item_class").size());
        // The expected values are level 2, no parent, not a leaf and the standard from the EC
        // admission, although the mall category C1 was saved with level 1.
        assertEquals(List.of(2, 0L, false, standard), List.of(cat1.getInt("level"), cat1.getLong("parent_id"),
                cat1.getBoolean("isleaf"), cat1.getLong("standard_id")));
        // C2 keeps its mall name and is expected one level deeper (3), under the C1 item class, as
        // a leaf.
        assertEquals(List.of("冰箱", 3, cat1.getLong("id"), true), List.of(cat2.getString("name"),
                cat2.getInt("level"), cat2.getLong("parent_id"), cat2.getBoolean("isleaf")));
        DynamicObject piece = one("bd_measureunits", "name", "个", null, null);
        DynamicObject group = one("bd_measureunitsgroup", "number", "SYS-DS", null, null);
        // A unit created for an unknown mall unit takes the number "DS-" plus its own id and joins
        // the SYS-DS unit group.
        assertEquals("DS-" + piece.getLong("id"), piece.getString("number"));
        assertEquals(group.getLong("id"), piece.getLong("group_id"));
        // The jd mapping for "个" now points at the new unit with result "1"; the sn mapping keeps
        // unit 0 and result "2".
        assertEquals(List.of(piece.getLong("id"), "1"), mapping("jd"));
        assertEquals(List.of(0L, "2"), mapping("sn"));

        long cat2Id = cat2.getLong("id");
        assertEquals(List.of(brandA, cat2Id, box), stored(goods[0]));
        assertEquals(List.of(newBrand.getLong("id"), cat2Id, piece.getLong("id")), stored(goods[1]));
        assertTrue(newBrand.getLong("id") != brandBOther);
        // The blank row is stored with brand, group and unit all 0.
        assertEquals(List.of(0L, 0L, 0L), stored(goods[2]));
    }

    @Test
    void mallGoodsChecksSkipEmptyInputBlankNamesAndUnknownCategories() {
        // Empty arrays must pass through all three helpers without creating anything.
        PbdMallGoodsServiceHelper.brandMapping(new DynamicObject[0]);
        PbdMallGoodsServiceHelper.categoryMapping(new DynamicObject[0]);
        PbdMallGoodsServiceHelper.unitAutoCreateAndMapping(new DynamicObject[0]);
        DynamicObject blank = PbdTestData.save(GOODS, "source", "jd", "brandname", "", "ecunit", " ");
        DynamicObject unknown = PbdTestData.save(GOODS, "source", "jd", "categorynumber", "C9");
        PbdMallGoodsServiceHelper.brandMapping(new DynamicObject[] {blank});
        PbdMallGoodsServiceHelper.unitAutoCreateAndMapping(new DynamicObject[] {blank});
        // The category C9 has no mall category behind it, so no item class may be created for it.
        PbdMallGoodsServiceHelper.categoryMapping(new DynamicObject[] {unknown});
        // only mall goods get units: another form is passed over
        DynamicObject notGoods = PbdTestData.save("pmm_unitmapping", "ecunit", "个");
        PbdMallGoodsServiceHelper.unitAutoCreateAndMapping(new DynamicObject[] {notGoods});

        for (String form : new String[] {"mdr_item_brand", "mdr_item_class", "bd_measureunits"}) {
            // The failing message names the form, so a leftover row points straight at the helper
            // that created it.
            assertTrue(MemoryStore.list(form).isEmpty(), form);
        }
        assertEquals(List.of(0L, 0L, 0L), stored(blank));
        assertEquals(List.of(0L, 0L, 0L), stored(unknown));
    }

    @Test
    void logisticsSupplierIsSavedAuditedRenamedAndFound() {
        Map<String, String> info = new HashMap<>();
        info.put("number", "L01");
        info.put("name", "SF Express");
        // A new logistics supplier is expected to be saved already audited and enabled, with the
        // remark "auto import".
        Long id = PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(info);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "pur_logsupplier");
        assertEquals(List.of("L01", "SF Express", "C", "1", "auto import"), List.of(saved.getString("number"),
                saved.getString("name"), saved.getString("status"), saved.getString("enable"), saved.getString("remark")));

        // This name differs only in case, so the record stays as it was and no trace is written.
        PbdLogSupplierInfoHelper.updateLogisticsSupplierInfo(id, "sf express");
        assertEquals("auto import", BusinessDataServiceHelper.loadSingle(id, "pur_logsupplier").getString("remark"));
        assertTrue(SRMStoreDataTraceHelper.getTraces().isEmpty());
        // A real name change rewrites the name, sets the remark to "auto update" and writes a
        // trace that carries the supplier id.
        PbdLogSupplierInfoHelper.updateLogisticsSupplierInfo(id, "SF Logistics");
        DynamicObject renamed = BusinessDataServiceHelper.loadSingle(id, "pur_logsupplier");
        assertEquals(List.of("SF Logistics", "auto update"), List.of(renamed.getString("name"), renamed.getString("remark")));
        assertEquals(id, SRMStoreDataTraceHelper.getTraces().get(0).get("id"));

        info.put("name", "Other");
        // Saving the same number again is expected to create a second record with a higher id, not
        // to update the first.
        Long second = PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(info);
        assertTrue(second > id);
        // A lookup by number returns the first record, id, even though a second one now shares the
        // number L01.
        assertEquals(id, PbdLogSupplierInfoHelper.getLogisticsSupplierIdForNumber("L01"));
        assertEquals(id, PbdLogSupplierInfoHelper.getLogisticsSupplierIdForName("SF Logistics"));
        // The old name no longer finds anything once the record has been renamed.
        assertNull(PbdLogSupplierInfoHelper.getLogisticsSupplierIdForName("SF Express"));
        assertNull(PbdLogSupplierInfoHelper.getLogisticsSupplierIdForNumber("L99"));
    }

    @Test
    void supplierChangeCompareMapsTheConfiguredFieldsAndRefusals() {
        DynamicObject bill = PbdTestData.save("srm_supplierchg", "org", 100000L);
        long link = PbdTestData.save("pbd_service_link", "name", "供应商变更").getLong("id");
        long otherLink = PbdTestData.save("pbd_service_link", "name", "停用环节").getLong("id");
        // Only this enabled programme for srm_supplierchg is expected to take part; the disabled
        // one below must add nothing to the map.
        long programme = PbdTestData.save("pbd_service_programme", "enable", "1", "operator", "input",
                "billentity", "srm_supplierchg", "link", link).getLong("id");
        long disabled = PbdTestData.save("pbd_service_programme", "enable", "0", "operator", "input",
                "billentity", "srm_supplierchg", "link", otherLink).getLong("id");
        // The rule config is tied to the programme through billid, and each outputsfieldmap row
        // pairs a bill field with its display name.
        DynamicObject config = PbdTestData.create("pbd_service_rule_config", "billid", programme);
        PbdTestData.row(config, "outputsfieldmap", "outputtargetfield", "name", "outputtargetfieldname", "供应商名称");
        PbdTestData.row(config, "outputsfieldmap", "outputtargetfield", "regcapital", "outputtargetfieldname", "注册资金");
        PbdTestData.save(config);
        DynamicObject offConfig = PbdTestData.create("pbd_service_rule_config", "billid", disabled);
        // The field "bank" belongs to the disabled programme, so it must not show up in the field
        // map.
        PbdTestData.row(offConfig, "outputsfieldmap", "outputtargetfield", "bank", "outputtargetfieldname", "银行");
        PbdTestData.save(offConfig);

        Map<String, Object> map = PbdChangeFieldCompareServiceHelper.getDataMap(bill);
        // The link name comes from the service link that the enabled programme points at.
        assertEquals("供应商变更", map.get("link"));
        assertEquals(Map.of("name", "供应商名称", "regcapital", "注册资本"), map.get("fieldmap"));
        // newData is the bill itself, matched here by id.
        assertEquals(bill.getLong("id"), ((DynamicObject) map.get("newData")).getLong("id"));

        // Once the rule stub refuses srm_supplierchg, the whole map comes back empty.
        BusinessRulesService.refuse("srm_supplierchg", "rule failed");
        assertTrue(PbdChangeFieldCompareServiceHelper.getDataMap(bill).isEmpty());
    }

    @Test
    void linkBillConfigMapsLinkAndBotpNodes() {
        long linkDef = PbdTestData.save("srm_linkdefine", "paramtypeclass", LINK_PARAM).getLong("id");
        long botpDef = PbdTestData.save("srm_linkdefine", "paramtypeclass", BOTP_PARAM).getLong("id");
        // The node name holds JSON with the source and target field keys, and its definition uses
        // the link parameter class.
        long linkNode = PbdTestData.save("pbd_linkbillnode", "number", "LN01",
                "name", "{\"originLinkFiledKey\":\"material\",\"targetLinkFiledKey\":\"billno\"}",
                "sourceentity_id", "pm_requirapplybill", "targetentity_id", "pm_purorderbill",
                "definelink", linkDef).getLong("id");
        long botpNode = PbdTestData.save("pbd_linkbillnode", "number", "LN02", "name", "{}",
                "sourceentity_id", "pm_requirapplybill", "targetentity_id", "pm_purorderbill",
                "definelink", botpDef).getLong("id");

        Map<String, String> expected = new HashMap<>();
        expected.put("id", String.valueOf(linkNode));
        expected.put("number", "LN01");
        expected.put("sourceentity", "pm_requirapplybill");
        expected.put("targetentity", "pm_purorderbill");
        expected.put("definelink", String.valueOf(linkDef));
        expected.put("sourceFiledKey", "material");
        expected.put("targetLinkFiledKey", "billno");
        // The source key material is expected back with the entry prefix billentry., while the
        // target key billno stays as it is.
        expected.put("fullSourceKey", "billentry.material");
        expected.put("fullTargetKey", "billno");
        assertEquals(expected, PbdBusinessTrackingDataHelper.parseLinkBillConfigMap(String.valueOf(linkNode)));

        expected.put("id", String.valueOf(botpNode));
        expected.put("number", "LN02");
        expected.put("definelink", String.valueOf(botpDef));
        // A node whose definition uses the BOTP parameter class is expected to give "id" for all
        // four link field keys, whatever its name JSON holds.
        for (String key : new String[] {"sourceFiledKey", "targetLinkFiledKey", "fullSourceKey", "fullTargetKey"}) {
            expected.put(key, "id");
        }
        assertEquals(expected, PbdBusinessTrackingDataHelper.parseLinkBillConfigMap(String.valueOf(botpNode)));
        // An id with no node behind it gives an empty map, not null.
        assertTrue(PbdBusinessTrackingDataHelper.parseLinkBillConfigMap("42").isEmpty());
    }

    @Test
    void costModelTreeAndLeafCounts() {
        // 1 > (2, 3 > (4, 5)); 6
        DynamicObject model = PbdTestData.create("test_costmodel");
        // Each pair is {id, pid}; a pid of 0 makes the row a root.
        long[][] rows = {{1, 0}, {2, 1}, {3, 1}, {4, 3}, {5, 3}, {6, 0}};
        for (long[] r : rows) {
            PbdTestData.row(model, "entryentity", "id", r[0], "pid", r[1], "serialnumber", "S" + r[0]);
        }
        PbdTestData.save(model);
        // The model is reloaded so the tree is built from the entry rows as stored.
        model = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "test_costmodel");

        List<CostModelEntryInfo> roots = PbdCostModelSpreadService.buildEntryTree(
                model.getDynamicObjectCollection("entryentity"), 3);
        // Roots keep their stored row order: S1, then S6.
        assertEquals(List.of("S1", "S6"), roots.stream().map(CostModelEntryInfo::getSerialnumber).collect(Collectors.toList()));
        CostModelEntryInfo top = roots.get(0);
        // S1 has the leaves S2, S4 and S5, so its count is 3; S6 has no children and counts
        // itself, so 1.
        assertEquals(List.of(3, 1), List.of(top.getLeafcount(), roots.get(1).getLeafcount()));
        // The expected 2 with the level 2 matches S2 and S3, the two nodes on that level under S1.
        assertEquals(2, PbdCostModelSpreadService.countLeaves(top, 2));
        kd.scm.pbd.business.CostModelEntryInfo s3 = top.getChildren().get(1);
        // S3 is on level 2, is not a leaf and has two leaves below it (S4, S5); its children are
        // on level 3.
        assertEquals(List.of("S3", 2, false, 2), List.of(s3.getSerialnumber(), s3.getLevel(), s3.isLeaf(), s3.getLeafcount()));
        assertEquals(List.of(3, true), List.of(s3.getChildren().get(0).getLevel(), s3.getChildren().get(0).isLeaf()));
        // All nodes come back depth-first, each parent before its children and the roots in row
        // order.
        assertEquals(List.of("S1", "S2", "S3", "S4", "S5", "S6"), PbdCostModelSpreadService
                .getAllnodes(model.getDynamicObjectCollection("entryentity"), 3).stream()
                .map(CostModelEntryInfo::getSerialnumber).collect(Collectors.toList()));
    }

    /**
     * Loads one row of form matching field = value, and also field2 = value2 when field2 is not
     * null.
     */
    private static DynamicObject one(String form, String field, Object value, String field2, Object value2) {
        QFilter filter = new QFilter(field, "=", value);
        if (field2 != null) {
            filter.and(field2, "=", value2);
        }
        return BusinessDataServiceHelper.loadSingle(form, filter.toArray());
    }

    /**
     * The unit id and mapping result of the "个" mapping row on the given platform.
     */
    private static List<Object> mapping(String platform) {
        DynamicObject m = one("pmm_unitmapping", "platform", platform, "ecunit", "个");
        return List.of(m.getLong("unit_id"), m.getString("mappingresult"));
    }

    /**
     * Reloads the goods row so the assertions see the stored brand, group and unit ids, not the
     * in-memory object.
     */
    private static List<Long> stored(DynamicObject goods) {
        DynamicObject g = BusinessDataServiceHelper.loadSingle(goods.getPkValue(), GOODS);
        return List.of(g.getLong("brandid_id"), g.getLong("group_id"), g.getLong("unitid_id"));
    }
}
