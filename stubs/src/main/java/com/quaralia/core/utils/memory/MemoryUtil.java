// Stand-in for the vendor framework's MemoryUtil: paging of lists held in memory.
package com.quaralia.core.utils.memory;

import java.util.ArrayList;
import java.util.List;

public class MemoryUtil {
    /** The rows from first (0-based), at most pageSize of them; a negative pageSize takes the rest. */
    public static <T> List<T> memoryPage(List<T> list, int first, int pageSize) {
        if (list == null) {
            return new ArrayList<>();
        }
        int from = Math.min(Math.max(first, 0), list.size());
        int to = pageSize < 0 ? list.size() : Math.min(list.size(), from + pageSize);
        return new ArrayList<>(list.subList(from, to));
    }
}
