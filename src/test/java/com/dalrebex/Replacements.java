package com.dalrebex;

import java.io.FileReader;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Starts, once per test JVM, the server replacements of stubs/server (the JVM runs in the
 * project's network namespace, whose broker build/netns.sh has started). They are loaded by the
 * system class loader, outside Robolectric's sandbox; if another process already serves them,
 * that one is used.
 */
public final class Replacements {

	public static void start() throws Exception {
		// Robolectric puts Conscrypt first, whose EC parameters lack the binary curves that the
		// JDK's TLS lists once, when it first loads: let it load with the JDK's providers.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) {
			Security.removeProvider(conscrypt.getName());
			try {
				SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
				tls.init(null, null, null);
				// Creating an engine makes the JDK's TLS load its curve list now, while Conscrypt
				// is out of the provider list.
				tls.createSSLEngine();
			} finally {
				// Conscrypt goes back first even when the TLS setup throws.
				Security.insertProviderAt(conscrypt, 1);
			}
		}
		// Reflection through the system class loader keeps the server classes out of Robolectric's
		// sandbox. basedir defaults to the working directory.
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
