// Stand-in for Fabric's Kit (io.fabric.sdk.android): one service (such as crash reporting) that
// Fabric.with starts for the app.
package io.fabric.sdk.android;

public abstract class Kit {
}
