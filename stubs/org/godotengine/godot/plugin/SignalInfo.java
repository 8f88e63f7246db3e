// Stand-in for the Godot engine's plugin API: a signal that a plugin declares.
package org.godotengine.godot.plugin;

public final class SignalInfo {
	private final String name;
	final Class<?>[] types;

	public SignalInfo(String name, Class<?>... types) {
		this.name = name;
		this.types = types;
	}

	public String getName() {
		return name;
	}
}
