package im.apps.cycles.business;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A clock of ticks shared by everything the server changes; clients ask for what changed after a tick.
 */
public class GlobalTime {
    public static GlobalTime create() {
        return new GlobalTime();
    }

    private final AtomicInteger _now = new AtomicInteger();

    private GlobalTime() {
    }

    /**
     * Move past a time that was stored, so that later ticks come after it.
     */
    public void movePast(int time) {
        _now.accumulateAndGet(time, Math::max);
    }

    public int peek() {
        return _now.get();
    }

    /**
     * The next tick.
     */
    public int tick() {
        return _now.incrementAndGet();
    }
}
