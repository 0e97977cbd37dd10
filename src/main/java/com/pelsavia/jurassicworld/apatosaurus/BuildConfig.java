package com.pelsavia.jurassicworld.apatosaurus;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
