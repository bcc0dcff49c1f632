/*
 * A bounded FIFO in which every method locks this object, so adding, taking and clearing never
 * interleave.
 */
package org.dorbezo.ismcv.vstarcam;

import java.util.ArrayDeque;

/**
 * Thread-safe queue of audio chunks, filled by the SDK's callback thread and emptied by
 * AudioPlayer. When the player falls behind, the oldest chunks are dropped.
 */
public class CustomBuffer {

    /**
     * About two seconds of 20 ms chunks.
     */
    private static final int MAX_CHUNKS = 100;

    private final ArrayDeque<CustomBufferData> queue = new ArrayDeque<>();

    public synchronized void addData(CustomBufferData data) {
        // Null chunks are ignored rather than queued.
        if (data == null) {
            return;
        }
        // With 100 chunks queued, the oldest is dropped first, so the queue never holds more than
        // 100.
        if (queue.size() >= MAX_CHUNKS) {
            queue.pollFirst();
        }
        queue.addLast(data);
    }

    /**
     * Takes the oldest chunk, or gives null when the queue is empty.
     */
    public synchronized CustomBufferData RemoveData() {
        return queue.pollFirst();
    }

    public synchronized void ClearAll() {
        queue.clear();
    }
}
