/*
 * Points LogManager at a file in a temporary folder, logs one formatted line, and checks that the
 * file holds it with its tag.
 */
package com.jalviro.data;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logging to a file, as setLogTo asks for it. */
public class LogManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileLoggingStartsWhenAskedFor() throws Exception {
		File log = new File(folder.getRoot(), "jalviro.log");
		LogManager.setLogFileName(log.getPath());
		LogManager.setLogTo(LogManager.LOG_TO_FILE);
		try {
			LogManager.i("T", "hello %d", 1);
		} finally {
			// Goes back to logcat even if logging throws, since the choice is set through a static
			// call and would otherwise reach later tests.
			LogManager.setLogTo(LogManager.LOG_TO_LOGCAT);
		}
		assertTrue(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("[T] hello 1"));
	}
}
