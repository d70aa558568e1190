package com.lanveria.engine.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Java half of the native engine stand-in (stubs/engine.c): each call that the engine receives
 * arrives here as one line, tagged with the thread it ran on. It is printed and kept, so that tests
 * and the README's example can read back the calls they caused.
 */
public final class EngineStub {
    private static final List<String> calls = new ArrayList<>();

    static synchronized void record(String call) {
        String line = "engine [" + Thread.currentThread().getName() + "] " + call;
        System.out.println(line);
        calls.add(line);
        EngineStub.class.notifyAll();
    }

    /**
     * Waits up to five seconds for a call whose line holds text, and takes it; null if none came.
     */
    public static synchronized String take(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
            for (Iterator<String> it = calls.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.contains(text)) {
                    it.remove();
                    return line;
                }
            }
            EngineStub.class.wait(left);
        }
        return null;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
