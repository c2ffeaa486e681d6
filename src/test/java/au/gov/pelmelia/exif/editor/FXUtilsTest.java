/*
 * Checks that FXUtils.inputStreamToFile copies a stream both into a file that does not exist yet
 * and over an existing, longer file.
 */
package au.gov.pelmelia.exif.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FXUtilsTest {
	@TempDir
	File dir;

	@Test
	void inputStreamToFileCreatesOrReplacesTheFile() throws Exception {
		// 3000 bytes whose values wrap every 256, so a dropped or reordered stretch changes the
		// compared array.
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		File created = new File(this.dir, "new.bin");
		FXUtils.inputStreamToFile(new ByteArrayInputStream(content), created);
		assertArrayEquals(content, Files.readAllBytes(created.toPath()));

		File existing = new File(this.dir, "old.txt");
		// The old content is longer than the new one, so the check fails unless the file is
		// truncated when it is overwritten.
		Files.writeString(existing.toPath(), "a much longer old content");
		FXUtils.inputStreamToFile(new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)), existing);
		assertEquals("new", Files.readString(existing.toPath()));
	}
}
