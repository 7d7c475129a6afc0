/*
 * Exercises the search-index jobs end to end against seeded goods, suppliers and config rows, with
 * every write landing in the in-memory store read back through `store`. Helpers build mapping
 * properties, configs and triggers as name/value pairs and persist them through `PbdTestData`.
 * Each test then drives one entry point: the scheduled sync task, the inspection task, the event
 * plugin, the config service or the supplier-name extension. The tests then check the resulting
 * documents, mappings, settings and trigger counters. `setUp` must run first, because both the row
 * store and the search store hold static state that carries over between tests.
 */
package kd.scm.pbd.domain.esconfig;

import static kd.scm.pbd.PbdTestData.row;
import static kd.scm.pbd.PbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.BizEsErrorCode;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.es.service.PbdEsDataSyncExtensionService;
import kd.scm.pbd.domain.model.esconfig.DefaultEsAggResultConverter;
import kd.scm.pbd.domain.model.esconfig.DefaultEsTargetDynConverter;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;
import kd.scm.pbd.domain.model.esconfig.TermsEsAggHandler;
import kd.scm.pbd.domain.model.esconfig.event.PbdEsDataSyncEventServicePlugin;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsDataSyncTask;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsInspectionTask;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/** Search-index jobs: configs over mal_goods rows, synced into the in-memory search store. */
class EsJobsTest {

    /**
     * Entity whose rows become documents; the trigger events and the aggregation rows name it too.
     */
    private static final String GOODS = "mal_goods";
    /**
     * Index name the asserts expect for region "scm" with index key "goods"; the goods2 and
     * bynumber configs likewise expect es_scm_goods2 and es_scm_bynumber.
     */
    private static final String IDX = "es_scm_goods";
    /**
     * Read side for the assertions; the tests depend on the service writing to this same "scm"
     * storage.
     */
    private final EsStorage store = EsStorageFactory.getStorage("scm");
    private final EsConfigService svc = PbdDomainServiceFactory.serviceOf(EsConfigService.class, "scm");

    /**
     * Both resets are static, so skipping them would leak documents, indexes and rows from the
     * previous test. Goods 1 and 3 are status C and goods 2 is status A, which the filter test
     * relies on. Goods 3 has an empty source, and goods 1 is the only one with two spec rows.
     */
    @BeforeEach
    void setUp() {
        PbdTestData.reset();
        EsStorage.clear();
        save("bos_entityobject", "id", GOODS, "number", GOODS);
        save("bos_entityobject", "id", "bd_supplier", "number", "bd_supplier");
        save("bd_supplier", "id", 11L, "number", "S1", "name", "华为");
        save("bd_supplier", "id", 12L, "number", "S2", "name", "小米");
        goods(1, "西瓜", "C", "jd", 11, "红", 2, "绿", 3);
        goods(2, "香蕉", "A", "sn", 12, "黄", 1);
        goods(3, "橙子", "C", "", 11, "红", 4);
    }

    /**
     * Price is id times ten, so goods 3 is expected at 30. `specQty` alternates spec and quantity,
     * and each pair adds one entry row; an odd count throws on the missing quantity.
     */
    private static void goods(long id, String name, String status, String source, long supplier, Object... specQty) {
        DynamicObject g = PbdTestData.create(GOODS, "id", id, "number", "G" + id, "name", name, "status", status,
                "source", source, "supplier", supplier, "price", id * 10);
        for (int i = 0; i < specQty.length; i += 2) {
            row(g, "entryentity", "spec", specQty[i], "qty", specQty[i + 1]);
        }
        save(g);
    }

    private static DynamicObject prop(String number, String type, String field, Object... more) {
        // The copy pads the three fixed pairs with nulls up to the full length, and the arraycopy
        // then fills the tail. For example, two extra pairs give a ten-slot array.
        Object[] nv = Arrays.copyOf(new Object[] {"number", number, "datatype", type, "mappingfield", field}, 6 + more.length);
        System.arraycopy(more, 0, nv, 6, more.length);
        return save("pbd_esmapping_property", nv);
    }

    /**
     * The default batch size of 2 is what makes the paging cases split goods across pages. The
     * extra heads are applied after the defaults, so they override them.
     */
    private static DynamicObject config(String number, String entity, Object... heads) {
        return fill(PbdTestData.create("pbd_esconfig", "number", number, "region", "scm", "indexentity", entity,
                "batchsize", 2, "status", "C", "enable", "1"), heads);
    }

    /**
     * Expects name/value pairs with String names; an odd count throws on the missing value.
     */
    private static DynamicObject fill(DynamicObject cfg, Object... heads) {
        for (int i = 0; i < heads.length; i += 2) {
            cfg.set((String) heads[i], heads[i + 1]);
        }
        return cfg;
    }

    /**
     * Mapping rows are appended in call order, and the index mapping asserts that order later.
     */
    private static void map(DynamicObject cfg, DynamicObject prop, boolean pk) {
        row(cfg, "entryentity", "esmapping", prop, "isprimarykey", pk);
    }

    /** On index key "goods": id (pk), name (pinyin), status (combo), specs (array), entries (nested), biz (default). */
    private static DynamicObject goodsConfig(String number, Object... heads) {
        // `fill` runs after the index key is set, so callers can override "indexkey", as the
        // goods2 config does.
        DynamicObject cfg = config(number, GOODS, "indexkey", "goods");
        fill(cfg, heads);
        map(cfg, prop("id", "long", "id"), true);
        map(cfg, prop("name", "text", "name", "estokenizertype", "ngram_analyzer", "withpinyin", true), false);
        map(cfg, prop("status", "combo", "status"), false);
        map(cfg, prop("specs", "array", "entryentity.spec"), false);
        // The nested property refers to its sub-properties by primary key, so they are saved as
        // separate property rows first.
        map(cfg, prop("entries", "nested", "entryentity", "nests",
                List.of(prop("spec", "keyword", "spec").getPkValue(), prop("qty", "double", "qty").getPkValue())), false);
        // Blank mapping field with a default value: every document gets "goods", and the property
        // is absent from the selected head fields.
        map(cfg, prop("biz", "keyword", "", "defaultvalue", "goods"), false);
        return save(cfg);
    }

    /** An update-mode config under the parent: id (pk) and price, plus the given properties. */
    private static DynamicObject priceConfig(DynamicObject parent, DynamicObject... more) {
        // Every call reuses the number "goodsprice" and sets no index key. The config resolves to
        // the parent's index, as `configModelForSearch` asserts.
        DynamicObject cfg = config("goodsprice", GOODS, "parentesconfig", parent);
        map(cfg, prop("id", "long", "id"), true);
        map(cfg, prop("price", "double", "price"), false);
        for (DynamicObject p : more) {
            map(cfg, p, false);
        }
        return save(cfg);
    }

    /**
     * Builds the model from the saved id, so it reflects whatever was last persisted for that
     * config.
     */
    private static EsConfig es(DynamicObject cfg) {
        return new EsConfig(cfg.getLong("id"));
    }

    /**
     * The number is built from type and events, for example "Teventsave" for an event trigger on
     * save.
     */
    private static DynamicObject trigger(DynamicObject cfg, String type, String events) {
        return save("pbd_data_sync_trigger", "number", "T" + type + events, "esconfig", cfg, "trigger_type", type,
                "events", events, "enable", "1");
    }

    /**
     * Fresh load, needed to see counters and timestamps stamped by the jobs instead of the stale
     * in-test object.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    private Map<String, Object> doc(String id) {
        return store.getDoc(IDX, id);
    }

    /**
     * Drops order so the pinyin variants compare regardless of emission order; throws
     * ClassCastException if the value is not a List.
     */
    private static Set<Object> set(Object list) {
        return new HashSet<>((List<?>) list);
    }

    private static Map<String, Object> entry(String spec, int qty) {
        // Quantities compare as BigDecimal, and BigDecimal equality includes scale, so
        // valueOf(int) with scale 0 is what the documents must hold.
        return Map.of("spec", spec, "qty", BigDecimal.valueOf(qty));
    }

    /**
     * Goods 4 brings the joined rows to 2+1+1+3 = 7. Its three spec rows exceed a batch of 2, yet
     * its entries list still holds all three in row order. The trigger counter goes from 0 to 1
     * after one scheduled run.
     */
    @Test
    void scheduledSyncWritesEachRowsDocThenUpdatesUnderTheParent() {
        goods(4, "葡萄", "C", "", 11, "紫", 1, "绿", 2, "红", 3);
        DynamicObject cfg = goodsConfig("goods");
        DynamicObject trigger = trigger(cfg, "schedule", "");
        new PbdEsDataSyncTask().execute(RequestContext.get(), Map.of("trigger", trigger.getPkValue()));

        // batch size 2 over 7 joined rows: pages cut goods 1, 3 and 4 (which has more rows than a page), every doc is whole
        assertEquals(List.of("1", "2", "3", "4"), List.copyOf(store.getDocs(IDX).keySet()));
        assertEquals(List.of(entry("紫", 1), entry("绿", 2), entry("红", 3)), doc("4").get("entries"));
        Map<String, Object> g1 = doc("1");
        assertEquals(Set.of("xigua", "xg"), set(g1.remove("name_py")));
        assertEquals(Map.of("id", 1L, "name", "西瓜", "status", "C", "status_name", "已审核", "specs", List.of("红", "绿"),
                "entries", List.of(entry("红", 2), entry("绿", 3)), "biz", "goods"), g1);
        assertEquals("暂存", doc("2").get("status_name"));
        assertEquals(List.of(entry("黄", 1)), doc("2").get("entries"));
        assertEquals(1, reload(trigger).getInt("total_count"));

        // a config with a parent updates the parent's docs in place
        DynamicObject priceTrigger = trigger(priceConfig(cfg), "schedule", "");
        new PbdEsDataSyncTask().execute(RequestContext.get(), Map.of("trigger", priceTrigger.getPkValue()));
        // Goods 3 price is 3 × 10 = 30, while its name from the earlier full sync survives the
        // partial update.
        assertEquals(BigDecimal.valueOf(30), doc("3").get("price"));
        assertEquals("橙子", doc("3").get("name"));

        // a trigger without a config does nothing and is not stamped
        DynamicObject empty = save("pbd_data_sync_trigger", "number", "T0", "trigger_type", "schedule");
        new PbdEsDataSyncTask().execute(RequestContext.get(), Map.of("trigger", empty.getPkValue()));
        assertEquals(0, reload(empty).getInt("total_count"));
        assertNull(reload(empty).getDate("trigged_time"));
    }

    /**
     * Three runs share one trigger. The first dispatches only the seeded upgrade job and does not
     * stamp the trigger. The second initialises the index without loading data, and the third
     * rebuilds it after the mapping change. The counter therefore ends at 2, not 3.
     */
    @Test
    void inspectionUpgradesOnceThenRebuildsAnIndexWhoseMappingFails() {
        save("sch_job", "id", "4CL+MS4WALDU", "number", "es7", "enable", "1");
        save("sch_schedule", "id", "4CL04BH7NQFU", "job", "4CL+MS4WALDU", "status", "1");
        DynamicObject cfg = goodsConfig("goods");
        DynamicObject evt = trigger(cfg, "event", "save");
        DynamicObject self = save("pbd_data_sync_trigger", "number", "INSPECT", "trigger_type", "schedule");
        Map<String, Object> params = Map.of("trigger", self.getPkValue());

        // first run: the upgrade job is dispatched under its schedule and both are disabled; nothing else
        new PbdEsInspectionTask().execute(RequestContext.get(), params);
        DynamicObject log = QueryServiceHelper.queryOne("sch_tasklog_details", "job,schedule,status", null);
        assertEquals(List.of("4CL+MS4WALDU", "4CL04BH7NQFU", "DISPATCHED"),
                List.of(log.get("job"), log.get("schedule"), log.get("status")));
        assertEquals("0", BusinessDataServiceHelper.loadSingle("4CL04BH7NQFU", "sch_schedule").getString("status"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle("4CL+MS4WALDU", "sch_job").getString("enable"));
        assertEquals(0, reload(self).getInt("total_count"));
        assertEquals(List.of(), store.getIndexNames());

        // second run: every enabled config is initialised (no data sync when that succeeds)
        new PbdEsInspectionTask().execute(RequestContext.get(), params);
        assertEquals(Map.of(), store.getDocs(IDX));
        assertEquals(Set.of(IDX), new HashSet<>(store.getIndexNames()));

        // the mapping changes type, so initialisation fails: the index is dropped, rebuilt and synced again
        store.batchSave(IDX, "_doc", new EsBatchValue[] {new EsBatchValue("9", new EsPropertyValue[0])});
        DynamicObject name = BusinessDataServiceHelper.loadSingle("pbd_esmapping_property",
                new QFilter[] {new QFilter("number", "=", "name")});
        name.set("datatype", "keyword");
        save(name);
        new PbdEsInspectionTask().execute(RequestContext.get(), params);
        assertEquals(Set.of("1", "2", "3"), store.getDocs(IDX).keySet());
        assertEquals(Map.of("type", "keyword"), properties().get("name"));
        assertEquals(2, reload(self).getInt("total_count"));
        // Rebuilding after the failed initialisation leaves the event trigger enabled.
        assertEquals("1", reload(evt).getString("enable"));
    }

    /**
     * Unwraps the mapping as index name → "properties" map; the casts fail if the store returns
     * another shape.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> properties() {
        return (Map<String, Object>) ((Map<String, Object>) store.getIndexMapping(new String[] {IDX}).get(IDX)).get("properties");
    }

    /**
     * Only the first trigger names save and delete. The audit event for goods 2 matches neither
     * trigger, so no document 2 appears. The handler returns null for a handled event.
     */
    @Test
    void eventsSyncSavedGoodsAndDeleteRemovedOnes() {
        DynamicObject trigger = trigger(goodsConfig("goods"), "event", "save,delete");
        DynamicObject blank = trigger(goodsConfig("goods2", "indexkey", "goods2"), "event", "");
        PbdEsDataSyncEventServicePlugin plugin = new PbdEsDataSyncEventServicePlugin();

        // One save event carrying two keys syncs both goods in one call.
        assertNull(plugin.handleEvent(new EntityEvent(GOODS, "save", List.of("1", "3"))));
        assertEquals(Set.of("1", "3"), store.getDocs(IDX).keySet());
        assertEquals("橙子", doc("3").get("name"));
        plugin.handleEvent(new EntityEvent(GOODS, "delete", List.of("1")));
        plugin.handleEvent(new EntityEvent(GOODS, "audit", List.of("2")));
        assertEquals(Set.of("3"), store.getDocs(IDX).keySet());
        // only the trigger whose events name the operation is stamped; the one with blank events never syncs
        assertEquals(2, reload(trigger).getInt("total_count"));
        assertEquals(0, reload(blank).getInt("total_count"));
        assertFalse(store.isIndexExist("es_scm_goods2"));
    }

    /**
     * The child config is on supplier rows but handled by its parent, so its primary-key property
     * "supplier" is appended last in the parent's mapping. Derived fields precede their source
     * field: name_py before name, status_name before status.
     */
    @Test
    void indexAdministration() {
        DynamicObject cfg = goodsConfig("goods");
        // Index parameters are typed by "paramtype": 20000 is expected back as an int and "1s" as
        // text.
        row(cfg, "indexparamentry", "paramname", "max_result_window", "paramtype", "int", "paramvalue", "20000");
        row(cfg, "indexparamentry", "paramname", "refresh_interval", "paramtype", "text", "paramvalue", "1s");
        save(cfg);
        DynamicObject child = config("goodssupplier", "bd_supplier", "parentesconfig", cfg, "ishandlebyparent", true);
        map(child, prop("supplier", "long", "id"), true);
        save(child);
        EsConfig es = es(cfg);
        svc.initIndex(es);

        // the index also maps the properties of the children written into it
        Map<String, Object> props = properties();
        assertEquals(List.of("id", "name_py", "name", "status_name", "status", "specs", "entries", "biz", "supplier"),
                List.copyOf(props.keySet()));
        assertEquals(Map.of("type", "text", "analyzer", "ngram_analyzer"), props.get("name"));
        assertEquals(Map.of("type", "keyword"), props.get("status"));
        assertEquals(Map.of("type", "keyword"), props.get("specs"));
        assertEquals(Map.of("type", "nested", "properties", Map.of("spec", Map.of("type", "keyword"), "qty", Map.of("type", "double"))),
                props.get("entries"));
        assertEquals(props, ((Map<?, ?>) svc.getIndexMapping(es).get(IDX)).get("properties"));
        Map<?, ?> settings = (Map<?, ?>) svc.getIndexSetting(es);
        // Shard, replica and ngram-diff values come from the service defaults, and the two extra
        // settings come from the parameter rows above.
        assertEquals(List.of(1, 0, 8, 20000, "1s"), List.of(settings.get("number_of_shards"), settings.get("number_of_replicas"),
                settings.get("max_ngram_diff"), settings.get("max_result_window"), settings.get("refresh_interval")));
        assertEquals("ngram", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) settings.get("analysis")).get("tokenizer")).get("ngram_tokenizer")).get("type"));
        // Only the named setting changes; reading back confirms the store applied it.
        svc.updateIndexSetting(es, Map.of("refresh_interval", "30s"));
        assertEquals("30s", ((Map<?, ?>) svc.getIndexSetting(es)).get("refresh_interval"));

        // a property whose type changed cannot be mapped again
        DynamicObject qty = BusinessDataServiceHelper.loadSingle("pbd_esmapping_property", new QFilter[] {new QFilter("number", "=", "qty")});
        // Changing qty from double to long inside the existing nested mapping makes
        // re-initialisation fail with the ES error code rather than remap.
        qty.set("datatype", "long");
        save(qty);
        KDBizException e = assertThrows(KDBizException.class, () -> svc.initIndex(es(cfg)));
        assertSame(BizEsErrorCode.esException, e.getErrorCode());

        // After deletion the mapping reads as an empty map and the settings as null.
        svc.delIndex(es);
        assertEquals(Map.of(), svc.getIndexMapping(es));
        assertNull(svc.getIndexSetting(es));
    }

    @Test
    void syncFiltersWritesChildDocsAndRunsTheExtensions() {
        // Admits platform "jd" for supplier 12. Goods 1 (source jd, supplier 11) is therefore
        // expected to carry supplier 12's name, while its supplier number still comes from the
        // child join on supplier 11.
        save("pmm_ecadmit", "platform", "jd", "malsupplier", 12L);
        // The filter keeps status C only, so goods 2 (status A) is left out: total 2, success 2,
        // no errors.
        DynamicObject cfg = goodsConfig("es_goods_ec", "filtercondition", "{\"filterRow\":[{\"leftBracket\":\"\",\"fieldName\":\"status\","
                + "\"compareType\":\"EQUAL\",\"value\":[{\"value\":\"C\"}],\"rightBracket\":\"\",\"logic\":\"0\"}]}");
        map(cfg, prop("source", "keyword", "source"), false);
        map(cfg, prop("suppliername", "keyword", "suppliername"), false);
        map(cfg, prop("supplier", "long", "supplier"), false);
        save(cfg);
        DynamicObject child = config("goodssupplier", "bd_supplier", "parentesconfig", cfg, "ishandlebyparent", true);
        map(child, prop("supplier", "long", "id"), true);
        map(child, prop("suppliernumber", "keyword", "number"), false);
        save(child);

        EsSyncResult res = svc.dataSync(es(cfg));
        assertEquals(List.of(2, 2, List.of()), List.of(res.getTotal(), res.getSuccessCount(), res.getErrorInfos()));
        assertEquals(Set.of("1", "3"), store.getDocs(IDX).keySet());
        // the supplier-name extension names goods 1 by its platform; goods 3 has no platform
        assertEquals(List.of("小米", "S1", 11L), List.of(doc("1").get("suppliername"), doc("1").get("suppliernumber"), doc("1").get("supplier")));
        assertEquals(List.of("", "S1"), List.of(doc("3").get("suppliername"), doc("3").get("suppliernumber")));

        // by business keys the config's filter is replaced
        svc.dataSyncByBusinessKeys(es(cfg), List.of("2"));
        assertEquals("S2", doc("2").get("suppliernumber"));
        // a child is only synced through its parent
        assertThrows(KDBizException.class, () -> svc.dataSync(es(child)));
        // a config keyed by another field than id fills its arrays by that key
        DynamicObject byNumber = config("bynumber", GOODS, "indexkey", "bynumber");
        map(byNumber, prop("number", "keyword", "number"), true);
        map(byNumber, prop("specs", "array", "entryentity.spec"), false);
        svc.dataSync(es(save(byNumber)));
        assertEquals(List.of("红", "绿"), store.getDoc("es_scm_bynumber", "G1").get("specs"));

        // update mode: a page holding a goods without a doc is reported, the other pages are written
        store.bulkDelete(IDX, "_doc", List.of("2"));
        res = svc.dataUpdate(es(priceConfig(cfg)));
        assertEquals(List.of(3, 2, List.of("curPage:2,document missing: [2]")), List.of(res.getTotal(), res.getSuccessCount(), res.getErrorInfos()));
        assertEquals(List.of(BigDecimal.valueOf(10), BigDecimal.valueOf(30)), List.of(doc("1").get("price"), doc("3").get("price")));
    }

    /**
     * Runs the document-level service calls in order on a freshly synced index. Partial updates
     * change only the given properties: status stays C after the name update.
     */
    @Test
    void documentsDeletedUpdatedAndUpdatedByQuery() {
        DynamicObject cfg = goodsConfig("goods");
        svc.dataSync(es(cfg));
        svc.delDataByBusinessKeys(es(cfg), List.of("2"));
        assertEquals(Set.of("1", "3"), store.getDocs(IDX).keySet());
        svc.updateIndexDoc(es(cfg), List.of(new EsBatchValue("1", new EsPropertyValue[] {new EsPropertyValue("name", "大西瓜")})));
        assertEquals(List.of("大西瓜", "C"), List.of(doc("1").get("name"), doc("1").get("status")));
        // The query matches status C, so goods 1 and 3 get the new biz value and goods 2 is
        // already gone.
        svc.updateByQuery(es(cfg), List.of(new EsFilterField("status", "=", new Object[] {"C"})),
                new EsPropertyValue[] {new EsPropertyValue("biz", "sale")});
        assertEquals(List.of("sale", "sale"), List.of(doc("1").get("biz"), doc("3").get("biz")));

        // update mode: a delete clears the config's own properties on the docs holding the business key
        EsConfig price = es(priceConfig(cfg, prop("businesskey", "long", "id")));
        svc.dataUpdate(price);
        assertEquals(List.of(3L, BigDecimal.valueOf(30)), List.of(doc("3").get("businesskey"), doc("3").get("price")));
        svc.delDataByBusinessKeys(price, List.of("3"));
        Map<String, Object> g3 = doc("3");
        assertEquals(Arrays.asList(3L, null, null, "橙子"), Arrays.asList(g3.get("id"), g3.get("businesskey"), g3.get("price"), g3.get("name")));
        assertEquals(BigDecimal.valueOf(10), doc("1").get("price"));
    }

    /**
     * Reads the model derived from a config. Aggregations come only from filled agg rows, so the
     * blank row adds nothing and "source" is never attached. Sort rows default to ascending when
     * no direction is set, and parameter values are converted by their declared type.
     */
    @Test
    void configModelForSearch() {
        DynamicObject terms = save("pbd_esaggtype", "number", "terms", "aggtypehandler", TermsEsAggHandler.class.getName());
        DynamicObject byStatus = save("pbd_esaggregation", "number", "status", "indexentity", GOODS, "esaggtype", terms);
        save("pbd_esaggregation", "number", "source", "indexentity", GOODS, "esaggtype", terms);
        DynamicObject cfg = goodsConfig("goods", "esoutput", save("pbd_esoutput", "number", "out"));
        row(cfg, "aggentry", "esaggregation", byStatus);
        row(cfg, "aggentry");
        row(cfg, "essortentry", "espropertysortnumber", "id", "essortby", "desc");
        row(cfg, "essortentry", "espropertysortnumber", "qty", "espropertynestsnumber", "entries", "script", "doc['qty']");
        row(cfg, "essortentry", "espropertysortnumber", "name", "essortby", "asc");
        row(cfg, "indexparamentry", "paramname", "a", "paramtype", "long", "paramvalue", "7");
        row(cfg, "indexparamentry", "paramname", "b", "paramtype", "json", "paramvalue", "{\"x\":1}");
        EsConfig es = es(save(cfg));

        assertEquals(IDX, es.getIndexName());
        assertEquals(IDX, es(priceConfig(cfg)).getIndexName());
        assertArrayEquals(new String[] {"id", "name_py", "name", "status_name", "status", "specs", "entries", "biz"}, es.getDefaultSearchFields());
        // Nested and array mappings add their entry field and sub-fields, while "biz" is missing
        // because its mapping field is blank.
        assertEquals("id,name,status,entryentity,entryentity.spec,entryentity.qty", es.getSelectHeadFields());
        assertEquals(List.of("entryentity.spec"), es.getArraySelectFields());
        assertEquals(List.of("id", "id", 2), List.of(es.getPrimaryKeyField(), es.getEsPrimaryKeyField(), es.getBatchSize()));

        List<AggregationBuilder> aggs = es.getAggregationBuilders();
        assertEquals(1, aggs.size());
        assertEquals(List.of("status", "status"), List.of(aggs.get(0).getName(), ((TermsAggregationBuilder) aggs.get(0)).field()));
        assertEquals(Set.of("status"), es.getAggKeyResultConverterMap().keySet());
        assertInstanceOf(DefaultEsAggResultConverter.class, es.getAggKeyResultConverterMap().get("status"));
        assertInstanceOf(DefaultEsTargetDynConverter.class, es.getEsTargetDynConverter());

        List<EsSortField> sorts = es.getEsSort();
        assertEquals(Arrays.asList("id", false, null), Arrays.asList(sorts.get(0).getProperty(), sorts.get(0).isAsc(), sorts.get(0).getScript()));
        assertEquals(List.of("entries", true, "doc['qty']"), List.of(sorts.get(1).getNest(), sorts.get(1).isAsc(), sorts.get(1).getScript()));
        assertEquals(true, sorts.get(2).isAsc());
        // Type "long" yields 7L, and type "json" is parsed into a map.
        assertEquals(Map.of("a", 7L, "b", Map.of("x", 1)), es.getIndexParameterSettings());
        // An unknown combo value gives null rather than an error.
        assertEquals(Arrays.asList("已提交", null), Arrays.asList(es.getComboName("status", "B"), es.getComboName("status", "X")));
    }

    /**
     * Values are ordered source then suppliername. The extension test reads slot [1] as the
     * supplier name.
     */
    private static EsBatchValue goodsDoc(String id, String source, String supplierName) {
        return new EsBatchValue(id, new EsPropertyValue[] {new EsPropertyValue("source", source),
                new EsPropertyValue("suppliername", supplierName)});
    }

    /**
     * Admissions: jd maps to supplier 11, self to supplier 12, and sn has no supplier. Only the
     * config numbered es_goods_ec is rewritten, in place, and the same array is returned. A null
     * source leaves the name unchanged.
     */
    @Test
    void supplierNameExtensionNamesGoodsByPlatform() {
        save("pmm_ecadmit", "platform", "jd", "malsupplier", 11L);
        save("pmm_ecadmit", "platform", "self", "malsupplier", 12L);
        save("pmm_ecadmit", "platform", "sn");
        EsBatchValue[] docs = {goodsDoc("1", "jd", "x"), goodsDoc("2", "sn", "x"), goodsDoc("3", "self", "x"), goodsDoc("4", null, "x")};
        PbdEsDataSyncExtensionService ext = PbdBusinessFactory.serviceOf(PbdEsDataSyncExtensionService.class, "EC_SUPPLIER_NAME");

        // other configs pass unchanged
        ext.beforeEsDataSync(docs, new EsConfig(PbdTestData.create("pbd_esconfig", "number", "goods")));
        assertEquals("x", docs[0].getValues()[1].getValue());
        // mapped platform -> its supplier's name; the self platform and blank names are not mapped -> the platform's name
        assertSame(docs, ext.beforeEsDataSync(docs, new EsConfig(PbdTestData.create("pbd_esconfig", "number", "es_goods_ec"))));
        assertEquals(List.of("华为", "苏宁易购", "自营商城", "x"), Arrays.stream(docs).map(d -> d.getValues()[1].getValue()).toList());
        // Another extension key returns the array as is, even with a null config.
        assertSame(docs, PbdBusinessFactory.serviceOf(PbdEsDataSyncExtensionService.class, "OTHER").beforeEsDataSync(docs, null));
    }
}
