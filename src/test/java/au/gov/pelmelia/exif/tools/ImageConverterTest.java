/*
 * Tests the JavaFX image converter window by driving its controls and checking its labels, its
 * messages and the JPEG files it writes. Before each test a new converter is started on a fresh
 * Stage inside onFx, after any windows left open by an earlier test have been closed. Tests create
 * sample images under the temporary "in" folder and set the two folders through reflection instead
 * of the folder choosers. They then press buttons or menu items and wait for summary messages
 * before they check the output.
 */
package au.gov.pelmelia.exif.tools;

import static au.gov.pelmelia.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the converter window; ImageConverterMultithreadedTest runs the same jobs on the pool.
 */
class ImageConverterTest {
	@TempDir
	File dir;

	/**
	 * Typed as Application so that an override of newConverter can supply another converter class
	 * to the same tests.
	 */
	Application converter;
	Stage stage;
	File in;
	File out;

	/**
	 * Factory hook; overriding it in a subclass reruns every test here against the object it
	 * returns.
	 */
	Application newConverter() {
		return new ImageConverter();
	}

	@BeforeEach
	void startConverter() throws Exception {
		startToolkit();
		closeAllWindows();
		// These are only paths: png and gif create the input folders, and nothing here creates the
		// output folder.
		this.in = new File(this.dir, "in");
		this.out = new File(this.dir, "out");
		this.converter = newConverter();
		this.stage = onFx(() -> {
			Stage stage = new Stage();
			this.converter.start(stage);
			return stage;
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		closeAllWindows();
	}

	Parent root() {
		return this.stage.getScene().getRoot();
	}

	/** Sets the folders as the two choosers' handlers do. */
	void chooseFolders() throws Exception {
		// getDeclaredField looks only on the runtime class itself, so a converter returned by an
		// override must declare these members itself and not inherit them.
		Field input = this.converter.getClass().getDeclaredField("inputFolder");
		Field output = this.converter.getClass().getDeclaredField("outputFolder");
		Method load = this.converter.getClass().getDeclaredMethod("loadListFilesToConvert");
		input.setAccessible(true);
		output.setAccessible(true);
		load.setAccessible(true);
		runFx(() -> {
			input.set(this.converter, this.in);
			output.set(this.converter, this.out);
			load.invoke(this.converter);
		});
	}

	/**
	 * Picks the first Label showing either the progress form "n / m" or the "... to convert"
	 * count, and returns null when neither is on screen.
	 */
	String countLabel() throws Exception {
		return onFx(() -> {
			for (Label label : nodes(root(), Label.class)) {
				String text = label.getText();
				if (text != null && (text.contains(" / ") || text.endsWith("to convert"))) {
					return text;
				}
			}
			return null;
		});
	}

	/** Waits for the summary that counts every converted file; the pool may report a batch earlier. */
	void convertAndWait(int converted) throws Exception {
		runFx(() -> button(root(), "Convert").fire());
		waitForMessage(converted + " image files successfully converted to JPEG.");
	}

	/**
	 * Pixels in the left half stay transparent, because a new ARGB image is all zero. For example,
	 * with size 16, only columns 8 to 15 become opaque red.
	 */
	static void png(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int x = size / 2; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, 0xFFFF0000);
			}
		}
		ImageIO.write(image, "png", file);
	}

	static void gif(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", file);
	}

	@Test
	void startShowsTheConverterWindow() throws Exception {
		assertEquals("Image converter", this.stage.getTitle());
		for (String text : new String[] {"Input folder", "Output folder", "Convert", "Cancel"}) {
			assertNotNull(onFx(() -> button(root(), text)));
		}
		assertTrue(onFx(() -> button(root(), "Cancel").isDisabled()));
	}

	@Test
	void settingsChangeTheQualityAndFileTypesOnlyOnSave() throws Exception {
		png(new File(this.in, "a.png"), 4);
		gif(new File(this.in, "b.gif"));
		chooseFolders();
		// notes.txt does not exist yet here, but the count of 2 shows that both the PNG and the
		// GIF are counted.
		assertEquals("2 image files to convert", countLabel());

		runFx(() -> menuItem(this.stage.getScene(), "File", "Settings...").fire());
		runFx(() -> {
			Parent settings = window("Image converter settings").getScene().getRoot();
			Slider slider = nodes(settings, Slider.class).get(0);
			assertEquals(1.0, slider.getValue());
			slider.setValue(0.5);
			// Clearing the second checkbox drops one of the two files from the count after Save,
			// while the slider change can only be seen when the settings are reopened.
			nodes(settings, CheckBox.class).get(1).setSelected(false);
			button(settings, "Save").fire();
		});
		assertEquals("1 image files to convert", countLabel());
		assertNull(onFx(() -> window("Image converter settings")));

		runFx(() -> menuItem(this.stage.getScene(), "File", "Settings...").fire());
		runFx(() -> {
			Parent settings = window("Image converter settings").getScene().getRoot();
			assertEquals(0.5, nodes(settings, Slider.class).get(0).getValue());
			// The slider value is shown with two decimals, so 0.5 appears as "0.50".
			assertTrue(nodes(settings, Label.class).stream().anyMatch(label -> "0.50".equals(label.getText())));
			assertFalse(nodes(settings, CheckBox.class).get(1).isSelected());
			// This change is thrown away by Cancel, which the reopened window confirms on the last
			// line.
			nodes(settings, CheckBox.class).get(0).setSelected(false);
			button(settings, "Cancel").fire();
		});
		assertEquals("1 image files to convert", countLabel());
		runFx(() -> menuItem(this.stage.getScene(), "File", "Settings...").fire());
		assertTrue(onFx(() -> nodes(window("Image converter settings").getScene().getRoot(), CheckBox.class).get(0).isSelected()));
	}

	@Test
	void convertWritesJpegsIntoTheSameSubFoldersWithoutOverwriting() throws Exception {
		png(new File(this.in, "a.png"), 16);
		gif(new File(this.in, "sub/b.gif"));
		// broken.png is counted as an image (3, and notes.txt is left out), so it is only found to
		// be broken during conversion.
		Files.writeString(new File(this.in, "broken.png").toPath(), "not an image");
		Files.writeString(new File(this.in, "notes.txt").toPath(), "skipped");
		chooseFolders();
		assertEquals("3 image files to convert", countLabel());

		convertAndWait(2);

		BufferedImage a = ImageIO.read(new File(this.out, "a.jpg"));
		// Pixel (0,0) lies in the transparent half, and the test expects it to come out close to
		// white (each channel above 240) in the JPEG.
		Color transparent = new Color(a.getRGB(0, 0));
		assertTrue(transparent.getRed() > 240 && transparent.getGreen() > 240 && transparent.getBlue() > 240, transparent.toString());
		assertTrue(new File(this.out, "sub/b.jpg").isFile());
		assertFalse(new File(this.out, "broken.jpg").exists());
		assertTrue(hasMessage("2 image files successfully converted to JPEG."));
		assertTrue(hasMessage("1 image files could not be converted."));
		assertTrue(hasMessage("Exception occurred while processing the file: " + new File(this.in, "broken.png").getAbsolutePath()));
		long end = System.currentTimeMillis() + 10000;
		// The backreference \1 requires both numbers to be equal, so "3 / 3" matches and "2 / 3"
		// does not. The loop polls for at most 10 seconds.
		while (!countLabel().matches("(\\d+) / \\1") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(countLabel().matches("(\\d+) / \\1"), countLabel());

		// Closes the first run's windows before the second run, which must not overwrite a.jpg and
		// instead writes a_1.jpg.
		closeAllWindows();
		convertAndWait(2);
		assertTrue(new File(this.out, "a_1.jpg").isFile());
		assertTrue(new File(this.out, "sub/b_1.jpg").isFile());
	}

	@Test
	void convertWithoutFoldersAsksForBoth() throws Exception {
		runFx(() -> button(root(), "Convert").fire());
		assertTrue(hasMessage("You must provide an input folder."));
		assertTrue(hasMessage("You must provide an output folder."));
	}

	/** Cancel is enabled as the run starts, so it is pressed in the same FX step as Convert. */
	void convertThenCancel() throws Exception {
		runFx(() -> {
			button(root(), "Convert").fire();
			button(root(), "Cancel").fire();
		});
	}

	@Test
	void cancelStopsTheRunAndReportsTheFilesLeft() throws Exception {
		// Forty 600×600 images make the run long enough for Cancel to take effect before every
		// file is converted.
		for (int i = 0; i < 40; i++) {
			png(new File(this.in, "img" + i + ".png"), 600);
		}
		chooseFolders();

		convertThenCancel();
		waitForMessage(" image files successfully converted to JPEG.");

		// The "WARNING: " prefix is removed so that the first word is the count of files left
		// unconverted, which must be above zero.
		String[] left = messages().stream().filter(message -> message.endsWith(" image files could not be converted."))
				.findFirst().orElseThrow().replace("WARNING: ", "").split(" ");
		assertTrue(Integer.parseInt(left[0]) > 0);
	}
}
