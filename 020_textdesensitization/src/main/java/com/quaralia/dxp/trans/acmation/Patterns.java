/*
 * Wraps an Aho-Corasick trie built once from the given keywords and maps each match back to its
 * Keyword object.
 */
package com.quaralia.dxp.trans.acmation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

/**
 * Multi-keyword search (Aho-Corasick automaton) over a fixed list of keywords.
 */
public class Patterns {

    private final Map<String, Keyword> keywords = new HashMap<>();

    private final Trie trie;

    public Patterns(List<Keyword> words) {
        if (words != null) {
            for (Keyword word : words) {
                // Keyed by word, so a later Keyword with the same word replaces the earlier one,
                // and every hit returns that last object; null input gives an empty trie.
                keywords.put(word.getWord(), word);
            }
        }
        trie = Trie.builder().addKeywords(keywords.keySet()).build();
    }

    /**
     * Adds every hit in text, in order of position, to result (a new list when result is null) and
     * returns it.
     */
    public List<Keyword> searchKeyword(String text, List<Keyword> result) {
        // Passing a list in lets hits from several texts collect in one list.
        List<Keyword> hits = result == null ? new ArrayList<>() : result;
        for (Emit emit : trie.parseText(text)) {
            hits.add(keywords.get(emit.getKeyword()));
        }
        return hits;
    }
}
