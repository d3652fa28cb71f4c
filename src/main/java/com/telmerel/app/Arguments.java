package com.telmerel.app;

/**
 * Argument values shared by the screens. The class name is also the extra key under which a game's
 * arguments are handed to GameActivity.
 */
public final class Arguments {

	public enum LIST_TYPE {
		NEARBY, WORLDWIDE
	}
}
