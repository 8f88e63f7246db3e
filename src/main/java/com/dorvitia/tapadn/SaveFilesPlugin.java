/*
 * Lets Godot export a string to, or import one from, a document the user picks in the system file
 * picker, and reports each outcome as a file_event signal carrying the id, operation, result and
 * text. Calls from Godot are posted to the main thread, where begin claims the single current
 * request and launches the picker. The picker result comes back through handleResult, which hands
 * the stream work to a one-thread executor; that work posts its outcome back to finish on the main
 * thread. Only one request runs at a time, and only finish or onMainDestroy clears it.
 */
package com.dorvitia.tapadn;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class SaveFilesPlugin extends GodotPlugin {
	/**
	 * 12 MiB (12,582,912). It caps export text both in chars and in UTF-8 bytes, and caps the
	 * bytes read on import.
	 */
	private static final int LIMIT = 12 * 1024 * 1024;
	/**
	 * Request codes start at 0x4000 (16384) and are refused past Short.MAX_VALUE (32767), so a
	 * process hands out at most 16384 codes.
	 */
	private static final AtomicInteger CODES = new AtomicInteger(0x4000);

	private static final class Request {
		final String id;
		final String operation;
		final String content;
		final int code;
		/**
		 * Volatile because cancelFile sets it on the main thread while the import loop reads it on
		 * the executor thread.
		 */
		volatile boolean cancelled;
		/**
		 * Set by the first matching result, so a second delivery with the same code is ignored.
		 */
		boolean finishing;

		Request(String id, String operation, String content, int code) {
			this.id = id;
			this.operation = operation;
			this.content = content;
			this.code = code;
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private Request current;
	private boolean destroyed;

	public SaveFilesPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "SaveFiles";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo("file_event", String.class, String.class, String.class, String.class));
	}

	@UsedByGodot
	public void exportText(String id, String fileName, String text) {
		main.post(() -> begin(id, "export", fileName, text));
	}

	@UsedByGodot
	public void importText(String id) {
		main.post(() -> begin(id, "import", "", ""));
	}

	private void begin(String id, String operation, String fileName, String content) {
		Activity activity = getActivity();
		// Every refusal, including a request already in progress or an empty id, emits an error at
		// once and leaves current untouched.
		if (destroyed || activity == null || activity.isFinishing() || current != null || id.isEmpty()) {
			emitSignal("file_event", id, operation, "error", "文件操作尚未结束，请稍后重试。");
			return;
		}
		// Both counts are checked because UTF-8 can outgrow the char count: 5,000,000 three-byte
		// characters pass the char test but give 15,000,000 bytes, which is rejected.
		int exportBytes = operation.equals("export") ? content.getBytes(StandardCharsets.UTF_8).length : 0;
		if (content.length() > LIMIT || exportBytes > LIMIT) {
			emitSignal("file_event", id, operation, "error", "存档文件过大。");
			return;
		}
		int code = CODES.getAndIncrement();
		if (code > Short.MAX_VALUE) {
			emitSignal("file_event", id, operation, "error", "请重启游戏后再操作文件。");
			return;
		}
		Request request = new Request(id, operation, content, code);
		current = request;
		Intent intent;
		if (operation.equals("export")) {
			// Illegal characters become underscores, and one trailing .txt of any case is dropped
			// before .txt is appended, so "a/b.TXT" becomes "a_b.txt".
			String safeName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
			safeName = safeName.replaceAll("(?i)\\.txt$", "") + ".txt";
			intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, safeName);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES,
					new String[] {"text/plain", "application/json", "application/octet-stream"});
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(intent, request.code);
		} catch (RuntimeException error) {
			// current is already set here, so going through finish is what frees the slot after a
			// failed launch.
			finish(request, "error", "无法打开系统文件选择器。");
		}
	}

	@UsedByGodot
	public void cancelFile(String id) {
		main.post(() -> {
			if (current != null && current.id.equals(id)) {
				current.cancelled = true;
			}
		});
	}

	@Override
	public void onMainActivityResult(int code, int resultCode, Intent data) {
		main.post(() -> handleResult(code, resultCode, data));
	}

	private void handleResult(int code, int resultCode, Intent data) {
		Request request = current;
		// Drops results for other codes, results after destroy, and results for a request already
		// being handled.
		if (request == null || code != request.code || destroyed || request.finishing) {
			return;
		}
		request.finishing = true;
		// A cancelled request still passes through finish so that current is cleared, but finish
		// emits nothing for it.
		if (request.cancelled || resultCode != Activity.RESULT_OK) {
			finish(request, "cancelled", "");
			return;
		}
		Uri uri = data == null ? null : data.getData();
		if (uri == null || getActivity() == null) {
			finish(request, "error", "未能取得所选文件。");
			return;
		}
		ContentResolver resolver = getActivity().getContentResolver();
		// Both outcomes are posted back, so finish and current are only touched on the main
		// thread.
		io.execute(() -> {
			try {
				String result = "";
				if (request.operation.equals("export")) {
					// Mode "wt" truncates the target, so a shorter export leaves no old bytes
					// behind.
					try (OutputStream stream = resolver.openOutputStream(uri, "wt")) {
						if (stream == null) {
							throw new IOException();
						}
						stream.write(request.content.getBytes(StandardCharsets.UTF_8));
						stream.flush();
					}
				} else {
					try (InputStream stream = resolver.openInputStream(uri);
							ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
						if (stream == null) {
							throw new IOException();
						}
						byte[] chunk = new byte[8192];
						int read;
						while ((read = stream.read(chunk)) != -1) {
							// Size is checked before each append, so a file of exactly LIMIT bytes
							// is accepted and one byte more fails; cancellation is noticed between
							// 8192-byte chunks.
							if (request.cancelled || buffer.size() + read > LIMIT) {
								throw new IOException();
							}
							buffer.write(chunk, 0, read);
						}
						// The decoder throws on malformed or unmappable input instead of
						// substituting characters, and the catch turns that into an import error.
						result = StandardCharsets.UTF_8.newDecoder()
								.onMalformedInput(CodingErrorAction.REPORT)
								.onUnmappableCharacter(CodingErrorAction.REPORT)
								.decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
					}
				}
				String finalText = result;
				main.post(() -> finish(request, "ok", finalText));
			} catch (Exception error) {
				main.post(() -> finish(request, "error",
						request.operation.equals("import")
								? "无法读取文件，请选择游戏导出的UTF-8存档TXT。"
								: "文件写入失败，请选择其他位置。"));
			}
		});
	}

	private void finish(Request request, String result, String text) {
		// Ignores posts that arrive after onMainDestroy or after the slot has moved to another
		// request.
		if (current != request || destroyed) {
			return;
		}
		current = null;
		if (!request.cancelled) {
			emitSignal("file_event", request.id, request.operation, result, text);
		}
	}

	@Override
	public void onMainDestroy() {
		// Executor posts that land after this reach finish, where destroyed makes them return
		// without signalling.
		destroyed = true;
		if (current != null) {
			current.cancelled = true;
		}
		current = null;
		io.shutdownNow();
	}
}
