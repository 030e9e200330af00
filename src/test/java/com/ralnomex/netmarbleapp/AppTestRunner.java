/*
 * Changes the class loader config for each test method, so the named httpclient classes come from
 * the test class path, loaded as they are, instead of through Robolectric's instrumenting loader.
 */
package com.ralnomex.netmarbleapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric with the org.apache.http classes of httpclient 4.5 taken from the
 * test class path, not from android-all's partial copy (https fails on a mix of the two).
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default config and only adds exclusions; the package and that class are
		// delegated to the parent loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
