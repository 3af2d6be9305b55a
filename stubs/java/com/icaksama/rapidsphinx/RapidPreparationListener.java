package com.icaksama.rapidsphinx;

import edu.cmu.pocketsphinx.Config;

/**
 * Stand-in for the RapidSphinx library (not served by any registry here): only the members this
 * app calls. Told before and after a recognizer is prepared.
 */
public interface RapidPreparationListener {
    void rapidPreExecute(Config config);

    void rapidPostExecute(boolean execWithSuccess);
}
