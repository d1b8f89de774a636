// Stand-in for Atlassian Bandana, which no registry serves: keeps the values in memory.
package com.atlassian.bandana.impl;

import com.atlassian.bandana.BandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryBandanaPersister {
    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

    public void store(BandanaContext context, String key, Object value) {
        values.computeIfAbsent(context, c -> new ConcurrentHashMap<>()).put(key, value);
    }

    public Object retrieve(BandanaContext context, String key) {
        return values.getOrDefault(context, Map.of()).get(key);
    }
}
