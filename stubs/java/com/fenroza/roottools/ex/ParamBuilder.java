/*
 * Replacement of the maker's roottools library (com.fenroza.roottools.ex), which is not to be had:
 * the commands and the timeout of one shell run.
 */
package com.fenroza.roottools.ex;

import java.util.ArrayList;

public class ParamBuilder {
	ArrayList<String> mCommands = new ArrayList<String>();
	int mTimeout = 30000;

	public ParamBuilder addCommand(String command) {
		mCommands.add(command);
		return this;
	}

	public ParamBuilder setTimeout(int ms) {
		mTimeout = ms;
		return this;
	}
}
