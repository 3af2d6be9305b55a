package edu.cmu.pocketsphinx;

/**
 * Stand-in for pocketsphinx's decoder configuration (pocketsphinx-android is not served by any
 * registry here): this app only receives it as a parameter and calls nothing on it.
 */
public class Config {
}
