/*
 * Stand-in for the player library (a renderer, not rebuilt): a handle of an opened stream.
 */
package com.mm.android.avplaysdk;

public interface IPlayHandle {
}
