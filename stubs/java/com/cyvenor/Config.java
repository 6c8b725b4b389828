/*
 * STAND-IN of the app's build configuration, which Settings2.getEnv() looks up by name: it picks
 * the development environment, whose bootstrap url stubs/hosts points at this machine. Test and
 * example classpath only, never in the SDK itself.
 */
package com.cyvenor;

public final class Config {
	public static int getEnv() {
		return Settings2.envDevelopment;
	}
}
