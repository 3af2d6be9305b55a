package com.belnenex.nsa.util;

/**
 * Type of SpeechRecognizerManager's public recognizer field. Recognition and recording both run
 * through RapidSphinx (SpeechRecognizerManager.getRecognizer()), so this type has no members.
 */
public class SpeechRecognizerAndRecording {
}
