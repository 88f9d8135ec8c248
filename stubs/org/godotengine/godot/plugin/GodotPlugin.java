// Stand-in for the Godot engine's GodotPlugin base class: the members that the plugins call, and
// signal checks as the engine makes them.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }
    protected Godot getGodot() { return godot; }
    protected Activity getActivity() { return godot.getActivity(); }
    protected Context getContext() { return godot.getActivity(); }
    public abstract String getPluginName();
    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }
    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onMainDestroy() {}

    /** Throws for a signal that getPluginSignals doesn't declare, or with another number of arguments. */
    protected void emitSignal(String signalName, Object... signalArgs) {
        // Checks only the name and the argument count; the engine also rejects an argument whose
        // type doesn't match the declared parameter type.
        for (SignalInfo info : getPluginSignals()) {
            if (!info.getName().equals(signalName)) continue;
            if (info.getParamTypes().length != signalArgs.length) throw new IllegalArgumentException("Wrong argument count for " + signalName);
            Godot.SignalListener listener = godot.getSignalListener();
            if (listener != null) listener.onSignal(getPluginName(), signalName, signalArgs);
            return;
        }
        throw new IllegalArgumentException("Undeclared signal " + signalName);
    }
}
