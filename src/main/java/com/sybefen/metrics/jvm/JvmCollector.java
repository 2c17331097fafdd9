/*
 * Samples JVM memory, garbage-collection and thread statistics from the platform management beans
 * through one shared instance. Memory and thread readings are point-in-time snapshots built into
 * value objects. GC readings are differences against the previous sample kept in a map, so each
 * getGcValue call moves that baseline and separate callers split the intervals between them.
 */
package com.sybefen.metrics.jvm;

import com.google.common.collect.Maps;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JvmCollector {
	private static final JvmCollector INSTANCE = new JvmCollector();
	private static final Pattern WHITESPACE = Pattern.compile("[\\s]+");
	/**
	 * Last cumulative GC item per whitespace-normalised collector name, replaced on every
	 * getGcValue call.
	 */
	private final Map<String, GcValue.GcItem> lastGcValueMap;
	private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
	/**
	 * Resolved once at construction by name substring; a pool stays null when no name matched, and
	 * getMemoryValue then leaves its fields at zero.
	 */
	private final MemoryPoolMXBean edenMemoryPoolMXBean;
	private final MemoryPoolMXBean survivorMemoryPoolMXBean;
	private final MemoryPoolMXBean oldMemoryPoolMXBean;
	private final List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory
			.getGarbageCollectorMXBeans();
	private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	public static JvmCollector getInstance() {
		return INSTANCE;
	}

	private JvmCollector() {
		this.lastGcValueMap = Maps.newHashMap();
		List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
		MemoryPoolMXBean eden = null;
		MemoryPoolMXBean survivor = null;
		MemoryPoolMXBean old = null;
		if (memoryPoolMXBeans != null) {
			// The checks are independent, so a later matching pool replaces an earlier one.
			for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
				String name = memoryPoolMXBean.getName();
				if (name.contains("Eden")) {
					eden = memoryPoolMXBean;
				}
				if (name.contains("Old")) {
					old = memoryPoolMXBean;
				}
				if (name.contains("Survivor")) {
					survivor = memoryPoolMXBean;
				}
			}
		}
		this.edenMemoryPoolMXBean = eden;
		this.survivorMemoryPoolMXBean = survivor;
		this.oldMemoryPoolMXBean = old;
	}

	/**
	 * Each figure comes from a fresh usage call, so max, committed and used of one area can come
	 * from slightly different moments; a max of -1 means no defined limit.
	 */
	public MemoryValue getMemoryValue() {
		MemoryValue.MemoryValueBuilder builder = MemoryValue.builder().heapMax(memoryMXBean.getHeapMemoryUsage().getMax())
				.heapCommitted(memoryMXBean.getHeapMemoryUsage().getCommitted())
				.heapUsed(memoryMXBean.getHeapMemoryUsage().getUsed())
				.noHeapMax(memoryMXBean.getNonHeapMemoryUsage().getMax())
				.noHeapCommitted(memoryMXBean.getNonHeapMemoryUsage().getCommitted())
				.noHeapUsed(memoryMXBean.getNonHeapMemoryUsage().getUsed());
		if (edenMemoryPoolMXBean != null) {
			builder.edenMax(edenMemoryPoolMXBean.getUsage().getMax())
					.edenCommitted(edenMemoryPoolMXBean.getUsage().getCommitted())
					.edenUsed(edenMemoryPoolMXBean.getUsage().getUsed());
		}
		if (survivorMemoryPoolMXBean != null) {
			builder.survivorMax(survivorMemoryPoolMXBean.getUsage().getMax())
					.survivorCommitted(survivorMemoryPoolMXBean.getUsage().getCommitted())
					.survivorUsed(survivorMemoryPoolMXBean.getUsage().getUsed());
		}
		if (oldMemoryPoolMXBean != null) {
			builder.oldMax(oldMemoryPoolMXBean.getUsage().getMax())
					.oldCommitted(oldMemoryPoolMXBean.getUsage().getCommitted())
					.oldUsed(oldMemoryPoolMXBean.getUsage().getUsed());
		}
		return builder.build();
	}

	/**
	 * @return gc 指标,区间值
	 */
	public GcValue getGcValue() {
		GcValue result = new GcValue();
		for (GarbageCollectorMXBean gc : garbageCollectors) {
			// Whitespace runs become one dash, e.g. "G1 Young Generation" becomes
			// "G1-Young-Generation", used as both map key and reported name.
			String name = WHITESPACE.matcher(gc.getName()).replaceAll("-");
			GcValue.GcItem gcItem = calculateIntervalGcItem(name, new GcValue.GcItem(name, gc.getCollectionCount(), gc.getCollectionTime()));
			result.add(gcItem);
		}
		return result;
	}

	public ThreadValue getThreadValue() {
		// One snapshot feeds all six state counts so they agree with each other; the total comes
		// from a separate call.
		ThreadInfo[] allThreads = getThreadInfo();
		return ThreadValue.builder()
				.count(threadMXBean.getThreadCount())
				.newCount(getThreadCount(Thread.State.NEW, allThreads))
				.runnableCount(getThreadCount(Thread.State.RUNNABLE, allThreads))
				.blockedCount(getThreadCount(Thread.State.BLOCKED, allThreads))
				.waitingCount(getThreadCount(Thread.State.WAITING, allThreads))
				.timedWaitingCount(getThreadCount(Thread.State.TIMED_WAITING, allThreads))
				.terminatedCount(getThreadCount(Thread.State.TERMINATED, allThreads))
				.build();
	}

	/**
	 * @param now 当前值
	 * @return 区间值
	 */
	private GcValue.GcItem calculateIntervalGcItem(String name, GcValue.GcItem now) {
		if (now == null) {
			return null;
		}
		// put stores the new cumulative value and returns the previous one in one step.
		GcValue.GcItem last = lastGcValueMap.put(name, now);
		// First sample for this name: totals since JVM start are returned as the interval.
		if (last == null) {
			return now;
		}
		// Example: count 10 and time 250 last time, 14 and 310 now, give 4 collections and 60 ms.
		return new GcValue.GcItem(name, now.getCount() - last.getCount(), now.getTime() - last.getTime());
	}

	private int getThreadCount(Thread.State state, ThreadInfo[] allThreads) {
		int count = 0;
		for (ThreadInfo info : allThreads) {
			// Threads that ended after the ids were read come back as null entries and are
			// skipped.
			if (info != null && info.getThreadState() == state) {
				count++;
			}
		}
		return count;
	}

	private ThreadInfo[] getThreadInfo() {
		// Depth 0 requests no stack frames, since only the state is needed.
		return threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 0);
	}

}
