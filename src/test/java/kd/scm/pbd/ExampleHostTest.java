/*
 * Runs ExampleHost's main the way a command line would, passing a data file, the word task, a task
 * class and a trigger argument. The test then checks the captured console text for the answer, the
 * changed trigger row, the synced count and the stored search document.
 */
package kd.scm.pbd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.host.ExampleHost;
import kd.scm.common.es.storage.EsStorage;

class ExampleHostTest {

    /**
     * Both in-memory stores are cleared before each run, so records left by other tests cannot
     * change the counts checked below.
     */
    @BeforeEach
    void setUp() {
        PbdTestData.reset();
        EsStorage.clear();
    }

    @Test
    void runsTheSyncTaskOfTheExampleDataFile() throws Exception {
        String out = run("stubs/example/es-sync.json", "task",
                "kd.scm.pbd.domain.model.esconfig.schedule.PbdEsDataSyncTask", "trigger=41");
        assertTrue(out.contains("answer: \"done\""), out);
        assertTrue(out.contains("changed pbd_data_sync_trigger 41: "), out);
        assertTrue(out.contains("\"total_count\":1"), out);
        assertTrue(out.contains("search store: {\"es_scm_goods\":{\"1\":"), out);
        assertTrue(out.contains("\"name_py\":[\"xigua\",\"xg\"]"), out);
    }

    private static String run(String... args) throws Exception {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so later tests still
        // print to the console even when main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            ExampleHost.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
