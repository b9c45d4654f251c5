/*
 * Runs OrthodoxConsole on its own thread, with standard input fed from a pipe and standard output
 * caught in a buffer, after writing a toonel.ini line that names a free proxy port. It polls the
 * buffer until the main dispatcher says it is waiting for connections, fetches a page through that
 * proxy, and waits for a line of counters. Then it types Enter and q and expects the thread to
 * end, with the terms, the counters and the prompt all in the printed text.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The console client as its main method runs it, with keys typed on standard input.
 */
@Timeout(60)
class ConsoleTest {
	@Test
	void consolePrintsTheTermsCarriesTrafficPrintsItsLineAndEndsOnQ() throws Exception {
		Fixture.start();
		int proxy = Fixture.freePort();
		Files.writeString(Path.of("toonel.ini"), proxy + ";127.0.0.1;" + Fixture.freePort() + "\n");
		PipedOutputStream keys = new PipedOutputStream();
		System.setIn(new PipedInputStream(keys));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush makes each println reach the buffer at once, so the polling loops below see
		// it.
		System.setOut(new PrintStream(printed, true));
		Thread console = new Thread(() -> {
			try {
				new OrthodoxConsole().run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		try {
			console.start();
			// These loops have no bound of their own; the class-level 60 s timeout ends a run
			// whose text never appears.
			while (!printed.toString().contains("main dispatcher: Waiting for connections")) {
				Thread.sleep(20);
			}
			assertArrayEquals(Fixture.page, Fixture.fetch(proxy, "/page.html", null));
			while (!printed.toString().contains("Total:")) {
				Thread.sleep(50);
			}
			keys.write("\nq\n".getBytes());
			keys.flush();
			console.join(5000);
		} finally {
			System.setOut(out);
		}
		// join(5000) returns without error even if the thread still runs, so this check is what
		// shows that q ended the console.
		assertFalse(console.isAlive());
		String text = printed.toString();
		assertTrue(text.contains("\"AS IS\". NO WARRANTY"));
		assertTrue(text.matches("(?s).*In: .*\\(\\d+\\)\tOut: .*\\(([1-9]\\d?)%\\)\tTotal: .*"), text);
		assertTrue(text.contains("<Enter> - continue, <q> - exit...:"));
	}
}
