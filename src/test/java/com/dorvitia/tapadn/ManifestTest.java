/*
 * Builds an ExampleHost from the real manifest and checks that exactly TapADN and SaveFiles are
 * registered, that each key equals the plugin's own name, and that each plugin declares its
 * expected signal.
 */
package com.dorvitia.tapadn;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	@Test
	public void theManifestRegistersBothPluginsUnderTheirNames() throws Exception {
		Map<String, GodotPlugin> plugins = new ExampleHost().plugins;
		assertEquals(Set.of("TapADN", "SaveFiles"), plugins.keySet());
		plugins.forEach((name, plugin) -> assertEquals(name, plugin.getPluginName()));
		assertEquals("ad_event", plugins.get("TapADN").getPluginSignals().iterator().next().getName());
		assertEquals("file_event", plugins.get("SaveFiles").getPluginSignals().iterator().next().getName());
	}
}
