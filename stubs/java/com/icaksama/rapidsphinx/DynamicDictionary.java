package com.icaksama.rapidsphinx;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RapidSphinx library (not served by any registry here): only the members this
 * app calls. Lists the vocabulary words the recognizer has no pronunciation for. The stand-in
 * recognizes no sound and has no pronunciation dictionary, so it lacks no word: the list is empty.
 */
public class DynamicDictionary {
    private final List<String> unsupportedWords = new ArrayList<>();

    public List<String> getUnsupportedWords() {
        return unsupportedWords;
    }
}
