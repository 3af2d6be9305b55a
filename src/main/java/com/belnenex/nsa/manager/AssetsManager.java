/*
 * Declares an empty public class with no fields or methods.
 */
package com.belnenex.nsa.manager;

public class AssetsManager {
}
