package com.zalsarix.pillmania;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
