/*
 * Builds a JavaFX window that keeps a list of image metadata wrappers and lets the user fill it,
 * edit entries and write them back. Entries come from chosen or dropped images and folders, or
 * from a CSV file whose rows name images and carry field values. The list can be exported as CSV
 * or saved into the images. All actions share exifWrappers, and loadedFilesListView is redrawn
 * from it so each row index matches a list index. Saving is enabled only after importCsv has
 * loaded at least one row, and adding images by hand disables it again.
 */
package au.gov.pelmelia.exif.editor;

import au.gov.pelmelia.exif.tools.ImageConverter;
import au.gov.pelmelia.javafx.ColumnConstraintsBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

/**
 * Batch editor used to tag photos with geographic location points, author, licence, rights and other
 * metadata.
 *
 * Images can be added to the list using drag and drop or the "File" menu. The metadata of a listed
 * image can be edited manually, and the metadata of all listed images can be imported from or
 * exported to a CSV file.
 */
public class CSVEditor extends Application {
	private static final Logger LOGGER = Logger.getLogger(CSVEditor.class.getName());

	private static final String ABOUT_PAGE = "http://metadata-tool.example/tools/image-metadata-editor#about";
	private static final String HELP_PAGE = "http://metadata-tool.example/tools/image-metadata-editor#help";

	/**
	 * Separator and quote used when writing CSV; their first characters also configure
	 * EXCEL_STRATEGY for reading.
	 */
	private static final String CSV_SEPARATOR = ",";
	private static final String CSV_STR_DELIMITER = "\"";
	/**
	 * Header label of the first exported column; importCsv accepts a parsing strategy only when
	 * the trimmed header row contains exactly this label.
	 */
	private static final String CSV_FILENAME_LABEL = "Filename";
	private static final String CSV_FILENAME_DESCRIPTION = "Name of the image.";
	/**
	 * Starts the first cell of the description row; importCsv skips any data row whose first cell
	 * starts with it.
	 */
	private static final String CSV_COMMENT_PREFIX = "#";

	/**
	 * Comma-separated and double-quote encapsulated, with comments and escapes disabled; the
	 * boolean flags are passed by position to the commons-csv constructor.
	 */
	private static final CSVStrategy EXCEL_STRATEGY = new CSVStrategy(
			CSV_SEPARATOR.charAt(0), CSV_STR_DELIMITER.charAt(0),
			CSVStrategy.COMMENTS_DISABLED,
			CSVStrategy.ESCAPE_DISABLED,
			true,
			true,
			false,
			true);

	/**
	 * Same settings as EXCEL_STRATEGY, but cells are split on semicolons.
	 */
	private static final CSVStrategy OOFFICE_STRATEGY = new CSVStrategy(
			';',
			CSV_STR_DELIMITER.charAt(0),
			CSVStrategy.COMMENTS_DISABLED,
			CSVStrategy.ESCAPE_DISABLED,
			true,
			true,
			false,
			true);

	/**
	 * Parsing strategies that importCsv tries in list order; the first one whose header row yields
	 * the filename label is used for the whole file.
	 */
	private static final List<CSVStrategy> CSV_STRATEGIES = new ArrayList<CSVStrategy>();

	static {
		CSV_STRATEGIES.add(CSVStrategy.DEFAULT_STRATEGY);
		CSV_STRATEGIES.add(OOFFICE_STRATEGY);
		CSV_STRATEGIES.add(EXCEL_STRATEGY);
		CSV_STRATEGIES.add(CSVStrategy.EXCEL_STRATEGY);
		CSV_STRATEGIES.add(CSVStrategy.TDF_STRATEGY);
	}

	/**
	 * Loaded images in display order; null until the first add or import, and after each redraw
	 * entry i is the one shown in row i of loadedFilesListView.
	 */
	private List<ExifWrapper> exifWrappers = null;

	// The save MenuItem can be disabled or enabled (when we load a CSV file / images).
	private MenuItem saveMenuItem = null;

	private ListView<String> loadedFilesListView = null;

	/**
	 * Folder the next file or folder dialog opens in; setFileChooserFolder updates it after each
	 * successful choice or drop.
	 */
	private File fileChooserFolder = null;

	/**
	 * Launches the JavaFX runtime, which creates this application and calls start on the JavaFX
	 * application thread.
	 */
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(final Stage primaryStage) {
		// Builds the menus, the header and the file list, then attaches drag-and-drop handlers to
		// the whole scene.
		primaryStage.setTitle(FXUtils.getWindowTitle("Batch editing"));
		primaryStage.getIcons().add(FXUtils.getResourceImage("icon-batch.png"));
		primaryStage.setMinWidth(450);
		primaryStage.setMinHeight(200);
		primaryStage.setWidth(800);
		primaryStage.setHeight(600);

		MenuBar menuBar = new MenuBar();
        Menu menuFile;
		{
			menuFile = new Menu("File");
			MenuItem addImage = new MenuItem("Add image...");
			addImage.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Select the images to add to the list");
                    if (CSVEditor.this.fileChooserFolder != null) {
                    	fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                    }
                    // Null when the dialog is cancelled, and then nothing changes.
                    List<File> chosenFiles = fileChooser.showOpenMultipleDialog(primaryStage);
                    if (chosenFiles != null) {
                    	// The first chosen file's parent folder becomes the starting folder of the
                    	// next dialog.
                    	CSVEditor.this.setFileChooserFolder(chosenFiles);
                    	CSVEditor.this.addFiles(chosenFiles);
                    }
                }
            });
			menuFile.getItems().addAll(addImage);

			MenuItem addFolder = new MenuItem("Add folder...");
			addFolder.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    DirectoryChooser folderChooser = new DirectoryChooser();
                    folderChooser.setTitle("Select the folder to add to the list");
                    if (CSVEditor.this.fileChooserFolder != null) {
                    	folderChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                    }
                    File folder = folderChooser.showDialog(primaryStage);
                    if (folder != null) {
                    	// Stores the chosen folder's parent, so the next dialog opens one level
                    	// above the chosen folder.
                    	CSVEditor.this.setFileChooserFolder(folder);
                    	// addFile wraps the folder in a one-element list; addFiles then walks its
                    	// contents recursively.
                    	CSVEditor.this.addFile(folder);
                    }
                }
            });
			menuFile.getItems().addAll(addFolder);

			MenuItem sort = new MenuItem("Sort");
			sort.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                	CSVEditor.this.sort();
                }
            });
			menuFile.getItems().addAll(sort);

			MenuItem clear = new MenuItem("Clear");
			clear.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                	CSVEditor.this.clear();
                }
            });
			menuFile.getItems().addAll(clear);


			// Saving writes into the image files, so it sits behind a confirmation window and
			// starts disabled until importCsv loads rows.
			saveMenuItem = new MenuItem("Save EXIF to images");
			saveMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                	new FXUtils.ConfirmWindow(
							primaryStage,
							"Modifying files",
							"The application will modify all listed files with the values provided.\n" +
							"Are you sure you want to continue?",
							300) {

						@Override
						public void handle(ActionEvent actionEvent) {
							// Runs only when the user confirms in the window.
							CSVEditor.this.save();
						}
					}.show();

                }
            });
			saveMenuItem.setDisable(true);

			menuFile.getItems().addAll(saveMenuItem);

			MenuItem quit = new MenuItem("Quit");
			quit.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                	primaryStage.close();
                }
            });
			menuFile.getItems().addAll(quit);
		}

		Menu menuImportExport;
		{
			menuImportExport = new Menu("Import / Export");
			MenuItem importCsv = new MenuItem("Import EXIF from CSV...");
			importCsv.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Select the CSV file to import");
                    if (CSVEditor.this.fileChooserFolder != null) {
                    	fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                    }
                    // Set extension filter
					FileChooser.ExtensionFilter extFilter =
							new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
                    fileChooser.getExtensionFilters().add(extFilter);

                    File csvFile = fileChooser.showOpenDialog(primaryStage);
                    if (csvFile != null) {
                    	CSVEditor.this.setFileChooserFolder(csvFile);
                    	// Any import failure, including the IOException for a header without the
                    	// filename label, ends as one error notification plus a severe log entry.
                    	try {
							CSVEditor.this.importCsv(csvFile);
						} catch (Exception ex) {
							FXUtils.getNotificationWindow().showError(
									"Invalid CSV file. Try to edit it with spreadsheet application like " +
									"Excel, and save it as CSV file.");
							LOGGER.log(Level.SEVERE, "Invalid CSV file", ex);
						}
                    }
                }
            });
			menuImportExport.getItems().addAll(importCsv);

			MenuItem importXls = new MenuItem("Import EXIF from XLS...");
			importXls.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Select the XLS file to import");
                    if (CSVEditor.this.fileChooserFolder != null) {
                    	fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                    }
                    // Set extension filter
					FileChooser.ExtensionFilter extFilter =
							new FileChooser.ExtensionFilter("XLS files (*.xls or *.xlsx)", "*.xls", "*.xlsx");
                    fileChooser.getExtensionFilters().add(extFilter);

                    File xlsFile = fileChooser.showOpenDialog(primaryStage);
                    if (xlsFile != null) {
                    	CSVEditor.this.setFileChooserFolder(xlsFile);
                    	try {
							CSVEditor.this.importXls(xlsFile);
						} catch (Exception ex) {
							FXUtils.getNotificationWindow().showError(
									"Invalid XLS file. Try to save it with spreadsheet application like " +
									"Excel, or send the file to the Northwind team.");
							LOGGER.log(Level.SEVERE, "Invalid XLS file", ex);
						}
                    }
                }
            });
			importXls.setDisable(true);
			menuImportExport.getItems().addAll(importXls);

			MenuItem exportCsv = new MenuItem("Export EXIF to CSV...");
			exportCsv.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Save CSV file");
                    if (CSVEditor.this.fileChooserFolder != null) {
                    	fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                    }
                    // Set extension filter
					FileChooser.ExtensionFilter extFilter =
							new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
                    fileChooser.getExtensionFilters().add(extFilter);

                    File csvFile = fileChooser.showSaveDialog(primaryStage);
                    if (csvFile != null) {
                    	// Appends the extension when the typed name lacks it, compared
                    	// case-insensitively: "photos" becomes "photos.csv", while "photos.CSV" is
                    	// kept.
                    	if (!csvFile.getPath().toLowerCase().endsWith(".csv")) {
                    		csvFile = new File(csvFile.getAbsolutePath() + ".csv");
                    	}
                    	CSVEditor.this.setFileChooserFolder(csvFile);
                    	try {
							CSVEditor.this.exportCsv(csvFile);
						} catch (Exception ex) {
							FXUtils.getNotificationWindow().showError(
									"Can not export the images metadata to CSV");
							LOGGER.log(Level.SEVERE, "Can not export the images metadata to CSV", ex);
						}
                    }
                }
            });
			menuImportExport.getItems().addAll(exportCsv);

			MenuItem exportXls = new MenuItem("Export EXIF to XLS...");
			exportXls.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Save XLS file");
                    if (CSVEditor.this.fileChooserFolder != null) {
                    	fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                    }
                    // Set extension filter
					FileChooser.ExtensionFilter extFilter =
							new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xls", "*.xlsx");
                    fileChooser.getExtensionFilters().add(extFilter);

                    File xlsFile = fileChooser.showSaveDialog(primaryStage);
                    if (xlsFile != null) {
                    	CSVEditor.this.setFileChooserFolder(xlsFile);
                    	try {
							CSVEditor.this.exportXls(xlsFile);
						} catch (Exception ex) {
							FXUtils.getNotificationWindow().showError(
									"Can not export the images metadata to XLS");
							LOGGER.log(Level.SEVERE, "Can not export the images metadata to XLS", ex);
						}
                    }
                }
            });
			exportXls.setDisable(true);
			menuImportExport.getItems().addAll(exportXls);
		}

		Menu menuTools = new Menu("Tools");
		{
			MenuItem convertImages = new MenuItem("Convert image files to JPEG");
			convertImages.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
					// The converter runs in its own new Stage, apart from this editor's list.
					ImageConverter converter = new ImageConverter();
                    converter.start(new Stage());
                }
            });
			menuTools.getItems().addAll(convertImages);
		}

		Menu menuHelp = new Menu("Help");
		{
			MenuItem about = new MenuItem("About");
			about.setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent event) {
					// Host services pass the page to the system's default browser.
					CSVEditor.this.getHostServices().showDocument(ABOUT_PAGE);
                }
            });
			menuHelp.getItems().addAll(about);

			MenuItem help = new MenuItem("Help");
			help.setOnAction(new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent event) {
                	CSVEditor.this.getHostServices().showDocument(HELP_PAGE);
                }
            });
			menuHelp.getItems().addAll(help);
		}

		menuBar.getMenus().addAll(menuFile, menuImportExport, menuTools, menuHelp);

		BorderPane body = new BorderPane();
		VBox vbox = new VBox();
		// The menu bar sits above the shared application header at the top of the border pane.
		vbox.getChildren().addAll(menuBar, FXUtils.createApplicationHeader());
		body.setTop(vbox);

		GridPane grid = new GridPane();
		grid.getColumnConstraints().addAll(
                ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build()); // column gets extra horizontal space
		grid.setPadding(new Insets(10, 10, 10, 10));
		grid.setVgap(5);
		grid.setHgap(5);

		{
			int row = 0;
			loadedFilesListView = new ListView<String>();
			setContextualMenu(loadedFilesListView);
			// The list starts at column 0 of row 0, spans two columns and one row, and grows
			// vertically to fill the spare height.
			GridPane.setConstraints(loadedFilesListView, 0, row, 2, 1);
			GridPane.setVgrow(loadedFilesListView, Priority.ALWAYS);
			grid.getChildren().add(loadedFilesListView);
		}

		body.setCenter(grid); // Center = main body

		Scene scene = new Scene(body);
		// Offers a copy only when the dragboard carries files; any other content is refused.
		scene.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				if (db.hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});
		scene.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					List<File> chosenFiles = db.getFiles();

					if (chosenFiles != null && !chosenFiles.isEmpty()) {
						success = true;

						CSVEditor.this.setFileChooserFolder(chosenFiles);

						// Set only when a single dropped file is taken as CSV, which keeps that
						// file out of the image list.
						boolean containsNoImage = false;
						// Example: dropping only report.csv finds no magic number and imports it;
						// dropping only photo.jpg finds one and adds it as an image; dropping two
						// files sends both to addFiles without this check.
						if (chosenFiles.size() == 1) {
							// A single file without an image magic number is treated as a CSV file
							File csvFile = chosenFiles.get(0);
							if (!csvFile.isDirectory()) {
								try {
									MagicNumber magicNumber = MagicNumber.getMagicNumber(csvFile);
									if (magicNumber == null) {
										containsNoImage = true;

										// Might be a CSV file. Check for valid CSV header.
										try {
											CSVEditor.this.importCsv(csvFile);
										} catch (Exception ex) {
											FXUtils.getNotificationWindow().showError(
												"The file " + csvFile.getAbsolutePath() + " is not supported. " +
												"If you are trying to load a CSV file, try to edit it with " +
												"spreadsheet application like Excel, " +
												"and save it as CSV file.");
											LOGGER.log(Level.SEVERE, "Invalid CSV file", ex);
										}
									}
								} catch (Exception ex) {
									// When the magic number can't be read, the file is only logged
									// and still falls through to addFiles, which reports it if
									// unsupported.
									LOGGER.log(Level.WARNING,
											"Can not find the magic number of file " + csvFile.getAbsolutePath(), ex);
								}
							}
						}

						if (!containsNoImage) {
							CSVEditor.this.addFiles(chosenFiles);
						}
					}
				}
				// The drop counts as completed whenever a non-empty file list arrived, even if
				// every file was then rejected.
				event.setDropCompleted(success);

				event.consume();
			}
		});

		primaryStage.setScene(scene);
		primaryStage.show();
	}

	/**
	 * Attaches Edit and Remove to the list's context menu and opens the editor on double-click;
	 * each uses the selected row index directly as the index into exifWrappers.
	 */
	private void setContextualMenu(final ListView<String> listView) {
		MenuItem remove = new MenuItem("Remove");
		remove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				int selectedIndex = listView.getSelectionModel().getSelectedIndex();
				if (selectedIndex >= 0) {
					// Removes from exifWrappers and then redraws, so rows and wrappers stay
					// aligned by index.
					exifWrappers.remove(listView.getSelectionModel().getSelectedIndex());
					displayLoadedFiles();
				}
			}
		});

		MenuItem edit = new MenuItem("Edit metadata");
		edit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ExifWrapper selectedExifWrapper = exifWrappers.get(listView.getSelectionModel().getSelectedIndex());
				if(selectedExifWrapper != null) {
					// The editor receives the wrapper object held in the list, the same object
					// that save() later processes.
					ImageEditor editor = new ImageEditor();
					editor.start(new Stage(), selectedExifWrapper);
				}
			}
		});

		ContextMenu contextMenu = new ContextMenu(edit, remove);
		listView.setCellFactory(new FXUtils.ListViewCallback<String>(true, contextMenu) {
			@Override
			public void onDoubleClick() {
				ExifWrapper selectedExifWrapper = exifWrappers.get(listView.getSelectionModel().getSelectedIndex());
				if(selectedExifWrapper != null) {
					ImageEditor editor = new ImageEditor();
					editor.start(new Stage(), selectedExifWrapper);
				}
			}
		});
	}

	// Save the last chosen file folder.
	// This method should be called after the user has chosen a file or folder from FileChooser or DirectoryChooser.
	private void setFileChooserFolder(File chosenFile) {
		// A null file, or one without a parent such as a filesystem root, leaves the stored folder
		// unchanged.
		if (chosenFile != null) {
			File folder = chosenFile.getParentFile();
			if (folder != null) {
				this.fileChooserFolder = folder;
			}
		}
	}

	// Save the last chosen file folder.
	// This method should be called after the user has chosen a file or folder from FileChooser or DirectoryChooser.
	private void setFileChooserFolder(List<File> chosenFiles) {
		// Only the first file counts; a null or empty list changes nothing.
		if (chosenFiles != null && !chosenFiles.isEmpty()) {
			this.setFileChooserFolder(chosenFiles.get(0));
		}
	}

	private void addFile(File chosenFile) {
		List<File> chosenFiles = new ArrayList<File>();
		chosenFiles.add(chosenFile);
		this.addFiles(chosenFiles);
	}

	private void addFiles(List<File> chosenFiles) {
		// Top-level calls report files that are not supported images; the recursive folder walk
		// passes false.
		this.addFiles(chosenFiles, true);
	}

	private void addFiles(List<File> chosenFiles, boolean showUnsupportedFileErrors) {
		if (chosenFiles != null) {
			// Created lazily, so images can be added before any CSV import.
			if (this.exifWrappers == null) {
				this.exifWrappers = new ArrayList<ExifWrapper>();
			}
			this.displayLoadedFiles();

			for (File chosenFile : chosenFiles) {
				if (chosenFile != null) {
					if (chosenFile.exists()) {
						if (chosenFile.canRead()) {
							if (chosenFile.isDirectory()) {
								// A null result or an empty folder adds nothing; subfolders are
								// walked too, and non-image files found inside folders are skipped
								// without a message.
								File[] folderFiles = chosenFile.listFiles();
								if (folderFiles != null && folderFiles.length > 0) {
									this.addFiles(Arrays.asList(folderFiles), false);
								}
							} else if (ExifWrapper.isSupportedImage(chosenFile)) {
								ExifWrapper exifWrapper = new ExifWrapper(chosenFile);
								// A wrapper judged empty is reported even during a folder walk,
								// because the flag only silences files that fail isSupportedImage.
								if (!exifWrapper.isEmpty()) {
									// Pre-load the GPS value
									exifWrapper.getGPSValue();

									// File added to the list
									exifWrappers.add(exifWrapper);
								} else {
									FXUtils.getNotificationWindow().showError(
											"The file " + chosenFile.getAbsolutePath() + " is not supported.");
								}
							} else if (showUnsupportedFileErrors) {
								FXUtils.getNotificationWindow().showError(
										"The file " + chosenFile.getAbsolutePath() + " is not supported.");
							}
						} else {
							FXUtils.getNotificationWindow().showError(
									"The application do not have sufficient privileges " +
									"to read the file " + chosenFile.getAbsolutePath() + ".");
						}
					} else {
						FXUtils.getNotificationWindow().showError(
								"The file " + chosenFile.getAbsolutePath() + " do not exists.");
					}
				}
			}

			// Any add disables saving; only importCsv turns it back on.
			saveMenuItem.setDisable(true);
			displayLoadedFiles();
		}
	}

	private void sort() {
		if (this.exifWrappers != null) {
			// Order comes from ExifWrapperComparator; redrawing afterwards keeps row indices
			// aligned with the sorted list.
			Collections.sort(this.exifWrappers, new ExifWrapper.ExifWrapperComparator());
		}
		this.displayLoadedFiles();
	}

	private void clear() {
		// Clear loaded files.
		this.exifWrappers = new ArrayList<ExifWrapper>();

		// The list becomes empty, not null; the save item keeps its state, and save() then warns
		// that nothing is loaded.
		this.displayLoadedFiles();
	}

	public void displayLoadedFiles() {
		if (this.exifWrappers == null) {
			// Null empties the view before anything has been loaded.
			this.loadedFilesListView.setItems(null);
		} else {
			ObservableList<String> items = FXCollections.observableArrayList();

			for (ExifWrapper exifWrapper : this.exifWrappers) {
				// Row i shows the absolute path of wrapper i, which the context menu's index
				// lookups rely on.
				items.add(exifWrapper.getImageFile().getAbsolutePath());
			}

			this.loadedFilesListView.setItems(items);
		}
	}

	public void exportXls(File xlsFile) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes a label row, a description row, then one row per non-null wrapper in list order, as
	 * UTF-8; write errors propagate to the caller, while flush and close errors become warnings
	 * and are not rethrown.
	 */
	public void exportCsv(File csvFile) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));

			this.writeCsvLabels(writer);
			this.writeCsvDescriptions(writer);
			for (ExifWrapper exifWrapper : this.exifWrappers) {
				if (exifWrapper != null) {
					// Paths are written relative to the CSV's own folder, the folder importCsv
					// resolves them against, so an exported file reimports from where it was
					// saved.
					this.writeCsvRow(csvFile.getParentFile(), writer, exifWrapper);
				}
			}
		} finally {
			if (writer != null) {
				try { writer.flush(); }
				catch (Exception ex) {
					FXUtils.getNotificationWindow().showWarning("Can not flush the CSV writer");
					LOGGER.log(Level.SEVERE, "Can not flush the CSV writer", ex);
				}

				try { writer.close(); }
				catch (Exception ex) {
					FXUtils.getNotificationWindow().showWarning("Can not close the CSV writer");
					LOGGER.log(Level.SEVERE, "Can not close the CSV writer", ex);
				}
			}
		}
	}

	private void writeCsvLabels(BufferedWriter writer) throws IOException {
		// Labels
		writer.write(this.csvSafeString(CSV_FILENAME_LABEL));
		writer.write(CSV_SEPARATOR);
		for (EAtlasField field : EAtlasField.values()) {
			writer.write(this.csvSafeString(field.getCsvLabel()));
			writer.write(CSV_SEPARATOR);
		}
		writer.newLine();
	}

	private void writeCsvDescriptions(BufferedWriter writer) throws IOException {
		// Description
		writer.write(this.csvSafeString(CSV_COMMENT_PREFIX + " " + CSV_FILENAME_DESCRIPTION));
		writer.write(CSV_SEPARATOR);
		for (EAtlasField field : EAtlasField.values()) {
			writer.write(this.csvSafeString(field.getCsvDescription()));
			writer.write(CSV_SEPARATOR);
		}
		writer.newLine();
	}

	private void writeCsvRow(File sourceFolder, BufferedWriter writer, ExifWrapper exifWrapper) throws IOException {
		if (exifWrapper != null) {
			// File name
			writer.write(this.csvSafeString(StringUtils.getFileRelativePath(sourceFolder, exifWrapper.getImageFile())));
			writer.write(CSV_SEPARATOR);

			// EXIF Fields
			Double[] gps = exifWrapper.getGPSValue();
			for (EAtlasField field : EAtlasField.values()) {
				// Coordinates are written as bare numbers without quotes, while every other field
				// goes through csvSafeString.
				if (EAtlasField.LONGITUDE.equals(field) || EAtlasField.LATITUDE.equals(field)) {
					if (gps != null) {
						int ind = EAtlasField.LONGITUDE.equals(field) ? ExifWrapper.LONGITUDE_IND : ExifWrapper.LATITUDE_IND;
						writer.write(this.csvSafeDouble(gps[ind]));
					}
				} else {
					writer.write(this.csvSafeString(field.getValue(exifWrapper)));
				}

				writer.write(CSV_SEPARATOR);
			}
		}
		// The line break is written even for a null wrapper, which yields an empty row.
		writer.newLine();
	}

	private String csvSafeString(String str) {
		// Null becomes an empty, unquoted cell; other text has inner quotes doubled and is then
		// wrapped, so say "hi" becomes "say ""hi""".
		if (str == null) {
			return "";
		}

		return CSV_STR_DELIMITER + this.csvSafe(str) + CSV_STR_DELIMITER;
	}

	private String csvSafeDouble(Double value) {
		if (value == null) {
			return "";
		}

		// Number text from StringUtils.doubleToString, written without surrounding quotes.
		return this.csvSafe(StringUtils.doubleToString(value));
	}

	private String csvSafe(String str) {
		if (str == null) {
			return "";
		}

		// Doubling each quote is how CSV encodes a literal quote inside an encapsulated cell.
		return str.replace("\"", "\"\"");
	}

	public void importXls(File xlsFile) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void importCsv(File csvFile) throws IOException {
		// A null file gives an error notice and returns, leaving the list and the save item
		// unchanged.
		if (csvFile == null) {
			FXUtils.getNotificationWindow().showError("Invalid CSV file");
			LOGGER.log(Level.WARNING, "Invalid CSV file");
			return;
		}
		Reader reader = null;
		// Relative filenames in the CSV are resolved against this folder.
		File currentFolder = csvFile.getParentFile();

		try {
			// Open CSV File
			CSVParser csvParser = null;

			// Header map. Field index represent the column index of a field, so, we can do: values[header.get("Field Name")].
			Map<String, Integer> header = null;
			// Each attempt reopens the file from its start. Example: a semicolon-separated file
			// read with the default comma strategy gives one header cell holding the whole first
			// line, so no Filename key exists and the next strategy is tried.
			for (CSVStrategy csvStrategy : CSV_STRATEGIES) {
				// UTF-8, the charset that exportCsv writes.
				reader = new FileReader(csvFile, StandardCharsets.UTF_8);
				csvParser = new CSVParser(reader, csvStrategy);

				// Load Header
				// The header define the column index of each field
				String[] headerArr = csvParser.getLine();
				// A fresh map for each attempt; when the file has no header row it stays empty and
				// the strategy is rejected.
				header = new HashMap<String, Integer>();
				if(headerArr != null) {
					for (int i=0; i<headerArr.length; i++) {
						// Blank labels are skipped; when two columns share a label, the later
						// column's index wins.
						String label = StringUtils.trim(headerArr[i]);
						if (!StringUtils.isEmpty(label)) {
							// Labels may come with extra double quotes around them,
							// ex: ""Start time (image timestamp)""
							// Keep only the text between the quotes.
							if(label.contains("\"")) {
								String quotedDelimiter = Pattern.quote("\"");
								// Matches only when the label holds at least two quotes and keeps
								// the text between them, so x"Title"y becomes Title; with a single
								// quote the pattern fails and the label stays as it is.
								label = label.replaceAll("^.*"+quotedDelimiter+"(.+)"+quotedDelimiter+".*$", "$1");
							}

							header.put(label, i);
						}
					}
				}

				if (header.containsKey(CSV_FILENAME_LABEL)) {
					// The file is ready to be read, we found the header with the filename field
					break;

				} else {
					// Try an other CSV parsing strategy
					try { reader.close(); reader = null; }
					catch (Exception ex) {
						FXUtils.getNotificationWindow().showWarning("Can not close the CSV file reader");
						LOGGER.log(Level.WARNING, "Can not close the CSV file reader", ex);
					}
				}
			}

			if(header == null || !header.containsKey(CSV_FILENAME_LABEL)) {
				// Reached when every strategy failed; the exception goes to the caller, and the
				// previous list survives because it is replaced only below.
				throw new IOException("Invalid CSV file");
			}

			// The old list is discarded only now, after a usable header was found.
			this.exifWrappers = new ArrayList<ExifWrapper>();
			this.displayLoadedFiles();

			// Load Values
			int fileNameIndex = header.get(CSV_FILENAME_LABEL);
			String[] line;
			while ((line = csvParser.getLine()) != null) {
				// Rows whose first cell starts with "#" are skipped; this drops the description
				// row written by writeCsvDescriptions. Rows with an empty or missing filename are
				// skipped as well.
				if (!line[0].startsWith(CSV_COMMENT_PREFIX) && fileNameIndex < line.length &&
						line[fileNameIndex] != null && !line[fileNameIndex].isEmpty()) {

					// Open the image file
					File file = StringUtils.getFileFromRelativePath(currentFolder, line[fileNameIndex]);
					// Unlike addFiles, a row is also rejected when its file isn't writable; each
					// rejection is reported and the row skipped.
					if (!file.exists()) {
						FXUtils.getNotificationWindow().showError("Missing file "+file.getAbsolutePath());
						LOGGER.log(Level.WARNING, "Missing file {0}", file.getAbsolutePath());
					} else if (!file.canRead()) {
						FXUtils.getNotificationWindow().showError("File "+file.getAbsolutePath()+" is not readable");
						LOGGER.log(Level.WARNING, "File {0} is not readable", file.getAbsolutePath());
					} else if (!file.canWrite()) {
						FXUtils.getNotificationWindow().showError("File "+file.getAbsolutePath()+" is not writable");
						LOGGER.log(Level.WARNING, "File {0} is not writable", file.getAbsolutePath());
					} else {
						ExifWrapper exifWrapper = new ExifWrapper(file);
						if (!exifWrapper.isEmpty()) {
							// Modify the image file (in memory) with the values from the line
							this.applyModifications(exifWrapper, header, line);

							// File added to the list
							exifWrappers.add(exifWrapper);
						} else {
							FXUtils.getNotificationWindow().showError(
									"The file " + file.getAbsolutePath() + " is not supported.");
						}
					}
				}
			}

			// Shows the rows that loaded, after all reported rows were skipped.
			this.displayLoadedFiles();

		} finally {
			if (reader != null) {
				try { reader.close(); }
				catch (Exception ex) {
					FXUtils.getNotificationWindow().showWarning("Can not close the CSV file reader");
					LOGGER.log(Level.WARNING, "Can not close the CSV file reader", ex);
				}
			}
		}

		// Save is enabled only when at least one row produced a wrapper; if an exception escaped
		// above, this code is not reached and the item keeps its previous state.
		if (this.exifWrappers != null && !this.exifWrappers.isEmpty()) {
			saveMenuItem.setDisable(false);
		} else {
			saveMenuItem.setDisable(true);
		}
	}

	/**
	 * A field whose column is missing from the header is left untouched, while a present column is
	 * passed to setValue even when its trimmed value is empty.
	 */
	private void applyModifications(ExifWrapper exifWrapper, Map<String, Integer> header, String[] values) {
		String gpsLon = null;
		String gpsLat = null;
		String gpsRadius = null;

		// Extract values from the CSV
		for (EAtlasField field : EAtlasField.values()) {
			Integer index = header.get(field.getCsvLabel());
			// A short row that lacks the column is treated like a missing column.
			if (index != null && index < values.length) {
				String value = StringUtils.trim(values[index]);
				if (EAtlasField.LONGITUDE.equals(field)) {
					if (!StringUtils.isEmpty(value)) {
						gpsLon = value;
					}
				} else if (EAtlasField.LATITUDE.equals(field)) {
					if (!StringUtils.isEmpty(value)) {
						gpsLat = value;
					}
				} else if (EAtlasField.RADIUS.equals(field)) {
					if (!StringUtils.isEmpty(value)) {
						gpsRadius = value;
					}
				} else {
					field.setValue(exifWrapper, value);
				}
			}
		}

		// With both coordinates empty, the location is removed and the radius column is ignored;
		// if at least one is present, prevalidation decides.
		if (gpsLon == null && gpsLat == null) {
			// No GPS values: remove the GPS location
			exifWrapper.setGPSValue(null);
		} else if (ExifWrapper.preValidateGPS(gpsLon, gpsLat, gpsRadius)) {
			// The array is built with the longitude first, then the latitude.
			exifWrapper.setGPSValue(new Double[] {Double.valueOf(gpsLon), Double.valueOf(gpsLat)});
			EAtlasField.RADIUS.setValue(exifWrapper, gpsRadius);
		}
	}

	/**
	 * Handles each wrapper on its own: only those passing validate(true) are saved and counted,
	 * and a failure is reported before the loop moves to the next image.
	 */
	private void save() {
		if (this.exifWrappers != null && !this.exifWrappers.isEmpty()) {
			int nbSaved = 0;

			for (ExifWrapper exifWrapper : this.exifWrappers) {
				try {
					if (exifWrapper.validate(true)) {
						// Save the image EXIF
						exifWrapper.save();

						nbSaved++;
					}
				} catch (Exception ex) {
					FXUtils.getNotificationWindow().showError(
							"Can not save the image " + exifWrapper.getImageFile().getAbsolutePath());
					LOGGER.log(Level.WARNING, "Can not save the image " + exifWrapper.getImageFile().getAbsolutePath(), ex);
				}
			}

			// The plural is used only above one, so 0 and 1 read "image saved" and 2 reads "2
			// images saved".
			FXUtils.getNotificationWindow().showMessage(nbSaved > 1 ? nbSaved + " images saved" : nbSaved + " image saved");
		} else {
			FXUtils.getNotificationWindow().showWarning(
					"No loaded files. Load a CSV file prior to save the images metadata.");
		}
	}
}
