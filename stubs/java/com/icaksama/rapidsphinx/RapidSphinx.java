package com.icaksama.rapidsphinx;

import android.content.Context;
import android.os.Handler;

import edu.cmu.pocketsphinx.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the RapidSphinx speech-recognition library (not served by any registry here): only
 * the members this app calls. It captures no sound: while it listens it hears only the speech a
 * test hands to {@link #hear(String)}, and it answers through the same listener calls, each posted
 * on the main looper.
 */
public class RapidSphinx {

    // Recognizers now listening; hear() speaks to each of them.
    private static final List<RapidSphinx> LISTENING = new ArrayList<>();

    private final Handler handler;
    private final List<RapidSphinxListener> listeners = new ArrayList<>();
    private final DynamicDictionary dynamicDictionary = new DynamicDictionary();
    private final RapidRecorder rapidRecorder = new RapidRecorder();

    private float silentToDetect = 1.0f;
    private boolean stopAtEndOfSpeech = true;
    private String heard = "";

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopListening();
            for (RapidSphinxListener listener : listeners()) {
                listener.rapidSphinxDidStop("", 522);
            }
        }
    };

    private final Runnable endOfSpeech = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public RapidSphinx(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void addListener(RapidSphinxListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * The stand-in has no acoustic model or dictionary to load, so preparing always succeeds.
     */
    public void prepareRapidSphinx(final RapidPreparationListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.rapidPreExecute(new Config());
                listener.rapidPostExecute(true);
            }
        });
    }

    public void prepareRapidSphinx(String pathModel, String pathDict, RapidPreparationListener listener) {
        prepareRapidSphinx(listener);
    }

    /**
     * @param seconds silence after speech that ends it, when the recognizer stops at end of speech
     */
    public void setSilentToDetect(float seconds) {
        silentToDetect = seconds;
    }

    public void setStopAtEndOfSpeech(boolean stopAtEndOfSpeech) {
        this.stopAtEndOfSpeech = stopAtEndOfSpeech;
    }

    public void updateVocabulary(String[] words, String[] tags, final RapidCompletionListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.rapidCompletedProcess();
            }
        });
    }

    public DynamicDictionary getDynamicDictionary() {
        return dynamicDictionary;
    }

    public RapidRecorder getRapidRecorder() {
        return rapidRecorder;
    }

    /**
     * Listens until stopped, paused or (when it stops at end of speech) speech has ended.
     */
    public void startRapidSphinx() {
        stopListening();
        heard = "";
        synchronized (LISTENING) {
            LISTENING.add(this);
        }
    }

    /**
     * As {@link #startRapidSphinx()}, but when nothing is heard within the given seconds it stops
     * with status 522.
     */
    public void startRapidSphinx(int timeoutSeconds) {
        startRapidSphinx();
        handler.postDelayed(timeout, timeoutSeconds * 1000L);
    }

    /**
     * Stops listening without a result.
     */
    public void pauseRapidSphinx() {
        if (stopListening()) {
            for (final RapidSphinxListener listener : listeners()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.rapidSphinxPaused();
                    }
                });
            }
        }
    }

    /**
     * Stops listening and reports what was heard (possibly nothing) as the final result.
     */
    public void stopRapidSphinx() {
        if (isListening()) {
            finish();
        }
    }

    /**
     * Speech for the stand-in to hear: every listening recognizer hears it as if it had been said
     * into the microphone. Blank speech is silence. Returns whether any recognizer was listening.
     */
    public static boolean hear(String hypothesis) {
        List<RapidSphinx> recognizers;
        synchronized (LISTENING) {
            recognizers = new ArrayList<>(LISTENING);
        }
        String speech = hypothesis.trim();
        if (!speech.isEmpty()) {
            for (RapidSphinx recognizer : recognizers) {
                recognizer.onSpeech(speech);
            }
        }
        return !recognizers.isEmpty();
    }

    private void onSpeech(String speech) {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(endOfSpeech);
        heard = heard.isEmpty() ? speech : heard + " " + speech;
        final String partial = heard;
        for (final RapidSphinxListener listener : listeners()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.rapidSphinxDidSpeechDetected();
                    listener.rapidSphinxPartialResult(partial);
                }
            });
        }
        if (stopAtEndOfSpeech) {
            handler.postDelayed(endOfSpeech, (long) (silentToDetect * 1000));
        }
    }

    /**
     * Ends listening with the final result: the words heard, each scored 1.0 as it was heard
     * exactly as given, then status 200.
     */
    private void finish() {
        stopListening();
        final String hypothesis = heard;
        final List<String> words = hypothesis.isEmpty()
                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(hypothesis.split("\\s+")));
        final List<Double> scores = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            scores.add(1.0);
        }
        for (final RapidSphinxListener listener : listeners()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.rapidSphinxFinalResult(hypothesis, words, scores);
                    listener.rapidSphinxDidStop(hypothesis, 200);
                }
            });
        }
    }

    private boolean isListening() {
        synchronized (LISTENING) {
            return LISTENING.contains(this);
        }
    }

    /**
     * Returns whether it was listening.
     */
    private boolean stopListening() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(endOfSpeech);
        synchronized (LISTENING) {
            return LISTENING.remove(this);
        }
    }

    private List<RapidSphinxListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
