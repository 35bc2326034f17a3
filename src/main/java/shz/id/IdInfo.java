/*
 * Holds the worker and data-center numbers that SFIdProducer packs into each id; both must lie
 * between 0 and 31 there.
 */
package shz.id;

/**
 * id信息
 */
public class IdInfo {
    private long workerId;
    private long dataCenterId;

    public long getWorkerId() {
        return workerId;
    }

    public void setWorkerId(long workerId) {
        this.workerId = workerId;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }
}
