/*
 * Tests the ID producer in two ways. Four parallel tasks draw 50,000 IDs each and check that the
 * IDs rise within each task and are all distinct. The constructor must also reject worker or
 * data-center IDs outside five bits.
 */
package shz.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import shz.PRException;

class SFIdProducerTest {
    private static IdInfo info(long workerId, long dataCenterId) {
        IdInfo info = new IdInfo();
        info.setWorkerId(workerId);
        info.setDataCenterId(dataCenterId);
        return info;
    }

    @Test
    void idsRiseAndNeverRepeatAcrossThreads() {
        SFIdProducer producer = new SFIdProducer(info(31, 31));
        ConcurrentLinkedQueue<Long> ids = new ConcurrentLinkedQueue<>();
        IntStream.range(0, 4).parallel().forEach(t -> {
            long last = 0;
            for (int i = 0; i < 50_000; ++i) {
                long id = producer.next();
                assertTrue(id > last);
                last = id;
                ids.add(id);
            }
        });
        assertEquals(200_000, ids.stream().distinct().count());
        // Shifting by 12 and by 17, then masking with 31, extracts the two 5-bit fields, both set
        // to 31 here.
        assertEquals(List.of(31L, 31L), List.of(ids.peek() >> 12 & 31, ids.peek() >> 17 & 31));
    }

    @Test
    void workerAndDataCenterIdsMustFitFiveBits() {
        // 32 is one past the 5-bit maximum of 31, and -1 is below zero; both must throw.
        assertThrows(PRException.class, () -> new SFIdProducer(info(32, 0)));
        assertThrows(PRException.class, () -> new SFIdProducer(info(0, -1)));
    }
}
