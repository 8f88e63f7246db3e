/*
 * Builds each plugin whose manifest meta-data name starts with the v2 prefix, all sharing one
 * Godot object whose signal callback appends to signals. run reads the file named by the "script"
 * system property one line at a time: pick, wait, destroy, or Plugin.method with arguments, while
 * a blank line does nothing. After each line it settles, then prints and clears the signals that
 * line caused. settle alternates idling the main looper with draining each plugin's
 * ExecutorService fields, and the plugin tests reuse the host's fields, pick and settle.
 */
package com.dorvitia.tapadn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: does Godot's part for the plugins that the manifest registers, on an activity under
 * Robolectric, and runs a script of calls: mvn -q test -Dtest=ExampleHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	/**
	 * The rest of a matching name becomes the plugin's key, so this prefix followed by "TapADN"
	 * gives "TapADN".
	 */
	private static final String PLUGIN = "org.godotengine.plugin.v2.";

	final Activity activity = Robolectric.setupActivity(Activity.class);
	final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/** Each emitted signal as "name [arg, arg, …]". */
	final List<String> signals = new ArrayList<>();
	/**
	 * Insertion order is manifest order, which sets the order of the destroy, result and settle
	 * calls.
	 */
	final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

	public ExampleHost() throws Exception {
		// Arrays.toString makes each entry look like "file_event [a, import, ok, 存档 2]".
		Godot godot = new Godot(activity, (name, args) -> signals.add(name + " " + Arrays.toString(args)));
		NodeList metaData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data");
		for (int i = 0; i < metaData.getLength(); i++) {
			Element item = (Element) metaData.item(i);
			String name = item.getAttribute("android:name");
			if (name.startsWith(PLUGIN)) {
				// The android:value class needs a public constructor that takes a Godot, and a
				// repeated key keeps the last plugin.
				plugins.put(name.substring(PLUGIN.length()), (GodotPlugin) Class
						.forName(item.getAttribute("android:value")).getConstructor(Godot.class).newInstance(godot));
			}
		}
	}

	@Test
	public void run() throws Exception {
		for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
			String[] words = line.trim().split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			System.out.println("> " + line);
			if (words[0].equals("pick")) {
				pick(rest.isEmpty() ? null : new File(rest));
			} else if (words[0].equals("wait")) {
				// "wait 1.5" moves the main-looper clock forward 1,500 ms and runs whatever falls
				// due.
				looper.idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
			} else if (words[0].equals("destroy")) {
				activity.finish();
				plugins.values().forEach(GodotPlugin::onMainDestroy);
			} else if (!words[0].isEmpty()) {
				call(words[0].split("\\."), rest);
			}
			settle();
			signals.forEach(System.out::println);
			signals.clear();
		}
	}

	private void call(String[] target, String rest) throws Exception {
		GodotPlugin plugin = plugins.get(target[0]);
		for (Method method : plugin.getClass().getMethods()) {
			if (method.getName().equals(target[1]) && method.isAnnotationPresent(UsedByGodot.class)) {
				Class<?>[] types = method.getParameterTypes();
				// Gives one piece per parameter, with the last piece taking the rest, so for three
				// parameters "a a/b.TXT 存档 1" becomes "a", "a/b.TXT" and "存档 1".
				String[] words = rest.split(" ", Math.max(types.length, 1));
				Object[] args = new Object[types.length];
				for (int i = 0; i < args.length; i++) {
					// Only boolean and String parameters can be filled, and the word "" (two quote
					// marks) passes an empty string.
					args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i])
							: words[i].equals("\"\"") ? "" : words[i];
				}
				Object result = method.invoke(plugin, args);
				if (method.getReturnType() != void.class) {
					System.out.println(result);
				}
			}
		}
	}

	/** Answers the picker that a plugin opened with file, or cancels it when file is null. */
	void pick(File file) throws Exception {
		settle();
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file));
		// Each plugin gets the result under the picker's request code, including plugins that did
		// not start the picker.
		for (GodotPlugin plugin : plugins.values()) {
			plugin.onMainActivityResult(picker.requestCode, file == null ? Activity.RESULT_CANCELED
					: Activity.RESULT_OK, data);
		}
		settle();
	}

	/** Runs the main looper, and waits for the plugins' own threads, until the plugins are quiet. */
	void settle() throws Exception {
		// Repeats because executor work can post back to the looper, and stops only after a pass
		// leaves the looper idle.
		do {
			looper.idle();
			for (GodotPlugin plugin : plugins.values()) {
				for (Field field : plugin.getClass().getDeclaredFields()) {
					if (field.getType() == ExecutorService.class) {
						field.setAccessible(true);
						ExecutorService thread = (ExecutorService) field.get(plugin);
						// get on the empty task returns once that task has run, which on a
						// single-thread executor means every task queued before it is done; a
						// shut-down executor is skipped because submit would be rejected.
						if (!thread.isShutdown()) {
							thread.submit(() -> {
							}).get();
						}
					}
				}
			}
		} while (!looper.isIdle());
	}
}
