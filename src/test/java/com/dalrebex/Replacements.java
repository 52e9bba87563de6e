package com.dalrebex;

import java.io.FileReader;
import java.util.Properties;

/**
 * Starts, once per test JVM, the server replacements of stubs/server (the JVM runs in the
 * project's network namespace, whose broker build/netns.sh has started). They are loaded by the
 * system class loader, outside Robolectric's sandbox; if another process already serves them,
 * that one is used.
 */
public final class Replacements {

	public static void start() throws Exception {
		ClassLoader.getSystemClassLoader().loadClass("stubserver.Launcher")
				.getMethod("start", String.class).invoke(null, System.getProperty("basedir", "."));
	}

	/** The crowdsourcing settings the app ships. */
	public static Properties goflow() throws Exception {
		Properties p = new Properties();
		try (FileReader in = new FileReader(System.getProperty("basedir", ".") + "/src/main/assets/goflow.properties")) {
			p.load(in);
		}
		return p;
	}
}
