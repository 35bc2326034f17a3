/*
 * Builds 64-bit ids from the milliseconds since EPOCH, the data-center and worker numbers, and a
 * per-millisecond sequence. next is synchronized because every caller shares lastTime and
 * sequence.
 */
package shz.id;

import shz.msg.ServerFailureMsg;

/**
 * 雪花id生成器
 */
public class SFIdProducer implements IdProducer<Long, IdInfo> {
    private static final long EPOCH = 1577836800000L;
    private static final long MAX_SEQUENCE = 4095L;

    private final long node;
    private long lastTime = -1L;
    private long sequence;

    public SFIdProducer(IdInfo idInfo) {
        long workerId = idInfo.getWorkerId(), dataCenterId = idInfo.getDataCenterId();
        ServerFailureMsg.requireNon(workerId < 0 || workerId > 31 || dataCenterId < 0 || dataCenterId > 31,
                "workerId和dataCenterId必须在0到31之间,workerId:%d,dataCenterId:%d", workerId, dataCenterId);
        // Data center goes in bits 17–21 and worker in bits 12–16; for example, data center 1 and
        // worker 3 give 0x20000 | 0x3000.
        node = (dataCenterId << 17) | (workerId << 12);
    }

    @Override
    public synchronized Long next() {
        long now = System.currentTimeMillis();
        if (now <= lastTime) {
            // 同一毫秒或时钟回拨时沿用上次时间,序列用尽则借用下一毫秒
            now = lastTime;
            // After 4095 the sequence wraps to 0.
            sequence = (sequence + 1) & MAX_SEQUENCE;
            if (sequence == 0) ++now;
        } else {
            sequence = 0;
        }
        lastTime = now;
        // Time goes in bits 22 and up, and the sequence in bits 0–11.
        return ((now - EPOCH) << 22) | node | sequence;
    }
}
