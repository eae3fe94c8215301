/*
 * Logs a debug message with the file name and source position of the given stack frame appended in
 * parentheses.
 */
package com.mm.android.dahua.utility;

import android.util.Log;

public class LogHelper {
	public static void d(String tag, String msg, StackTraceElement element) {
		Log.d(tag, msg + " (" + element.getFileName() + ":" + element.getLineNumber() + ")");
	}
}
