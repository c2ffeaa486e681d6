package au.gov.pelmelia.exif.tools;

import static au.gov.pelmelia.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Application;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * The converter's jobs again, each file a TaskWrapper on the ExecutorServiceWrapper pool.
 */
class ImageConverterMultithreadedTest extends ImageConverterTest {
	@Override
	Application newConverter() {
		return new ImageConverterMultithreaded();
	}

	/** The pool enables Cancel in a later FX step, so it is pressed in the next one. */
	@Override
	void convertThenCancel() throws Exception {
		runFx(() -> button(root(), "Convert").fire());
		runFx(() -> button(root(), "Cancel").fire());
	}

	@Test
	void closingTheWindowShutsThePoolDown() throws Exception {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		png(new File(this.in, "a.png"), 4);
		png(new File(this.in, "b.png"), 4);
		chooseFolders();
		convertAndWait(2);

		Set<Thread> poolThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
		poolThreads.removeAll(before);
		poolThreads.removeIf(thread -> !thread.getName().matches("pool-\\d+-thread-\\d+"));
		assertFalse(poolThreads.isEmpty());

		runFx(() -> this.stage.fireEvent(new WindowEvent(this.stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		for (Thread thread : poolThreads) {
			thread.join(10000);
			assertFalse(thread.isAlive(), thread.getName());
		}
	}
}
