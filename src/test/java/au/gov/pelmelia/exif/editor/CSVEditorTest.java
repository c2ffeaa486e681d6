/*
 * Drives the batch editor window through its menus, file list, drop handler and its importCsv and
 * exportCsv methods, all on the JavaFX thread, using the shared FxTestSupport helpers to find
 * nodes, windows and messages. Each test first closes any open windows and starts a fresh editor
 * on a new Stage. It then builds JPEG and CSV fixtures in a temporary folder and reads the
 * ListView items back as absolute paths. Saves are checked by reopening files with ExifWrapper and
 * reading fields through EAtlasField, and by comparing the raw bytes of files that must stay
 * unchanged.
 */
package au.gov.pelmelia.exif.editor;

import static au.gov.pelmelia.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVEditorTest {
	/**
	 * Column headings in the order the CSV fixtures below give their values; the semicolon case
	 * builds its header by swapping every comma for a semicolon.
	 */
	private static final String CSV_HEADER = "Filename,Title,Longitude,Latitude,Location accuracy,Licence,Reason for not CC";

	@TempDir
	File dir;

	private CSVEditor editor;
	private Stage stage;

	@BeforeEach
	void startEditor() throws Exception {
		startToolkit();
		// Closing leftover windows first keeps title lookups and message checks from finding
		// another test's windows or dialogs.
		closeAllWindows();
		this.editor = new CSVEditor();
		// The Stage is created and started on the FX thread and handed back to the test thread
		// through onFx.
		this.stage = onFx(() -> {
			Stage stage = new Stage();
			this.editor.start(stage);
			return stage;
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		closeAllWindows();
	}

	private Scene scene() {
		return this.stage.getScene();
	}

	@SuppressWarnings("unchecked")
	private List<String> listed() throws Exception {
		return onFx(() -> {
			// Uses the first ListView found under the scene root.
			ListView<String> list = nodes(scene().getRoot(), ListView.class).get(0);
			// Null items count as empty. A copy is returned so that later changes on the FX thread
			// cannot alter the list being compared.
			return list.getItems() == null ? List.of() : List.copyOf(list.getItems());
		});
	}

	private void addFiles(File ... files) throws Exception {
		// addFiles is private, so it is looked up by its exact List parameter type and invoked by
		// reflection.
		Method addFiles = CSVEditor.class.getDeclaredMethod("addFiles", List.class);
		addFiles.setAccessible(true);
		runFx(() -> addFiles.invoke(this.editor, Arrays.asList(files)));
	}

	private void fire(String menu, String item) throws Exception {
		runFx(() -> menuItem(scene(), menu, item).fire());
	}

	private File csv(String name, String ... lines) throws Exception {
		File csv = new File(this.dir, name);
		// Writes one line per argument, encoded as UTF-8.
		Files.write(csv.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return csv;
	}

	private void saveWithYes() throws Exception {
		fire("File", "Save EXIF to images");
		// Answers the confirmation dialog, found by its title, with Yes.
		runFx(() -> button(window("Modifying files - Image metadata editor").getScene().getRoot(), "Yes").fire());
	}

	private ExifWrapper read(File file) throws Exception {
		return onFx(() -> new ExifWrapper(file));
	}

	@Test
	void startShowsTheBatchWindowWithItsMenus() throws Exception {
		assertEquals("Batch editing - Image metadata editor", this.stage.getTitle());
		assertTrue(this.stage.isShowing());
		for (String[] item : new String[][] {{"File", "Add image..."}, {"Import / Export", "Import EXIF from CSV..."},
				{"Tools", "Convert image files to JPEG"}, {"Help", "About"}}) {
			assertNotNull(onFx(() -> menuItem(scene(), item[0], item[1])));
		}
		// No files are listed on start.
		assertTrue(listed().isEmpty());
	}

	@Test
	void addImageListsJpegsAndRejectsOtherFiles() throws Exception {
		File jpeg = jpeg(new File(this.dir, "a.jpg"));
		File text = new File(this.dir, "notes.txt");
		Files.writeString(text.toPath(), "hello");

		// Passed together: the JPEG is listed, and the text file only produces a message, so it
		// does not stop the JPEG.
		addFiles(jpeg, text);

		assertEquals(List.of(jpeg.getAbsolutePath()), listed());
		assertTrue(hasMessage("The file " + text.getAbsolutePath() + " is not supported."));
	}

	@Test
	void addFolderListsNestedJpegsAndSkipsOtherFilesSilently() throws Exception {
		File folder = new File(this.dir, "photos");
		File nested = jpeg(new File(folder, "deep/er/b.jpg"));
		Files.writeString(new File(folder, "readme.txt").toPath(), "text");

		// The folder is searched through nested subfolders. Unlike a file passed directly, a
		// non-JPEG found inside the folder gives no message.
		addFiles(folder);

		assertEquals(List.of(nested.getAbsolutePath()), listed());
		assertTrue(messages().isEmpty());
	}

	@Test
	void sortOrdersNaturallyAndClearEmptiesTheList() throws Exception {
		File img10 = jpeg(new File(this.dir, "img10.jpg"));
		File img2 = jpeg(new File(this.dir, "img2.jpg"));
		addFiles(img10, img2);

		// Natural order compares the digit runs as numbers, so img2 comes before img10; plain text
		// order would put img10 first.
		fire("File", "Sort");
		assertEquals(List.of(img2.getAbsolutePath(), img10.getAbsolutePath()), listed());

		fire("File", "Clear");
		assertTrue(listed().isEmpty());
	}

	@Test
	void importCsvAppliesCommaAndSemicolonFilesAndReportsMissingFiles() throws Exception {
		File a = jpeg(new File(this.dir, "a.jpg"));
		File b = jpeg(new File(this.dir, "sub/b.jpg"));

		// Names are relative to the CSV's folder, so sub/b.jpg resolves to dir/sub/b.jpg.
		File comma = csv("comma.csv", CSV_HEADER,
				"a.jpg,Reef,151.9,-23.44,2.5,copyright,Stock image",
				"missing.jpg,Nothing,,,,cc,",
				"sub/b.jpg,Lagoon,,,,cc,");
		runFx(() -> this.editor.importCsv(comma));

		assertEquals(List.of(a.getAbsolutePath(), b.getAbsolutePath()), listed());
		// A row naming a file that does not exist is left out of the list and reported by its
		// absolute path.
		assertTrue(hasMessage("Missing file " + new File(this.dir, "missing.jpg").getAbsolutePath()));
		assertFalse(onFx(() -> menuItem(scene(), "File", "Save EXIF to images").isDisable()));

		File semicolon = csv("semicolon.csv", CSV_HEADER.replace(',', ';'), "sub/b.jpg;Atoll;;;;cc;");
		// A second import replaces the list rather than adding to it, so only b remains.
		runFx(() -> this.editor.importCsv(semicolon));
		assertEquals(List.of(b.getAbsolutePath()), listed());

		File noFilename = csv("bad.csv", "Title,Licence", "Reef,cc");
		// A CSV with no Filename column fails to import, and the list keeps the previous import.
		assertThrows(Exception.class, () -> runFx(() -> this.editor.importCsv(noFilename)));
		assertEquals(List.of(b.getAbsolutePath()), listed());
	}

	@Test
	void importCsvReadsUtf8AndSkipsRowsShorterThanTheFilenameColumn() throws Exception {
		File a = jpeg(new File(this.dir, "a.jpg"));
		// Filename is the second column here, so the last row, with only one value, is too short
		// and is skipped; the accented title checks that the file is read as UTF-8.
		File csv = csv("utf8.csv", "Title,Filename", "R\u00e9cif,a.jpg", "No file");
		runFx(() -> this.editor.importCsv(csv));
		assertEquals(List.of(a.getAbsolutePath()), listed());

		File exported = new File(this.dir, "export.csv");
		runFx(() -> this.editor.exportCsv(exported));
		// The export quotes text values and keeps the accented title intact.
		assertTrue(Files.readString(exported.toPath(), StandardCharsets.UTF_8).contains("\n\"a.jpg\",\"R\u00e9cif\","));
	}

	@Test
	void saveWritesValidImagesAfterConfirmation() throws Exception {
		File a = jpeg(new File(this.dir, "a.jpg"));
		File b = jpeg(new File(this.dir, "b.jpg"));
		byte[] bBefore = Files.readAllBytes(b.toPath());
		File csv = csv("images.csv", CSV_HEADER,
				"a.jpg,Reef,151.9,-23.44,2.5,copyright,Stock image",
				"b.jpg,Lagoon,,,,copyright,");
		runFx(() -> this.editor.importCsv(csv));

		fire("File", "Save EXIF to images");
		runFx(() -> button(window("Modifying files - Image metadata editor").getScene().getRoot(), "No").fire());
		assertEquals("cc", onFx(() -> EAtlasField.LICENCE.getValue(new ExifWrapper(a))));

		saveWithYes();

		ExifWrapper saved = read(a);
		assertEquals("Reef", EAtlasField.TITLE.getValue(saved));
		assertEquals(151.9, saved.getGPSValue()[0], 1e-9);
		assertEquals(-23.44, saved.getGPSValue()[1], 1e-9);
		assertEquals("2.5", EAtlasField.RADIUS.getValue(saved));
		assertEquals("copyright", EAtlasField.LICENCE.getValue(saved));
		assertEquals("Stock image", EAtlasField.REASON_NOT_CC.getValue(saved));

		assertTrue(hasMessage("b.jpg: You must specify a reason for not choosing Creative Commons licence."));
		// b's bytes are unchanged and the summary counts one image, so the invalid row wrote
		// nothing.
		assertArrayEquals(bBefore, Files.readAllBytes(b.toPath()));
		assertTrue(hasMessage("1 image saved"));
	}

	@Test
	void exportCsvWritesRelativeNamesThatImportReadsBack() throws Exception {
		// The export goes into csv/, so names come out relative to it: a.jpg beside it, sub/b.jpg
		// below it and ../other/c.jpg outside it.
		File csvFolder = new File(this.dir, "csv");
		File beside = jpeg(new File(csvFolder, "a.jpg"));
		File inSub = jpeg(new File(csvFolder, "sub/b.jpg"));
		File outside = jpeg(new File(this.dir, "other/c.jpg"));
		// Absolute names are imported as given; in the third row the doubled quotes inside a
		// quoted field give the title Say "hi".
		File source = csv("source.csv", CSV_HEADER,
				beside.getAbsolutePath() + ",Reef,151.9,-23.44,0.25,cc,",
				inSub.getAbsolutePath() + ",Lagoon,,,,copyright,Stock image",
				outside.getAbsolutePath() + ",\"Say \"\"hi\"\"\",,,,cc,");
		runFx(() -> this.editor.importCsv(source));

		File exported = new File(csvFolder, "export.csv");
		runFx(() -> this.editor.exportCsv(exported));

		List<String> lines = Files.readAllLines(exported.toPath(), StandardCharsets.UTF_8);
		// Each export starts with a quoted header row, followed by a row of column descriptions
		// beginning with "# ".
		assertTrue(lines.get(0).startsWith("\"Filename\",\"Title\",\"Description\","));
		assertTrue(lines.get(1).startsWith("\"# Name of the image.\","));
		String content = String.join("\n", lines);
		assertTrue(content.contains("\n\"a.jpg\",\"Reef\","));
		// Coordinates are written as bare numbers, while the radius is written as quoted text.
		assertTrue(content.contains(",151.9,-23.44,\"0.25\","));
		assertTrue(content.contains("\n\"sub/b.jpg\",\"Lagoon\","));
		assertTrue(content.contains("\n\"../other/c.jpg\",\"Say \"\"hi\"\"\","));

		// Re-importing the export gives back all three absolute paths with no messages, so the
		// description row produces no missing-file message.
		runFx(() -> this.editor.importCsv(exported));
		assertEquals(List.of(beside.getAbsolutePath(), inSub.getAbsolutePath(), outside.getAbsolutePath()), listed());
		assertTrue(messages().isEmpty());
		saveWithYes();
		assertEquals("Lagoon", EAtlasField.TITLE.getValue(read(inSub)));
		assertEquals("Stock image", EAtlasField.REASON_NOT_CC.getValue(read(inSub)));
		assertEquals("Say \"hi\"", EAtlasField.TITLE.getValue(read(outside)));
		assertEquals(-23.44, read(beside).getGPSValue()[1], 1e-9);
		assertEquals("0.25", EAtlasField.RADIUS.getValue(read(beside)));
	}

	@Test
	void contextMenuRemovesAndEditsTheSelectedImage() throws Exception {
		jpeg(new File(this.dir, "a.jpg"));
		File b = jpeg(new File(this.dir, "b.jpg"));
		runFx(() -> this.editor.importCsv(csv("images.csv", CSV_HEADER, "a.jpg,Reef,,,,cc,", "b.jpg,Lagoon,,,,cc,")));

		List<MenuItem> items = onFx(() -> {
			@SuppressWarnings("unchecked")
			ListView<String> list = nodes(scene().getRoot(), ListView.class).get(0);
			list.getSelectionModel().select(0);
			// The context menu comes from a cell built by the list's cell factory, not from a cell
			// shown on screen.
			return list.getCellFactory().call(list).getContextMenu().getItems();
		});
		assertEquals(List.of("Edit metadata", "Remove"), items.stream().map(MenuItem::getText).toList());

		// Remove acts on the selected index 0, which is a.jpg.
		runFx(() -> items.get(1).fire());
		assertEquals(List.of(b.getAbsolutePath()), listed());

		runFx(() -> {
			@SuppressWarnings("unchecked")
			ListView<String> list = nodes(scene().getRoot(), ListView.class).get(0);
			// After the removal, index 0 is b.jpg, which is selected again before Edit is fired.
			list.getSelectionModel().select(0);
			items.get(0).fire();
		});
		// Edit opens an image editor titled with the file name, showing the imported title.
		Stage imageEditor = onFx(() -> window("b.jpg - Image metadata editor"));
		assertNotNull(imageEditor);
		assertEquals("Lagoon", onFx(() -> field(imageEditor.getScene().getRoot(), "Image title").getText()));
	}

	@Test
	void droppedImagesAreListedAndASingleCsvIsImported() throws Exception {
		File a = jpeg(new File(this.dir, "a.jpg"));
		File b = jpeg(new File(this.dir, "b.jpg"));

		// The scene's drop handler is called directly with a drop event built by the test.
		runFx(() -> scene().getOnDragDropped().handle(drop(List.of(a))));
		assertEquals(List.of(a.getAbsolutePath()), listed());

		File csv = csv("images.csv", CSV_HEADER, "b.jpg,Lagoon,,,,cc,");
		// A single dropped CSV is imported rather than listed, and its rows replace the earlier
		// list.
		runFx(() -> scene().getOnDragDropped().handle(drop(List.of(csv))));
		assertEquals(List.of(b.getAbsolutePath()), listed());
		assertFalse(onFx(() -> menuItem(scene(), "File", "Save EXIF to images").isDisable()));
	}

	@Test
	void toolsMenuOpensTheImageConverter() throws Exception {
		fire("Tools", "Convert image files to JPEG");
		assertNotNull(onFx(() -> window("Image converter")));
	}

	@Test
	void quitClosesTheWindow() throws Exception {
		fire("File", "Quit");
		// Quit leaves the editor's Stage no longer showing.
		assertFalse(onFx(() -> this.stage.isShowing()));
	}
}
