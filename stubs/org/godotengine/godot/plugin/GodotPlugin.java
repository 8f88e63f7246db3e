// Stand-in for the Godot engine's plugin API: the base class of an Android plugin.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	/** As the engine does, refuses a signal that isn't declared or whose arguments don't match its types. */
	protected void emitSignal(String name, Object... args) {
		for (SignalInfo signal : getPluginSignals()) {
			if (signal.getName().equals(name)) {
				boolean matches = args.length == signal.types.length;
				for (int i = 0; matches && i < args.length; i++) {
					matches = signal.types[i].isInstance(args[i]);
				}
				if (!matches) {
					throw new IllegalArgumentException("Invalid arguments for signal " + name);
				}
				godot.emitSignal(name, args);
				return;
			}
		}
		throw new IllegalArgumentException("Signal not registered: " + name);
	}

	/** Called by the host with each activity result. */
	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Called by the host when the game's activity is destroyed. */
	public void onMainDestroy() {
	}
}
