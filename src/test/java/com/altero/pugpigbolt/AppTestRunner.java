/*
 * Runs every app test under Robolectric set up like a device: a default handler stops background
 * exceptions from ending the JVM, the content server is started once, the stubs package is left to
 * the outer class loader so tests and server share its static state, and each sandbox installs the
 * manifest's content providers before the Application is created.
 */
package com.altero.pugpigbolt;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/** Robolectric as the app's host: the manifest's content providers are installed before the Application
 *  starts, as on a device (WorkManager's start-up provider, the share provider), and the content stand-in
 *  runs on config_domain's port. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // an exception on a background thread is printed; with no default handler Crashlytics' would end the JVM
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        // The constructor runs once per test class, but StandIns.start only starts the server on
        // the first call.
        StandIns.start();
    }

    /** The stand-ins run outside the sandbox; a test's static calls on them reach the same ones. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under "stubs." come from the JVM's class loader, not the sandbox's, so there is
        // one copy of their statics for all tests.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs.").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The environment object belongs to the sandbox's class loader, so the setter is found and
        // called by reflection instead of through a cast.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // The flag is set before the parent sets up the application, so it already applies to this
        // test's start.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
