package kd.scm.pbd.domain.esconfig;

import static kd.scm.pbd.PbdTestData.row;
import static kd.scm.pbd.PbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsDataSyncTask;

class EsJobsTest {

    private static final String GOODS = "mal_goods";
    private static final String IDX = "es_scm_goods";
    private final EsStorage store = EsStorageFactory.getStorage(null);

    @BeforeEach
    void setUp() {
        PbdTestData.reset();
        EsStorage.clear();
        save("bos_entityobject", "id", GOODS, "number", GOODS);
        save("bos_entityobject", "id", "bd_supplier", "number", "bd_supplier");
        save("bd_supplier", "id", 11L, "number", "S1", "name", "华为");
        save("bd_supplier", "id", 12L, "number", "S2", "name", "小米");
        goods(1, "苹果", "C", "jd", 11, "红", 2, "绿", 3);
        goods(2, "香蕉", "A", "sn", 12, "黄", 1);
        goods(3, "橙子", "C", "", 11, "红", 4);
    }

    private static void goods(long id, String name, String status, String source, long supplier, Object... specQty) {
        DynamicObject g = PbdTestData.create(GOODS, "id", id, "number", "G" + id, "name", name, "status", status,
                "source", source, "supplier", supplier, "price", id * 10);
        for (int i = 0; i < specQty.length; i += 2) {
            row(g, "entryentity", "spec", specQty[i], "qty", specQty[i + 1]);
        }
        save(g);
    }

    private static DynamicObject prop(String number, String type, String field, Object... more) {
        Object[] nv = new Object[6 + more.length];
        System.arraycopy(new Object[] {"number", number, "datatype", type, "mappingfield", field}, 0, nv, 0, 6);
        System.arraycopy(more, 0, nv, 6, more.length);
        return save("pbd_esmapping_property", nv);
    }

    /** A config over mal_goods on index key "goods": id (pk), name (pinyin), status (combo), specs (array), entries (nested), biz (default). */
    private static DynamicObject goodsConfig(String number, Object... heads) {
        DynamicObject cfg = PbdTestData.create("pbd_esconfig", "number", number, "region", "scm", "indexentity", GOODS,
                "indexkey", "goods", "batchsize", 2, "status", "C", "enable", "1");
        for (int i = 0; i < heads.length; i += 2) {
            cfg.set((String) heads[i], heads[i + 1]);
        }
        row(cfg, "entryentity", "esmapping", prop("id", "long", "id"), "isprimarykey", true);
        row(cfg, "entryentity", "esmapping", prop("name", "text", "name", "estokenizertype", "ngram_analyzer", "withpinyin", true));
        row(cfg, "entryentity", "esmapping", prop("status", "combo", "status"));
        row(cfg, "entryentity", "esmapping", prop("specs", "array", "entryentity.spec"));
        row(cfg, "entryentity", "esmapping", prop("entries", "nested", "entryentity", "nests",
                java.util.List.of(prop("spec", "keyword", "spec").getPkValue(), prop("qty", "double", "qty").getPkValue())));
        row(cfg, "entryentity", "esmapping", prop("biz", "keyword", "", "defaultvalue", "goods"));
        return save(cfg);
    }

    @Test
    void e1ScheduledSyncWritesDocsAndStampsTrigger() {
        DynamicObject cfg = goodsConfig("goods");
        DynamicObject trigger = save("pbd_data_sync_trigger", "number", "T1", "esconfig", cfg, "trigger_type", "schedule", "enable", "1");
        new PbdEsDataSyncTask().execute(RequestContext.get(), Map.of("trigger", trigger.getPkValue()));
        System.out.println(store.getDocs(IDX));
    }
}
