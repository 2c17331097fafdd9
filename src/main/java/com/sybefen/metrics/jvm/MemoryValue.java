/*
 * Holds one memory snapshot as fifteen byte counts: max, committed and used for heap, non-heap,
 * eden, survivor and old, filled through the Lombok builder.
 */
package com.sybefen.metrics.jvm;

import com.google.common.base.Joiner;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MemoryValue {
    private long heapMax;
    private long heapCommitted;
    private long heapUsed;
    private long noHeapMax;
    private long noHeapCommitted;
    private long noHeapUsed;
    private long edenMax;
    private long edenCommitted;
    private long edenUsed;
    private long survivorMax;
    private long survivorCommitted;
    private long survivorUsed;
    private long oldMax;
    private long oldCommitted;
    private long oldUsed;

    @Override
    public String toString() {
        // Gives a pipe-separated line starting with "memory" and then the fields in this listed
        // order, e.g. memory|heapMax|heapCommitted|..., so moving a field here shifts the position
        // of every later value.
        return Joiner.on('|').join(
                "memory",
                heapMax,
                heapCommitted,
                heapUsed,
                noHeapMax,
                noHeapCommitted,
                noHeapUsed,
                edenMax,
                edenCommitted,
                edenUsed,
                survivorMax,
                survivorCommitted,
                survivorUsed,
                oldMax,
                oldCommitted,
                oldUsed
        );
    }
}
