/*
 * Drives the single-image editor. Each test starts an ImageEditor on a fresh Stage, feeds files
 * through the scene's drop handler, and reads or types form fields found by their prompt text.
 * Saves are checked by reopening the file with ExifWrapper. Refusals are checked by the messages
 * shown and by comparing the file's bytes before and after.
 */
package au.gov.pelmelia.exif.editor;

import static au.gov.pelmelia.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageEditorTest {
	@TempDir
	File dir;

	private Stage stage;

	@BeforeEach
	void startEditor() throws Exception {
		startToolkit();
		closeAllWindows();
		this.stage = onFx(() -> {
			Stage stage = new Stage();
			new ImageEditor().start(stage);
			return stage;
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		closeAllWindows();
	}

	private Parent root() {
		return this.stage.getScene().getRoot();
	}

	private String text(String prompt) throws Exception {
		return onFx(() -> field(root(), prompt).getText());
	}

	private void type(String prompt, String value) throws Exception {
		runFx(() -> field(root(), prompt).setText(value));
	}

	@SuppressWarnings("unchecked")
	private ComboBox<String> licence() {
		// The licence chooser is taken as the first ComboBox under the root.
		return nodes(root(), ComboBox.class).get(0);
	}

	private void drop(File ... files) throws Exception {
		// The helper is called by its full name because this class's own drop method hides it.
		runFx(() -> this.stage.getScene().getOnDragDropped().handle(au.gov.pelmelia.FxTestSupport.drop(List.of(files))));
	}

	@Test
	void startShowsAnEmptyFormWithSaveDisabled() throws Exception {
		assertEquals("Image metadata editor", this.stage.getTitle());
		assertTrue(onFx(() -> button(root(), "Save image").isDisabled()));
		for (String prompt : new String[] {"Image title", "Image description", "Date when the photo was taken",
				"Longitude (decimal)", "Latitude (decimal)", "Accuracy or radius (km)"}) {
			// With no file loaded, every text field starts empty.
			assertTrue(StringUtils.isEmpty(text(prompt)), prompt);
		}
		// The licence already defaults to cc before any file is loaded.
		assertEquals("cc", onFx(() -> licence().getValue()));
	}

	@Test
	void droppedJpegFillsTheForm() throws Exception {
		File image = jpeg(new File(this.dir, "reef.jpg"));
		// Metadata is written and saved before the drop, so the form has values to read back.
		runFx(() -> {
			ExifWrapper wrapper = new ExifWrapper(image);
			EAtlasField.TITLE.setValue(wrapper, "Reef");
			// Stored from a year-first value without seconds, the date appears in the form as
			// 25/12/2020 10:30:00.
			EAtlasField.DATE.setValue(wrapper, "2020-12-25 10:30");
			EAtlasField.RADIUS.setValue(wrapper, "1.5");
			EAtlasField.LICENCE.setValue(wrapper, "copyright");
			EAtlasField.REASON_NOT_CC.setValue(wrapper, "Stock image");
			wrapper.setGPSValue(151.25, -33.5);
			wrapper.save();
		});

		drop(image);

		assertEquals("reef.jpg - Image metadata editor", this.stage.getTitle());
		assertEquals("Reef", text("Image title"));
		assertEquals("25/12/2020 10:30:00", text("Date when the photo was taken"));
		assertEquals(151.25, Double.parseDouble(text("Longitude (decimal)")), 1e-9);
		assertEquals(-33.5, Double.parseDouble(text("Latitude (decimal)")), 1e-9);
		assertEquals("1.5", text("Accuracy or radius (km)"));
		assertEquals("copyright", onFx(() -> licence().getValue()));
		// The reason field is found by the field's own description rather than by a fixed prompt.
		assertEquals("Stock image", text(EAtlasField.REASON_NOT_CC.getDescription()));
		assertFalse(onFx(() -> button(root(), "Save image").isDisabled()));
	}

	@Test
	void moreDroppedFilesOpenNewWindowsAfterConfirmation() throws Exception {
		File png = new File(this.dir, "logo.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		// A PNG is refused with a message, and the window keeps its title without a file name.
		drop(png);
		assertTrue(hasMessage("The file " + png.getAbsolutePath() + " is not supported."));
		assertEquals("Image metadata editor", this.stage.getTitle());

		// With two files, the first loads into this window and the second opens in a new one.
		drop(jpeg(new File(this.dir, "a.jpg")), jpeg(new File(this.dir, "b.jpg")));
		assertEquals("a.jpg - Image metadata editor", this.stage.getTitle());
		assertNotNull(onFx(() -> window("b.jpg - Image metadata editor")));

		List<File> eleven = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			eleven.add(jpeg(new File(this.dir, "many/" + i + ".jpg")));
		}
		// Eleven files need confirmation first, and no editor window opens until Yes is pressed.
		drop(eleven.toArray(new File[0]));
		Stage confirm = onFx(() -> window("Loading 11 files - Image metadata editor"));
		assertNotNull(confirm);
		assertNull(onFx(() -> window("0.jpg - Image metadata editor")));
		runFx(() -> button(confirm.getScene().getRoot(), "Yes").fire());
		assertNotNull(onFx(() -> window("0.jpg - Image metadata editor")));
		assertNotNull(onFx(() -> window("10.jpg - Image metadata editor")));
	}

	@Test
	void saveWritesTheFormToTheFile() throws Exception {
		File image = jpeg(new File(this.dir, "reef.jpg"));
		drop(image);

		type("Image title", "Heron Island");
		// Typed day-first with seconds, the date reads back from the file in exactly that form.
		type("Date when the photo was taken", "01/02/2021 03:04:05");
		type("Longitude (decimal)", "151.9");
		type("Latitude (decimal)", "-23.44");
		type("Accuracy or radius (km)", "2.5");
		type(EAtlasField.PHOTOGRAPHERS.getDescription(), "Jane");
		// Keywords typed as "Coral; Turtle" are stored one per line, each ending in ";", and the
		// form then shows them as "Coral;Turtle;".
		type(EAtlasField.KEYWORDS.getDescription(), "Coral; Turtle");
		runFx(() -> button(root(), "Save image").fire());

		assertTrue(hasMessage("Image saved"));
		ExifWrapper saved = onFx(() -> new ExifWrapper(image));
		assertEquals("Heron Island", EAtlasField.TITLE.getValue(saved));
		assertEquals("01/02/2021 03:04:05", EAtlasField.DATE.getValue(saved));
		assertEquals(-23.44, saved.getGPSValue()[1], 1e-9);
		assertEquals("2.5", EAtlasField.RADIUS.getValue(saved));
		assertEquals("Jane", EAtlasField.PHOTOGRAPHERS.getValue(saved));
		assertEquals("Coral;\nTurtle;\n", EAtlasField.KEYWORDS.getValue(saved));
		// No licence was chosen, so the default cc is saved.
		assertEquals("cc", EAtlasField.LICENCE.getValue(saved));
		assertEquals("Coral;Turtle;", text(EAtlasField.KEYWORDS.getDescription()));
	}

	@Test
	void saveRefusesInvalidGpsAndCopyrightWithoutReason() throws Exception {
		File image = jpeg(new File(this.dir, "reef.jpg"));
		byte[] before = Files.readAllBytes(image.toPath());
		drop(image);

		type("Image title", "Heron Island");
		// A text longitude makes the save stop with a message.
		type("Longitude (decimal)", "abc");
		type("Latitude (decimal)", "-23.44");
		runFx(() -> button(root(), "Save image").fire());
		assertTrue(hasMessage("Invalid longitude"));

		type("Longitude (decimal)", "151.9");
		runFx(() -> licence().getSelectionModel().select("copyright"));
		runFx(() -> button(root(), "Save image").fire());
		assertTrue(hasMessage("You must specify a reason for not choosing Creative Commons licence."));

		assertFalse(hasMessage("Image saved"));
		// Neither attempt wrote anything: there is no success message and the bytes are unchanged.
		assertArrayEquals(before, Files.readAllBytes(image.toPath()));
	}
}
