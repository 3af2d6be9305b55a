/*
 * An empty final class with no fields, methods or behavior.
 */
package com.belnenex.nsa.fragment;

public final class ProMenuSummaryFragment$$ExternalSyntheticBackport0 {
}
