// Stand-in for Fabric's Kit: a reporting kit that Fabric.with records.
package io.fabric.sdk.android;

public abstract class Kit {
}
