// Stand-in for the Godot engine's Android host, which loads the plugins in a game; the engine is
// not rebuilt here.
package org.godotengine.godot;

import android.app.Activity;

import java.util.function.BiConsumer;

public class Godot {
	private final Activity activity;
	private final BiConsumer<String, Object[]> signals;

	/** Made by the host with the game's activity and what it connects to the plugins' signals. */
	public Godot(Activity activity, BiConsumer<String, Object[]> signals) {
		this.activity = activity;
		this.signals = signals;
	}

	public Activity getActivity() {
		return activity;
	}

	/** Hands a signal that a plugin emitted to what the host connected. */
	public void emitSignal(String name, Object[] args) {
		signals.accept(name, args);
	}
}
