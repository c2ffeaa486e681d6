package au.gov.pelmelia.exif.editor;

import au.gov.pelmelia.exif.tools.ImageConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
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
import javafx.scene.Node;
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
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.ColumnConstraintsBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

/**
 * Window for batch editing the metadata of many images at once. The list view on screen mirrors
 * exifWrappers index by index, and the context-menu actions rely on that. Data moves between
 * images and CSV files whose first column is Filename and whose other columns follow
 * EAtlasField.values().
 */
public class CSVEditor extends Application {
    private static final Logger LOGGER = Logger.getLogger(CSVEditor.class.getName());

    private static final String ABOUT_PAGE = "http://metadata-tools.example/tools/image-metadata-editor#about";
    private static final String HELP_PAGE = "http://metadata-tools.example/tools/image-metadata-editor#help";

    private static final String CSV_SEPARATOR = ",";
    private static final String CSV_STR_DELIMITER = "\"";
    private static final String CSV_FILENAME_LABEL = "Filename";
    private static final String CSV_FILENAME_DESCRIPTION = "Name of the image.";

    /**
     * The parsing strategies all disable comments, so rows whose first cell starts with this
     * prefix are filtered out by importCsv itself. exportCsv writes its description row with this
     * prefix so that a re-import skips it.
     */
    private static final String CSV_COMMENT_PREFIX = "#";

    // Excel compatible CSV parser.
    private static final CSVStrategy EXCEL_STRATEGY = new CSVStrategy(
            ',', //char delimiter
            '"', //char encapsulator
            CSVStrategy.COMMENTS_DISABLED, //char commentStart
            CSVStrategy.ESCAPE_DISABLED, //char escape
            true, //boolean ignoreLeadingWhiteSpace
            true, //boolean interpretUnicodeEscapes
            false, //boolean ignoreEmptyLines
            true //boolean surroundingSpacesNeedQuotes
    );

    // LibreOffice compatible CSV parser.
    private static final CSVStrategy OOFFICE_STRATEGY = new CSVStrategy(
            ';', //char delimiter
            '"', //char encapsulator
            CSVStrategy.COMMENTS_DISABLED, //char commentStart
            CSVStrategy.ESCAPE_DISABLED, //char escape
            true, //boolean ignoreLeadingWhiteSpace
            true, //boolean interpretUnicodeEscapes
            false, //boolean ignoreEmptyLines
            true //boolean surroundingSpacesNeedQuotes
    );

    /**
     * Tried in this order by importCsv, and the first one whose header row yields a Filename
     * column wins. Reordering can change which delimiter is picked for a file that more than one
     * strategy can parse.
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
     * Stays null until the first add, clear or import. displayLoadedFiles shows no items while it
     * is null.
     */
    private List<ExifWrapper> exifWrappers = null;

    private MenuItem saveMenuItem = null;

    private ListView<String> loadedFilesListView = null;

    /**
     * Remembers the parent folder of the last chosen file, so every chooser opens there next time.
     */
    private File fileChooserFolder = null;


    public static void main(String[] args) {
        Application.launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {
        primaryStage.setTitle(FXUtils.getWindowTitle("Batch editing"));

        primaryStage.getIcons().add(FXUtils.getResourceImage("icon-batch.png"));

        primaryStage.setMinWidth(450);
        primaryStage.setMinHeight(200);
        primaryStage.setWidth(800);
        primaryStage.setHeight(600);

        MenuBar menuBar = new MenuBar();
        {
            Menu menuFile = new Menu("File");
            {
                MenuItem addImage = new MenuItem("Add image...");
                addImage.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Select the images to add to the list");
                        if (CSVEditor.this.fileChooserFolder != null) {
                            fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                        }

                        List<File> chosenFiles = fileChooser.showOpenMultipleDialog(primaryStage);

                        if (chosenFiles != null) {
                            CSVEditor.this.setFileChooserFolder(chosenFiles);
                            CSVEditor.this.addFiles(chosenFiles);
                        }
                    }
                });
                menuFile.getItems().addAll(addImage);

                MenuItem addFolder = new MenuItem("Add folder...");
                addFolder.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        DirectoryChooser folderChooser = new DirectoryChooser();
                        folderChooser.setTitle("Select the folder to add to the list");
                        if (CSVEditor.this.fileChooserFolder != null) {
                            folderChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                        }

                        File folder = folderChooser.showDialog(primaryStage);

                        if (folder != null) {
                            CSVEditor.this.setFileChooserFolder(folder);
                            CSVEditor.this.addFile(folder);
                        }
                    }
                });
                menuFile.getItems().addAll(addFolder);

                MenuItem sort = new MenuItem("Sort");
                sort.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        CSVEditor.this.sort();
                    }
                });
                menuFile.getItems().addAll(sort);

                MenuItem clear = new MenuItem("Clear");
                clear.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        CSVEditor.this.clear();
                    }
                });
                menuFile.getItems().addAll(clear);

                // Disabled at start and after every manual add. Only a CSV import that loads at
                // least one image enables it.
                this.saveMenuItem = new MenuItem("Save EXIF to images");
                this.saveMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        // Writing changes every listed image, so save runs only after the user
                        // confirms.
                        new FXUtils.ConfirmWindow(primaryStage, "Modifying files",
                                "The application will modify all listed files with the values provided.\nAre you sure you want to continue?",
                                300) {
                            @Override
                            public void handle(ActionEvent actionEvent) {
                                CSVEditor.this.save();
                            }
                        }.show();
                    }
                });
                this.saveMenuItem.setDisable(true);
                menuFile.getItems().addAll(this.saveMenuItem);

                MenuItem quit = new MenuItem("Quit");
                quit.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        primaryStage.close();
                    }
                });
                menuFile.getItems().addAll(quit);
            }

            Menu menuImportExport = new Menu("Import / Export");
            {
                MenuItem importCsv = new MenuItem("Import EXIF from CSV...");
                importCsv.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Select the CSV file to import");
                        if (CSVEditor.this.fileChooserFolder != null) {
                            fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                        }
                        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
                        fileChooser.getExtensionFilters().add(extFilter);

                        File csvFile = fileChooser.showOpenDialog(primaryStage);

                        if (csvFile != null) {
                            CSVEditor.this.setFileChooserFolder(csvFile);
                            try {
                                CSVEditor.this.importCsv(csvFile);
                            } catch (Exception ex) {
                                FXUtils.getNotificationWindow().showError("Invalid CSV file. Try to edit it with spreadsheet application like Excel, and save it as CSV file.");
                                LOGGER.log(Level.SEVERE, "Invalid CSV file", ex);
                            }
                        }
                    }
                });
                menuImportExport.getItems().addAll(importCsv);

                MenuItem importXls = new MenuItem("Import EXIF from XLS...");
                importXls.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Select the XLS file to import");
                        if (CSVEditor.this.fileChooserFolder != null) {
                            fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                        }
                        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("XLS files (*.xls or *.xlsx)", "*.xls", "*.xlsx");
                        fileChooser.getExtensionFilters().add(extFilter);

                        File xlsFile = fileChooser.showOpenDialog(primaryStage);

                        if (xlsFile != null) {
                            CSVEditor.this.setFileChooserFolder(xlsFile);
                            try {
                                CSVEditor.this.importXls(xlsFile);
                            } catch (Exception ex) {
                                FXUtils.getNotificationWindow().showError("Invalid XLS file. Try to save it with spreadsheet application like Excel, or send the file to the Imagery Tools team.");
                                LOGGER.log(Level.SEVERE, "Invalid XLS file", ex);
                            }
                        }
                    }
                });
                importXls.setDisable(true);
                menuImportExport.getItems().addAll(importXls);

                MenuItem exportCsv = new MenuItem("Export EXIF to CSV...");
                exportCsv.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Save CSV file");
                        if (CSVEditor.this.fileChooserFolder != null) {
                            fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                        }
                        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
                        fileChooser.getExtensionFilters().add(extFilter);

                        File csvFile = fileChooser.showSaveDialog(primaryStage);

                        if (csvFile != null) {
                            // The extension test ignores case, so "photos.CSV" is kept as is and
                            // "photos" becomes "photos.csv". The folder is remembered after the
                            // name is adjusted.
                            if (!csvFile.getPath().toLowerCase().endsWith(".csv")) {
                                csvFile = new File(csvFile.getAbsolutePath() + ".csv");
                            }
                            CSVEditor.this.setFileChooserFolder(csvFile);
                            try {
                                CSVEditor.this.exportCsv(csvFile);
                            } catch (Exception ex) {
                                FXUtils.getNotificationWindow().showError("Can not export the images metadata to CSV");
                                LOGGER.log(Level.SEVERE, "Can not export the images metadata to CSV", ex);
                            }
                        }
                    }
                });
                menuImportExport.getItems().addAll(exportCsv);

                MenuItem exportXls = new MenuItem("Export EXIF to XLS...");
                exportXls.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle("Save XLS file");
                        if (CSVEditor.this.fileChooserFolder != null) {
                            fileChooser.setInitialDirectory(CSVEditor.this.fileChooserFolder);
                        }
                        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xls", "*.xlsx");
                        fileChooser.getExtensionFilters().add(extFilter);

                        File xlsFile = fileChooser.showSaveDialog(primaryStage);

                        if (xlsFile != null) {
                            CSVEditor.this.setFileChooserFolder(xlsFile);
                            try {
                                CSVEditor.this.exportXls(xlsFile);
                            } catch (Exception ex) {
                                FXUtils.getNotificationWindow().showError("Can not export the images metadata to XLS");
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
                    public void handle(ActionEvent event) {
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
                    public void handle(ActionEvent event) {
                        CSVEditor.this.getHostServices().showDocument(CSVEditor.ABOUT_PAGE);
                    }
                });
                menuHelp.getItems().addAll(about);

                MenuItem help = new MenuItem("Help");
                help.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        CSVEditor.this.getHostServices().showDocument(CSVEditor.HELP_PAGE);
                    }
                });
                menuHelp.getItems().addAll(help);
            }

            menuBar.getMenus().addAll(menuFile, menuImportExport, menuTools, menuHelp);
        }

        BorderPane body = new BorderPane();

        VBox vbox = new VBox();
        {
            vbox.getChildren().addAll(
                    menuBar,
                    FXUtils.createApplicationHeader()
            );
        }
        body.setTop(vbox);

        GridPane grid = new GridPane();
        // A single growing column lets the list view take the full window width.
        grid.getColumnConstraints().addAll(
                ColumnConstraintsBuilder.create()
                        .hgrow(Priority.ALWAYS)
                        .build()
        );
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        int row = 0;
        {
            this.loadedFilesListView = new ListView<String>();
            this.setContextualMenu(this.loadedFilesListView);
            GridPane.setConstraints(this.loadedFilesListView, 0, row, 2, 1);
            GridPane.setVgrow(this.loadedFilesListView, Priority.ALWAYS);
            grid.getChildren().add(this.loadedFilesListView);
        }

        body.setCenter(grid);

        Scene scene = new Scene(body);

        scene.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                // Only file drops are accepted; any other content is rejected at drag-over time.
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

                        boolean containsNoImage = false;
                        // A single dropped file that is not a directory and has no recognised
                        // magic number is taken to be a CSV file. Its import then replaces the
                        // whole list instead of adding an image.
                        if (chosenFiles.size() == 1) {
                            File csvFile = chosenFiles.get(0);
                            if (!csvFile.isDirectory()) {
                                try {
                                    MagicNumber magicNumber = MagicNumber.getMagicNumber(csvFile);
                                    // A null magic number means the file is not a known image. If
                                    // the magic number lookup throws, containsNoImage stays false.
                                    // The file then goes through addFiles, which reports it as
                                    // unsupported.
                                    if (magicNumber == null) {
                                        // The file is not an image.
                                        // -> Maybe a CSV file? Lets try!
                                        containsNoImage = true;
                                        try {
                                            CSVEditor.this.importCsv(csvFile);
                                        } catch (Exception ex) {
                                            FXUtils.getNotificationWindow().showError("The file " + csvFile.getAbsolutePath() + " is not supported. " +
                                                    "If you are trying to load a CSV file, try to edit it with spreadsheet application like Excel, and save it as CSV file.");
                                            LOGGER.log(Level.SEVERE, "Invalid CSV file", ex);
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOGGER.log(Level.WARNING, "Can not find the magic number of file " + csvFile.getAbsolutePath(), ex);
                                }
                            }
                        }

                        if (!containsNoImage) {
                            CSVEditor.this.addFiles(chosenFiles);
                        }
                    }
                }
                event.setDropCompleted(success);
                event.consume();
            }
        });

        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Add a context menu to the ListView of loaded files.<br/>
     * The contextual menu allows the user to edit the metadata of a file or remove it from the list.
     * @param listView Listview to edit
     */
    private void setContextualMenu(final ListView<String> listView) {
        MenuItem remove = new MenuItem("Remove");
        remove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                int selectedIndex = listView.getSelectionModel().getSelectedIndex();
                if (selectedIndex >= 0) {
                    // The list view index is used directly as the index into exifWrappers. This
                    // only holds because displayLoadedFiles builds the items in list order.
                    exifWrappers.remove(listView.getSelectionModel().getSelectedIndex());
                    CSVEditor.this.displayLoadedFiles();
                }
            }
        });

        MenuItem edit = new MenuItem("Edit metadata");
        edit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Same index mapping as Remove: the selected row of the list view selects the
                // wrapper at that position.
                ExifWrapper selectedExifWrapper = exifWrappers.get(listView.getSelectionModel().getSelectedIndex());
                if (selectedExifWrapper != null) {
                    ImageEditor editor = new ImageEditor();
                    editor.start(new Stage(), selectedExifWrapper);
                }
            }
        });

        ContextMenu contextMenu = new ContextMenu(edit, remove);

        listView.setCellFactory(
            new FXUtils.ListViewCallback<String>(true, contextMenu) {
                @Override
                public void onDoubleClick() {
                    ExifWrapper selectedExifWrapper = exifWrappers.get(listView.getSelectionModel().getSelectedIndex());
                    if (selectedExifWrapper != null) {
                        ImageEditor editor = new ImageEditor();
                        editor.start(new Stage(), selectedExifWrapper);
                    }
                }
            }
        );
    }

    /**
     * Files at a filesystem root have no parent. In that case the previously remembered folder is
     * kept.
     */
    private void setFileChooserFolder(File chosenFile) {
        if (chosenFile != null) {
            File folder = chosenFile.getParentFile();
            if (folder != null) {
                this.fileChooserFolder = folder;
            }
        }
    }

    /**
     * Only the first file sets the folder, even when the files come from different folders.
     */
    private void setFileChooserFolder(List<File> chosenFiles) {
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
        this.addFiles(chosenFiles, true);
    }

    /**
     * showUnsupportedFileErrors is false for folder contents, so non-image files found while
     * scanning a folder are skipped silently. Missing or unreadable entries are still reported.
     * Subfolders are scanned recursively with the same quiet setting.
     */
    private void addFiles(List<File> chosenFiles, boolean showUnsupportedFileErrors) {
        if (chosenFiles != null) {
            if (this.exifWrappers == null) {
                this.exifWrappers = new ArrayList<ExifWrapper>();
            }
            this.displayLoadedFiles();

            for (File chosenFile : chosenFiles) {
                if (chosenFile != null) {
                    if (!chosenFile.exists()) {
                        FXUtils.getNotificationWindow().showError("The file " + chosenFile.getAbsolutePath() + " do not exists.");
                        continue;
                    }
                    if (!chosenFile.canRead()) {
                        FXUtils.getNotificationWindow().showError("The application do not have sufficient privileges to read the file " + chosenFile.getAbsolutePath() + ".");
                        continue;
                    }
                    if (chosenFile.isDirectory()) {
                        File[] folderFiles = chosenFile.listFiles();
                        if (folderFiles != null && folderFiles.length > 0) {
                            this.addFiles(Arrays.asList(folderFiles), false);
                        }
                        continue;
                    }
                    if (!ExifWrapper.isSupportedImage(chosenFile)) {
                        if (showUnsupportedFileErrors) {
                            FXUtils.getNotificationWindow().showError("The file " + chosenFile.getAbsolutePath() + " is not supported.");
                        }
                        continue;
                    }

                    ExifWrapper exifWrapper = new ExifWrapper(chosenFile);
                    if (exifWrapper.isEmpty()) {
                        FXUtils.getNotificationWindow().showError("The file " + chosenFile.getAbsolutePath() + " is not supported.");
                        continue;
                    }
                    exifWrapper.getGPSValue();

                    this.exifWrappers.add(exifWrapper);
                }
            }

            // Manually added images have no pending CSV values, so saving stays disabled until a
            // CSV import.
            this.saveMenuItem.setDisable(true);
            this.displayLoadedFiles();
        }
    }

    private void sort() {
        if (this.exifWrappers != null) {
            // Sorting reorders exifWrappers itself and then redisplays it, which keeps list rows
            // and wrappers aligned.
            Collections.sort(this.exifWrappers, new ExifWrapper.ExifWrapperComparator());
        }
        this.displayLoadedFiles();
    }

    private void clear() {
        // An empty list rather than null, so the view shows an empty list and later adds need no
        // null check.
        this.exifWrappers = new ArrayList<ExifWrapper>();
        this.displayLoadedFiles();
    }

    public void displayLoadedFiles() {
        if (this.exifWrappers == null) {
            this.loadedFilesListView.setItems(null);
        } else {
            ObservableList<String> items = FXCollections.observableArrayList();

            for (ExifWrapper exifWrapper : this.exifWrappers) {
                items.add(exifWrapper.getImageFile().getAbsolutePath());
            }

            this.loadedFilesListView.setItems(items);
        }
    }

    public void exportXls(File xlsFile) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes a header row, a description row, then one row per image, all in UTF-8. Image paths
     * are written relative to the CSV's folder, so moving the CSV together with its images keeps
     * the rows valid on import. Flushing and closing are attempted even when writing fails.
     * Failures there only raise a warning and do not replace the original exception.
     */
    public void exportCsv(File csvFile) throws IOException {
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
            this.writeCsvLabels(writer);
            this.writeCsvDescriptions(writer);

            for (ExifWrapper exifWrapper : this.exifWrappers) {
                if (exifWrapper != null) {
                    this.writeCsvRow(csvFile.getParentFile(), writer, exifWrapper);
                }
            }
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                } catch(Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not flush the CSV writer");
                    LOGGER.log(Level.SEVERE, "Can not flush the CSV writer", ex);
                }

                try {
                    writer.close();
                } catch(Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not close the CSV writer");
                    LOGGER.log(Level.SEVERE, "Can not close the CSV writer", ex);
                }
            }
        }
    }

    /**
     * Every cell, including the last, is followed by a separator, so each row ends with an empty
     * trailing column. importCsv ignores header cells with empty labels, so that column adds no
     * field.
     */
    private void writeCsvLabels(BufferedWriter writer) throws IOException {
        // Filename
        writer.write(this.csvSafeString(CSV_FILENAME_LABEL));
        writer.write(CSV_SEPARATOR);

        // Other fields
        for (EAtlasField field : EAtlasField.values()) {
            writer.write(this.csvSafeString(field.getCsvLabel()));
            writer.write(CSV_SEPARATOR);
        }
        writer.newLine();
    }

    private void writeCsvDescriptions(BufferedWriter writer) throws IOException {
        // Filename
        writer.write(this.csvSafeString(CSV_COMMENT_PREFIX + " " + CSV_FILENAME_DESCRIPTION));
        writer.write(CSV_SEPARATOR);

        // Other fields
        for (EAtlasField field : EAtlasField.values()) {
            writer.write(this.csvSafeString(field.getCsvDescription()));
            writer.write(CSV_SEPARATOR);
        }
        writer.newLine();
    }

    private void writeCsvRow(File sourceFolder, BufferedWriter writer, ExifWrapper exifWrapper) throws IOException {
        if (exifWrapper != null) {
            writer.write(this.csvSafeString(StringUtils.getFileRelativePath(sourceFolder, exifWrapper.getImageFile())));
            writer.write(CSV_SEPARATOR);

            // gps[0] is longitude and gps[1] latitude. This is the same order applyModifications
            // uses when reading them back.
            Double[] gps = exifWrapper.getGPSValue();

            for (EAtlasField field : EAtlasField.values()) {
                if (!EAtlasField.LONGITUDE.equals(field) &&
                        !EAtlasField.LATITUDE.equals(field)) {
                    writer.write(this.csvSafeString(field.getValue(exifWrapper)));
                } else if (gps != null) {
                    int ind = EAtlasField.LONGITUDE.equals(field) ? 0 : 1;
                    writer.write(this.csvSafeDouble(gps[ind]));
                }
                writer.write(CSV_SEPARATOR);
            }
        }
        writer.newLine();
    }

    /**
     * Wraps the value in quotes and doubles any inner quote. For example, say "hi" becomes "say
     * ""hi""". A null value becomes an empty, unquoted cell.
     */
    private String csvSafeString(String str) {
        if (str == null) {
            return "";
        }
        return CSV_STR_DELIMITER + this.csvSafe(str) + CSV_STR_DELIMITER;
    }

    /**
     * Numbers are written without surrounding quotes. A null value gives an empty cell.
     */
    private String csvSafeDouble(Double value) {
        if (value == null) {
            return "";
        }
        return this.csvSafe(StringUtils.doubleToString(value));
    }

    private String csvSafe(String str) {
        if (str == null) {
            return "";
        }
        return str.replace(CSV_STR_DELIMITER, CSV_STR_DELIMITER + CSV_STR_DELIMITER);
    }

    public void importXls(File xlsFile) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the loaded list with the images named in the CSV. Each image gets the CSV values
     * applied in memory only; nothing is written until save. If no strategy finds a Filename
     * column, an IOException is thrown before the current list is touched.
     */
    public void importCsv(File csvFile) throws IOException {
        if (csvFile == null) {
            FXUtils.getNotificationWindow().showError("Invalid CSV file");
            LOGGER.log(Level.WARNING, "Invalid CSV file");
            return;
        }

        Reader reader = null;
        File currentFolder = csvFile.getParentFile();

        try {
            CSVParser csvParser = null;
            Map<String, Integer> header = null;

            for (CSVStrategy csvStrategy : CSV_STRATEGIES) {
                // A new reader is created for each CSV strategy tried.
                reader = new FileReader(csvFile);
                csvParser = new CSVParser(reader, csvStrategy);

                String[] headerArr = csvParser.getLine();
                header = new HashMap<String, Integer>();

                if (headerArr != null) {
                    for (int i=0; i<headerArr.length; i++) {
                        String label = StringUtils.trim(headerArr[i]);
                        if (!StringUtils.isEmpty(label)) {
                            if (label.contains(CSV_STR_DELIMITER)) {
                                String quotedDelimiter = Pattern.quote(CSV_STR_DELIMITER);
                                // Keeps only the text between the quote marks. For example, a
                                // label read as "Filename" with its quotes still in it becomes
                                // Filename.
                                label = label.replaceAll("^.*" + quotedDelimiter + "(.+)" + quotedDelimiter + ".*$", "$1");
                            }
                            // When a label appears twice, the later column index replaces the
                            // earlier one.
                            header.put(label, i);
                        }
                    }
                }

                if (header.containsKey(CSV_FILENAME_LABEL)) {
                    // Found a working CSVStrategy!
                    break;
                }

                // Reset and try the next strategy (continue loop)
                try {
                    reader.close();
                    // Set to null so the finally block does not close it a second time. On a
                    // successful break the reader is left open for reading the rows and closed in
                    // finally.
                    reader = null;
                } catch (Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not close the CSV file reader");
                    LOGGER.log(Level.WARNING, "Can not close the CSV file reader", ex);
                }
            }

            // Reached after the loop when no strategy matched. In that case header holds the last
            // strategy's attempt.
            if (header == null || !header.containsKey(CSV_FILENAME_LABEL)) {
                throw new IOException("Invalid CSV file");
            }

            this.exifWrappers = new ArrayList<ExifWrapper>();
            this.displayLoadedFiles();

            String[] line;
            int fileNameIndex = header.get(CSV_FILENAME_LABEL);

            while ((line = csvParser.getLine()) != null) {
                // Rows are skipped when they are comment rows, such as the export's description
                // row, or when their filename cell is empty. Filenames are resolved relative to
                // the CSV file's folder.
                if (!line[0].startsWith(CSV_COMMENT_PREFIX) && line[fileNameIndex] != null && !line[fileNameIndex].isEmpty()) {

                    File file = StringUtils.getFileFromRelativePath(currentFolder, line[fileNameIndex]);
                    if (!file.exists()) {
                        FXUtils.getNotificationWindow().showError("Missing file " + file.getAbsolutePath());
                        LOGGER.log(Level.WARNING, "Missing file {0}", file.getAbsolutePath());
                    } else if (!file.canRead()) {
                        FXUtils.getNotificationWindow().showError("File " + file.getAbsolutePath() + " is not readable");
                        LOGGER.log(Level.WARNING, "File {0} is not readable", file.getAbsolutePath());
                    } else if (!file.canWrite()) {
                        FXUtils.getNotificationWindow().showError("File " + file.getAbsolutePath() + " is not writable");
                        LOGGER.log(Level.WARNING, "File {0} is not writable", file.getAbsolutePath());
                    } else {
                        ExifWrapper exifWrapper = new ExifWrapper(file);
                        if (exifWrapper.isEmpty()) {
                            FXUtils.getNotificationWindow().showError("The file " + file.getAbsolutePath() + " is not supported.");
                        } else {
                            this.applyModifications(exifWrapper, header, line);
                            this.exifWrappers.add(exifWrapper);
                        }
                    }
                }
            }

            this.displayLoadedFiles();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch(Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not close the CSV file reader");
                    LOGGER.log(Level.WARNING, "Can not close the CSV file reader", ex);
                }
            }
        }

        // Save becomes available only if at least one image was loaded from the CSV.
        if (this.exifWrappers != null && !this.exifWrappers.isEmpty()) {
            this.saveMenuItem.setDisable(false);
        } else {
            this.saveMenuItem.setDisable(true);
        }
    }

    /**
     * Applies one CSV row to the wrapper using the header's label-to-column map. A field whose
     * column is missing from the header, or lies past the end of this row, is left unchanged. For
     * other fields an empty cell is still passed to setValue, but empty GPS cells are ignored.
     */
    private void applyModifications(ExifWrapper exifWrapper, Map<String, Integer> header, String[] values) {
        String gpsLon = null;
        String gpsLat = null;
        String gpsRadius = null;

        for (EAtlasField field : EAtlasField.values()) {
            Integer index = header.get(field.getCsvLabel());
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

        // With neither coordinate given, the GPS value is cleared. When pre-validation fails, the
        // GPS value and radius are left as they were. Radius is only set together with a GPS value
        // that passed pre-validation.
        if (gpsLon == null && gpsLat == null) {
            exifWrapper.setGPSValue(null);
        } else if (ExifWrapper.preValidateGPS(gpsLon, gpsLat, gpsRadius)) {
            exifWrapper.setGPSValue(new Double[] {
                Double.valueOf(gpsLon),
                Double.valueOf(gpsLat)
            });
            EAtlasField.RADIUS.setValue(exifWrapper, gpsRadius);
        }
    }

    private void save() {
        if (this.exifWrappers == null || this.exifWrappers.isEmpty()) {
            FXUtils.getNotificationWindow().showWarning("No loaded files. Load a CSV file prior to save the images metadata.");
        } else {
            int nbSaved = 0;

            for (ExifWrapper exifWrapper : this.exifWrappers) {
                try {
                    // Images that fail validation are skipped without counting. A failure on one
                    // image is reported and the loop goes on with the rest.
                    if (exifWrapper.validate(true)) {
                        exifWrapper.save();
                        nbSaved++;
                    }
                } catch(Exception ex) {
                    FXUtils.getNotificationWindow().showError("Can not save the image " + exifWrapper.getImageFile().getAbsolutePath());
                    LOGGER.log(Level.WARNING, "Can not save the image " + exifWrapper.getImageFile().getAbsolutePath(), ex);
                }
            }

            // Picks singular or plural: 1 gives "1 image saved", 0 gives "0 images saved".
            FXUtils.getNotificationWindow().showMessage(nbSaved != 1 ? nbSaved + " images saved" : nbSaved + " image saved");
        }
    }
}
