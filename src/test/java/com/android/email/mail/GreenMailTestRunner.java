package com.android.email.mail;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with jakarta.mail left to the test class path: GreenMail's server threads load
 * jakarta.mail providers (com.sun.mail, never taken into the sandbox), which must see the same
 * jakarta.mail classes.
 */
public class GreenMailTestRunner extends RobolectricTestRunner {
    public GreenMailTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("jakarta.")
                // Sandboxes are shared by configurations that are equal, and equality does not
                // look at packages: a class entry keeps this one apart from the plain one.
                .doNotAcquireClass("jakarta.mail.Provider")
                .build();
    }
}
