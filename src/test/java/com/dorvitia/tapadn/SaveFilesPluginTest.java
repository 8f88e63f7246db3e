/*
 * Drives SaveFilesPlugin through ExampleHost. Each test starts an export or an import, inspects
 * the picker intent the plugin started, and then answers it with a temporary file, a cancel (null)
 * or a folder. It then compares the file_event signals, whose texts must match the plugin's
 * messages exactly.
 */
package com.dorvitia.tapadn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveFilesPluginTest {
	/**
	 * 12 × 1024 × 1024 = 12,582,912 bytes, and the tests go just past it.
	 */
	private static final int LIMIT = 12 * 1024 * 1024;
	private static final String BUSY = "文件操作尚未结束，请稍后重试。";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final ExampleHost host = new ExampleHost();
	private final SaveFilesPlugin files = (SaveFilesPlugin) host.plugins.get("SaveFiles");

	public SaveFilesPluginTest() throws Exception {
	}

	/**
	 * settle first so the picker has been started; peek leaves the request queued, so host.pick
	 * can still answer it.
	 */
	private Intent picker() throws Exception {
		host.settle();
		return shadowOf(host.activity).peekNextStartedActivityForResult().intent;
	}

	private File file(byte[] content) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), content);
		return file;
	}

	private static String event(String id, String operation, String result, String text) {
		return "file_event [" + id + ", " + operation + ", " + result + ", " + text + "]";
	}

	@Test
	public void exportWritesTheTextAsTheWholePickedFile() throws Exception {
		// The file starts longer than the new text, so the check proves the export replaces the
		// whole file.
		File file = file("an older, longer save".getBytes(UTF_8));
		files.exportText("a", "a/b.TXT", "存档 1");
		Intent intent = picker();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
		// "a/b.TXT" is expected to arrive as the title "a_b.txt".
		assertEquals("a_b.txt", intent.getStringExtra(Intent.EXTRA_TITLE));
		host.pick(file);
		assertEquals("存档 1", Files.readString(file.toPath()));
		assertEquals(List.of(event("a", "export", "ok", "")), host.signals);
	}

	@Test
	public void importReadsThePickedFile() throws Exception {
		File file = file("存档 2".getBytes(UTF_8));
		files.importText("a");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker().getAction());
		host.pick(file);
		assertEquals(List.of(event("a", "import", "ok", "存档 2")), host.signals);
	}

	@Test
	public void cancelFileSilencesTheRequestAndFreesThePicker() throws Exception {
		files.importText("a");
		files.cancelFile("a");
		host.pick(file("x".getBytes(UTF_8)));
		files.importText("b");
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker().getAction());
		assertEquals(List.of(), host.signals);
	}

	@Test
	public void refusalsAndACancelledPicker() throws Exception {
		files.exportText("", "c", "text");
		// "é" takes two UTF-8 bytes, so 6,291,457 copies come to 12,582,914 bytes, over LIMIT,
		// although the char count is under it.
		files.exportText("d", "d", "é".repeat(LIMIT / 2 + 1));
		files.importText("a");
		files.exportText("b", "b", "text");
		// A stray result with request code 0 and no data is expected to emit nothing.
		files.onMainActivityResult(0, Activity.RESULT_OK, null);
		host.pick(null);
		// Refusals come before the cancel: the empty id gets BUSY, "d" is too large, and "b" is
		// refused while a's import is still waiting.
		assertEquals(List.of(event("", "export", "error", BUSY), event("d", "export", "error", "存档文件过大。"),
				event("b", "export", "error", BUSY), event("a", "import", "cancelled", "")), host.signals);
	}

	@Test
	public void unreadableImportsEmitTheImportError() throws Exception {
		// A lone 0xff byte is not valid UTF-8, and LIMIT + 1 zero bytes is over the limit; both
		// give the same error.
		for (byte[] content : new byte[][] {{(byte) 0xff}, new byte[LIMIT + 1]}) {
			files.importText("a");
			host.pick(file(content));
		}
		String error = event("a", "import", "error", "无法读取文件，请选择游戏导出的UTF-8存档TXT。");
		assertEquals(List.of(error, error), host.signals);
	}

	@Test
	public void aFailedWriteEmitsTheExportError() throws Exception {
		files.exportText("a", "a", "text");
		// The root folder is a directory, so writing to it as a file fails.
		host.pick(folder.getRoot());
		assertEquals(List.of(event("a", "export", "error", "文件写入失败，请选择其他位置。")), host.signals);
	}

	@Test
	public void afterDestroyCallsAreRefusedAndALateAnswerIsDropped() throws Exception {
		files.importText("a");
		host.settle();
		files.onMainDestroy();
		host.pick(file("x".getBytes(UTF_8)));
		files.importText("b");
		host.settle();
		// a's late answer emits nothing, and b is refused with BUSY after destroy.
		assertEquals(List.of(event("b", "import", "error", BUSY)), host.signals);
	}
}
