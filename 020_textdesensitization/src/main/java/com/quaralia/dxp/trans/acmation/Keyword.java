/*
 * A mutable holder for one search word; Patterns keys its lookup map by getWord.
 */
package com.quaralia.dxp.trans.acmation;

/**
 * One word to search for; Patterns returns the Keyword objects it was built from.
 */
public class Keyword {

    private String word;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
