/*
 * Sets up the Robolectric sandbox for every test class. A static block, run once when this runner
 * class loads, sets the spinner property and adds the key-store and Bouncy Castle providers before
 * any test runs. createClassLoaderConfig keeps two package prefixes out of the instrumenting class
 * loader, so those classes load from the host's class path.
 */
package com.priverix.mobileaccountmanagement;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import host.AndroidCAStoreProvider;

/**
 * The host's part: a device's platform registers the "AndroidCAStore" and "BKS" key stores, and
 * loads the app's httpclient 4.5 rather than the part of org.apache.http that android-all
 * carries; the server replacements run beside the app, outside its sandbox. Every test class runs
 * with this runner.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // A spinner reports a new selection when it is next laid out, as on a device, rather than
        // at once from setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // addProvider appends to the JVM's provider list, so providers already present keep
        // precedence for the algorithms they offer.
        Security.addProvider(new AndroidCAStoreProvider());
        Security.addProvider(new BouncyCastleProvider());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes from packages that aren't acquired come from the parent loader, so the server
        // classes and the tests share one copy of static state such as IssuerServer.bank().
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("server.")
                .build();
    }
}
