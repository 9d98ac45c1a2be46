/* Stand-in for Fabric's Kit (no crash-report service here): a kit Fabric.with is given. */
package io.fabric.sdk.android;

public abstract class Kit {
}
