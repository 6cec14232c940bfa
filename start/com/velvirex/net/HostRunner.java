/*
 * Starts one ApiServer when this runner class loads and publishes its address as the
 * velvirex.server system property. It then has each test method's Robolectric sandbox take
 * httpclient, the replacement package, Jackson and this class from the outer class loader rather
 * than instrument them.
 */
package com.velvirex.net;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

import replacement.ApiServer;

/**
 * Runs the app in its host, Robolectric, against the replacement server, which it starts once
 * and points the app at. httpclient's classes come from outside the sandbox, since android-all
 * holds stale copies of some, and the server (with the Jackson it answers in) stays outside so
 * runs and tests can read it.
 */
public class HostRunner extends RobolectricTestRunner {
    public static final ApiServer SERVER;

    static {
        try {
            // Port 0 lets the system pick a free port, which port() then reads back.
            SERVER = ApiServer.start(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("velvirex.server", "http://127.0.0.1:" + SERVER.port() + "/");
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaving HostRunner out of the sandbox means sandboxed code that reads SERVER gets this
        // same server, instead of running the static block again.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.params.HttpParams")
                .doNotAcquirePackage("replacement")
                .doNotAcquirePackage("com.fasterxml.jackson")
                .doNotAcquireClass(HostRunner.class.getName())
                .build();
    }
}
