/*
 * The two states of a player: stopped or playing.
 */
package com.mm.android.avnetsdk.module.playback;

public enum PlayerState {
	Stop, Playing
}
