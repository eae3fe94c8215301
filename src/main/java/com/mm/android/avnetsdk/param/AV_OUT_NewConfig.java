/*
 * Output slot: a name list or JSON table, null when the call failed.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_NewConfig {
	public Object value;
}
