/*
 * Keeps unfinished T9 drafts under increasing ids in insertion order, so list returns them oldest
 * first.
 */
package com.jalralia.inputmethod.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Pending T9 drafts keyed by id in insertion order. */
public final class PendingT9Drafts {
    private final LinkedHashMap<Long, Draft> drafts = new LinkedHashMap<>();
    private long next;

    public void save(String raw, String filter, String prefix, String source,
                     int start, boolean hostReplacesDraft) {
        // Nothing is stored when the host replaces the draft itself or there is no raw text.
        if (hostReplacesDraft || raw == null || raw.isEmpty()) return;
        // The id is incremented before both uses, so the key and Draft.id agree; ids start at 1
        // and removed ids are not handed out again.
        drafts.put(++next, new Draft(next, raw, filter, prefix, source, start));
    }

    /**
     * Returns a new list, so later save or remove calls do not change it.
     */
    public List<Draft> list() { return new ArrayList<>(drafts.values()); }
    public Draft get(long id) { return drafts.get(id); }
    public void remove(long id) { drafts.remove(id); }

    public static final class Draft {
        public final long id;
        public final String raw;
        public final String filter;
        public final String prefix;
        public final String source;
        public final int start;
        Draft(long id, String raw, String filter, String prefix, String source, int start) {
            this.id = id; this.raw = raw; this.filter = filter; this.prefix = prefix;
            this.source = source; this.start = start;
        }
    }
}
