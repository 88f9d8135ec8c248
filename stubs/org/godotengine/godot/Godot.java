// Stand-in for the Godot engine's Godot object: the engine itself needs its native library, which
// cannot load here. It holds the game's Activity, runs render-thread tasks at once and hands every
// plugin signal to the one listener that the host connected.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
    /** Receives each signal that a plugin emits, as the game's script would. */
    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object[] args);
    }

    private final Activity activity;
    private SignalListener listener;

    public Godot(Activity activity) { this.activity = activity; }
    public Activity getActivity() { return activity; }
    public void setSignalListener(SignalListener listener) { this.listener = listener; }
    public SignalListener getSignalListener() { return listener; }
    /**
     * Runs the task at once on the caller's thread, where the engine queues it for its render
     * thread.
     */
    public void runOnRenderThread(Runnable task) { task.run(); }
}
