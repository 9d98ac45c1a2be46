package com.renritec.android.rest.util;

/**
 * Callback a {@link DetachableResultReceiver} holds for its results. Nothing in the app sets one
 * or calls it yet.
 */
public interface Receiver {
}
