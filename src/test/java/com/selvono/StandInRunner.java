package com.selvono;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves the stand-in server and its broker outside the Android sandbox, so one
 * server serves every test of the JVM, and gives each test method a sandbox of its own, so that the
 * app's singletons start fresh with each test's new Application, as in a new process.
 */
public class StandInRunner extends RobolectricTestRunner {
	/**
	 * JUnit creates the runner with the test class; nothing beyond the Robolectric setup is added
	 * here.
	 */
	public StandInRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The fresh.<class>.<method> class is never loaded; the name only makes each method's
		// configuration differ, so no two methods share a sandbox, while the unacquired packages
		// load once for the whole JVM.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.selvono.standin")
				.doNotAcquirePackage("io.moquette")
				.doNotAcquirePackage("io.netty")
				.doNotAcquireClass("fresh." + method.getDeclaringClass().getName() + "." + method.getName())
				.build();
	}
}
