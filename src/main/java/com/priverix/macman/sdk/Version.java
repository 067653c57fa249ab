/*
 * Holds the SDK version as a constant; MAMClient.version() repeats the same literal.
 */
package com.priverix.macman.sdk;

public interface Version {
    String version = "7.4.0";
}
