package com.mm.android.avnetsdk.param;

/**
 * Handle of an SDK object (a logged-in device, a talk).
 */
public interface AV_HANDLE {
}
