// Stand-in for the vendor framework's RedisCacheUtil: the cache server's strings, hashes and sorted sets, kept in this JVM.
package com.quaralia.core.utils.memory;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class RedisCacheUtil {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> HASHES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Double>> ZSETS = new ConcurrentHashMap<>();

    public RedisCacheUtil() {
    }

    /** The flag chooses a pooled or a single connection on a cache server; all instances share one store here. */
    public RedisCacheUtil(boolean pooled) {
    }

    public void putByString(String key, String value) {
        STRINGS.put(key, value);
    }

    public String getByString(String key) {
        return STRINGS.get(key);
    }

    /** Removes the key whatever it holds. */
    public void del(String key) {
        STRINGS.remove(key);
        HASHES.remove(key);
        ZSETS.remove(key);
    }

    public void hset(String key, String field, String value) {
        HASHES.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public String hget(String key, String field) {
        Map<String, String> h = HASHES.get(key);
        return h == null ? null : h.get(field);
    }

    public void hdel(String key, String... fields) {
        Map<String, String> h = HASHES.get(key);
        if (h != null) {
            for (String f : fields) {
                h.remove(f);
            }
        }
    }

    public void zadd(String key, double score, String member) {
        ZSETS.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(member, score);
    }

    public void zrem(String key, String... members) {
        Map<String, Double> z = ZSETS.get(key);
        if (z != null) {
            for (String m : members) {
                z.remove(m);
            }
        }
    }

    /** The members whose score lies between min and max, highest score first. */
    public Set<String> zrevrange(String key, long min, long max) {
        Map<String, Double> z = ZSETS.getOrDefault(key, Map.of());
        return z.entrySet().stream().filter(e -> e.getValue() >= min && e.getValue() <= max)
                .sorted((a, b) -> Double.compare(b.getValue(), a.getValue())).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void close() {
    }
}
