/*
 * Replacement of the maker's roottools library (com.fenroza.roottools.ex), which is not to be had:
 * the result codes and listeners of the root shell. 0 means success.
 */
package com.fenroza.roottools.ex;

import java.util.List;

public class ErrorCode {
	public static final int NONE = 0;
	public static final int TIMEOUT = 124;
	public static final int EXECUTE = 127;

	public interface Listener {
		void onResult(int errorCode);
	}

	public interface OutputListener {
		void onResult(int errorCode, List<String> output);
	}
}
