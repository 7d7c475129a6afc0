// Stand-in for the platform's database service: fresh ids drawn from the store's one sequence.
package kd.bos.servicehelper;

import kd.bos.stub.MemoryStore;

public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
