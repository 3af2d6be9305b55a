/*
 * Wraps a RapidSphinx engine and turns its callbacks into SpeechRecognizerListener events. A
 * listener must be registered with addListener before setup, updateVocabulary or any recognition,
 * because those paths and the engine callbacks call it without a null check. Setup prepares the
 * engine with a 2 second silence window and no stop at end of speech. startSpeechRecognizer then
 * plays a cue sound through the shared SoundPoolManager and starts recognition once that sound has
 * loaded. The isSpeechDetected flag is shared by the start call, the speech-detected callback and
 * the final result.
 */
package com.belnenex.nsa.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.icaksama.rapidsphinx.RapidCompletionListener;
import com.icaksama.rapidsphinx.RapidPreparationListener;
import com.icaksama.rapidsphinx.RapidSphinx;
import com.icaksama.rapidsphinx.RapidSphinxListener;
import com.belnenex.nsa.listener.SoundPoolListener;
import com.belnenex.nsa.manager.SoundPoolManager;

import edu.cmu.pocketsphinx.Config;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizerManager implements RapidSphinxListener
{
    public SpeechRecognizerAndRecording recognizer;
    final String TAG = "SpeechRecognizerManager";
    public RapidSphinx rapidSphinx = null;
    private Context context;
    private static String ARPA_SEARCH_ID = "icaksama";
    private MediaPlayer micAudio = null;
    public SpeechRecognizerListener listener = null;

    /**
     * Set on the first speech-detected callback, so the final result can report whether speech was
     * heard in this session.
     */
    private boolean isSpeechDetected = false;

    public SpeechRecognizerManager(Context context)
    {
        this.context = context;

        rapidSphinx = new RapidSphinx(context);
        // Registers this object so the engine's stop, result and speech-detected callbacks reach
        // the listener.
        rapidSphinx.addListener( this);
    }

    public void setup()
    {
        // Throws NullPointerException if addListener has not been called yet.
        listener.onSetupStart();
        rapidSphinx.prepareRapidSphinx(new RapidPreparationListener()
        {
            @Override
            public void rapidPreExecute(Config config)
            {
                // Runs before the engine is prepared, so every session uses a 2.0 second silence
                // window and does not stop at the end of an utterance.
                rapidSphinx.setSilentToDetect(2.0f);
                rapidSphinx.setStopAtEndOfSpeech(false);
            }

            @Override
            public void rapidPostExecute(boolean execWithSuccess)
            {
                // The outcome is a two-element array: "true" or "false" first, then a message.
                if(execWithSuccess)
                    listener.onSetupFinish(new String []{"true" ,"Success"});
                else
                    listener.onSetupFinish(new String []{"false" , "Failed preparing RapidSphinx"});
            }
        });
    }
    /**
     * Same flow as setup() but prepares the engine from the given model and dictionary paths; only
     * the failure message differs.
     */
    public void setup(String pathModel, String pathDict)
    {
        listener.onSetupStart();
        rapidSphinx.prepareRapidSphinx(pathModel , pathDict, new RapidPreparationListener()
        {
            @Override
            public void rapidPreExecute(Config config)
            {
                rapidSphinx.setSilentToDetect(2.0f);
                rapidSphinx.setStopAtEndOfSpeech(false);
            }

            @Override
            public void rapidPostExecute(boolean execWithSuccess)
            {
                if(execWithSuccess)
                    listener.onSetupFinish(new String []{"true" , "Success"});
                else
                    listener.onSetupFinish(new String []{"false" , "Failed preparing RapidSphinx. Mic permission may not allowed yet"});
            }
        });
    }

    /**
     * timeoutMillis is in milliseconds. Clearing the flag lets onSpeechDetected fire again for this
     * session.
     */
    public void startSpeechRecognizer(int resAudio, int timeoutMillis, boolean useTimeOut)
    {
        isSpeechDetected = false;
        // Arguments are reordered here, since startMic takes the timeout first and the sound
        // resource second.
        startMic(timeoutMillis, resAudio, useTimeOut);
    }

    /**
     * The finish event comes from the engine's completion callback, not from this method
     * returning.
     */
    public void updateVocabulary(final String[] words, final String[] tags)
    {
        listener.onUpdateVocabStart();
        this.rapidSphinx.updateVocabulary( words, tags, new RapidCompletionListener()
        {
            @Override
            public void rapidCompletedProcess()
            {
                Log.d(TAG, "rapidSphinxCompletedProcess");
                listener.onUpdateVocabFinish();
            }
        });
    }

    /**
     * Alternative start path that plays the cue through a MediaPlayer and starts recognition only
     * after playback completes, releasing the player first.
     */
    private void startMicAudio(int timeoutMillis, int resAudio, boolean useTimeOut)
    {
        final int t = timeoutMillis / 1000;
        micAudio = MediaPlayer.create(context, resAudio);

        micAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // The null check keeps a completion that arrives after the player was already
                // released from releasing it twice.
                if (micAudio != null) {
                    micAudio.release();
                    micAudio = null;
                }

                if ( useTimeOut )
                {
                    rapidSphinx.startRapidSphinx(t);
                }
                else
                {
                    rapidSphinx.startRapidSphinx();
                }

                listener.onStartRecognizer();

            }
        });

        micAudio.start();
    }

    private void startMic(int timeoutMillis, final int resAudio, final boolean useTimeOut)
    {
        // Integer division drops the remainder: 2500 ms becomes a 2 second timeout and anything
        // under 1000 ms becomes 0.
        final int t = timeoutMillis / 1000;

        // The pool's sound list is replaced with just the cue resource before it is initialized.
        SoundPoolManager.CreateInstance();
        List<Integer> myListAudios = new ArrayList<Integer>();
        myListAudios.add(resAudio);
        SoundPoolManager.getInstance().setSounds(myListAudios);

        try
        {
            SoundPoolManager.getInstance().InitializeSoundPool(context, new SoundPoolListener() {
                @Override
                public void onLoaded() {
                    SoundPoolManager.getInstance().setPlaySound(true);
                    // Recognition starts right after playback begins, without waiting for the cue
                    // to finish.
                    SoundPoolManager.getInstance().playSound(resAudio);

                    // With useTimeOut the engine gets the whole-second timeout t; otherwise it
                    // runs without a timeout.
                    if ( useTimeOut )
                    {
                        rapidSphinx.startRapidSphinx(t);
                    }
                    else
                    {
                        rapidSphinx.startRapidSphinx();
                    }

                    listener.onStartRecognizer();
                }
            });
        }
        catch (Exception e)
        {
            // If initializing the pool throws, the trace is printed and neither recognition nor
            // onStartRecognizer happens.
            e.printStackTrace();
        }
    }

    public void addListener(SpeechRecognizerListener listener)
    {
        // Only one listener is held; a later call replaces the earlier one.
        this.listener = listener;
    }

    @Override
    public void rapidSphinxDidStop(String msg, int status)
    {
        // Only statuses 500, 522 and 200 are handled: 500 becomes an error event, 522 a timeout
        // event, 200 is just printed, and any other status is ignored.
        if(status == 500)
        {
            //Running Error -- Failed to recognize.
            System.out.println(msg);
            listener.onErrorRecognizer();
        }
        else if(status == 522)
        {
            System.out.println(msg);
            listener.onTimeoutRecognizer();
        }
        else if(status == 200)
        {
            System.out.println(msg);
        }
    }

    @Override
    public void rapidSphinxFinalResult(String hypothesis, List<String> nBestList, List<Double> nBestScoreList)
    {
        // Passes along whether speech was detected since the last startSpeechRecognizer call.
        listener.onResultRecognizer(hypothesis,nBestList, nBestScoreList,  isSpeechDetected);
    }

    @Override
    public void rapidSphinxPartialResult(String hyp)
    {
        listener.onPartialResultRecognizer(hyp);
    }

    /**
     * Raw audio buffers are ignored, as are the unsupported-word, pause and resume callbacks
     * below.
     */
    @Override
    public void rapidSphinxBuffer(short[] shortData, byte[] byteData, boolean pause)
    {

    }

    @Override
    public void rapidSphinxDidSpeechDetected()
    {
        if (!isSpeechDetected)
        {
            listener.onSpeechDetected();
            isSpeechDetected = true;
        }
    }

    @Override
    public void rapidSphinxUnsupportedWords(List<String> list)
    {

    }

    @Override
    public void rapidSphinxPaused()
    {

    }

    @Override
    public void rapidSphinxResumed()
    {

    }

    /**
     * Returns the same engine held in the public rapidSphinx field.
     */
    public RapidSphinx getRecognizer()
    {
        return rapidSphinx;
    }
}
