package com.belnenex.nsa.model;

/**
 * Answer to repeating a lesson. Nothing in it is read; it is only logged.
 */
public class DsaRepeatedLesson {
}
