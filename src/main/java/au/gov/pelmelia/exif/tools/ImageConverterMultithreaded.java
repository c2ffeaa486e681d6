/*
 * A JavaFX window that finds image files with chosen extensions anywhere under an input folder and
 * writes JPEG copies under an output folder, keeping each file's subfolder path. Choosing the
 * input folder, or saving the settings, rescans the tree through loadListFilesToConvert and
 * findFiles. Convert needs both folders; it resets the shared counters and submits one task per
 * file to the pool wrapper, and each task calls convertImage and then writeJpegImage. Worker tasks
 * write nbFileConverted and processingErrors concurrently. The wrapper callbacks then drive the
 * progress bar, the final summary and the reset, and every control change is routed through
 * Platform.runLater.
 */
package au.gov.pelmelia.exif.tools;

import au.gov.pelmelia.concurrent.ExecutorServiceWrapper;
import au.gov.pelmelia.concurrent.TaskWrapper;
import au.gov.pelmelia.exif.editor.FXUtils;
import au.gov.pelmelia.javafx.ColumnConstraintsBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

/**
 * Image converter which processes the images in parallel, starting one task per image.
 *
 * One task corresponds to the operation we want run in parallel for each entity to be processed.
 * For instance, when we process a list of images, one task may correspond to process one of the images.
 * The various's tasks properties and functions allows handling exception and displays a progression bar.
 */
public class ImageConverterMultithreaded extends Application {

    /**
     * Receives the full stack trace for each failed file, while the user only sees the shorter
     * text stored in processingErrors.
     */
    private static final Logger LOGGER = Logger.getLogger(ImageConverterMultithreaded.class.getName());
    /**
     * Shown as a wrapped label in row 0 of the main grid, spanning both columns.
     */
    private static final String DESC =
            "This tool converts image files into JPEG format.\n" +
                    "JPEG, also known as JPG, is a commonly used method of lossy compression for images. Lossy mean that some information on the image is lost, reducing the image quality but also reducing the image file size. " +
                    "The Image Metadata Editor only support JPEG images since it's one of the only format that support metadata. " +
                    "To avoid lost of quality, this tool convert images into the best JPEG quality, producing images that are often larger than the original. " +
                    "The JPEG quality can be adjusted using the configuration window, accessible from the menu File > Settings.\n" +
                    "To convert your images into JPEG, choose the folder containing all your images using the input folder button, " +
                    "choose where the JPEG images should be created using the output folder button (you can choose the same folder as the input folder), " +
                    "and click the convert button.";

    /**
     * Null until a folder is picked; Convert refuses to start while it is null. convertImage uses
     * it as the root when computing each source file's relative subfolder path.
     */
    private File inputFolder = null;
    /**
     * The findFiles result for the current input folder and extensions. Its size is the total that
     * showSummary compares the success count against.
     */
    private List<File> inputImageFiles = null;
    private File  outputFolder = null;
    private Label convertedImageLabel = new Label();
    /**
     * Parent of the most recently chosen folder in either chooser, used as the starting point when
     * a chooser's own folder has not been picked yet.
     */
    private File fileChooserFolder = null;
    /**
     * Atomic because worker tasks increment it concurrently; it is reset to zero on each Convert
     * click.
     */
    private AtomicInteger nbFileConverted = new AtomicInteger();
    /**
     * Null before the first conversion; Convert replaces it with a new CopyOnWriteArrayList so
     * worker threads can append while showSummary later iterates it on the FX thread.
     */
    private List<String> processingErrors = null;
    /**
     * Passed to the JPEG writer as compression quality in the range 0 to 1, where 1 requests the
     * highest quality; the settings window stores it rounded to two decimals.
     */
    private float jpegQuality = 1f;
    /**
     * Extension names without the dot, matched case-insensitively by findFiles; saveConfig
     * replaces the list with the texts of the ticked checkboxes.
     */
    private List<String> fileExtensions = null;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {
        // Bottom bar
        final ProgressBar progressBar = new ProgressBar(0.0);
        // Disabled until setupProgressBar enables it, and disabled again by resetProgressBar when
        // onCompleted runs.
        final Button progressCancel = new Button("Cancel");

        // Default options
        this.fileExtensions = new ArrayList<String>(2);
        // These strings equal the settings checkbox texts, so the window can tick boxes with
        // contains and saveConfig can copy getText straight back into the list.
        this.fileExtensions.add("PNG");
        this.fileExtensions.add("GIF");

        /*
         * Executor service wrapper used to process the image files in parallel.
         */
        final ExecutorServiceWrapper<TaskWrapper<Integer>, Integer> poolWrapper =
                new ExecutorServiceWrapper<TaskWrapper<Integer>, Integer>() {

            // Forwards the wrapper's done, total and progress values to updateProgressBar, which
            // applies them on the FX thread; with 3 of 10 done, the label reads "3 / 10".
            @Override
            public void onUpdate(TaskWrapper<Integer> task) {
                // Update the progress bar.
                ImageConverterMultithreaded.updateProgressBar(progressBar,
                        ImageConverterMultithreaded.this.convertedImageLabel,
                        this.getDone(), this.getTotal(), this.getProgress());
            }

            // The summary is queued before the reset, and both use Platform.runLater, so the
            // report is queued first and the bar is cleared after it.
            @Override
            public void onCompleted(List<Integer> results) {
                // All tasks are complete.
                ImageConverterMultithreaded.this.showSummary();
                ImageConverterMultithreaded.resetProgressBar(progressBar, progressCancel);
            }
        };

        primaryStage.setTitle("Image converter");
        primaryStage.setMinWidth(500);
        primaryStage.setMinHeight(300);
        primaryStage.setWidth(700);
        primaryStage.setHeight(450);
        primaryStage.getIcons().add(FXUtils.getResourceImage("icon.png"));

        // Clean up all the resources when close button is clicked.
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent we) {
                // Closing the main window shuts down the pool wrapper that holds the conversion
                // tasks.
                poolWrapper.shutdown();
            }
        });

        MenuBar menuBar = new MenuBar();
        Menu menuFile = new Menu("File");

        MenuItem configItem = new MenuItem("Settings...");
        configItem.setOnAction(new EventHandler<ActionEvent>() {
            // Each menu click builds a new Stage here. The close, save and cancel handlers set the
            // field back to null after closing the window.
            private Stage configWindow = null;
            @Override
            public void handle(ActionEvent event) {
                this.configWindow = new Stage();
                this.configWindow.setTitle("Image converter settings");
                this.configWindow.getIcons().add(FXUtils.getResourceImage("icon.png"));
                // Application-modal, so the main window's folder and Convert buttons cannot be
                // used while the settings are being edited.
                this.configWindow.initModality(Modality.APPLICATION_MODAL);
                this.configWindow.setMinWidth(400);
                this.configWindow.setWidth(600);
                this.configWindow.setMinHeight(170);
                this.configWindow.setHeight(170);

                this.configWindow.onCloseRequestProperty().set(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent e) {
                        configWindow.close();
                        configWindow = null;
                    }
                });

                BorderPane configBody = new BorderPane();
                GridPane configGrid = new GridPane();
                configGrid.getColumnConstraints().addAll(
                        ColumnConstraintsBuilder.create().minWidth(150.0).build(),
                        ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build()
                );
                configGrid.setPadding(new Insets(10, 10, 10, 10));

                int row = 0;
                // JPEG quality
                final Slider jpegQualitySlider = new Slider();
                jpegQualitySlider.setMin(0);
                jpegQualitySlider.setMax(1);
                // Starts at the current quality; the 0 to 1 range matches what ImageWriteParam
                // accepts as compression quality.
                jpegQualitySlider.setValue(ImageConverterMultithreaded.this.jpegQuality);
                jpegQualitySlider.setShowTickLabels(true);
                jpegQualitySlider.setShowTickMarks(true);
                jpegQualitySlider.setMajorTickUnit(0.25);
                // Shows the slider value with two decimals; the listener below updates it on every
                // change.
                final Label jpegQualityValue = new Label(String.format("%.2f", jpegQualitySlider.getValue()));
                jpegQualitySlider.valueProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {
                        jpegQualityValue.setText(String.format("%.2f", newValue.floatValue()));
                    }
                });
                HBox jpegQualityBox = new HBox();
                jpegQualityBox.setSpacing(5);
                HBox.setHgrow(jpegQualitySlider, Priority.ALWAYS);
                jpegQualityBox.getChildren().addAll(
                        jpegQualitySlider,
                        jpegQualityValue
                );
                Label jpegQualityLabel = new Label("JPEG Quality");
                jpegQualityLabel.setLabelFor(jpegQualitySlider);
                GridPane.setConstraints(jpegQualityLabel, 0, row);
                GridPane.setConstraints(jpegQualityBox, 1, row);
                GridPane.setValignment(jpegQualityLabel, VPos.TOP);
                configGrid.getChildren().addAll(jpegQualityLabel, jpegQualityBox);
                row++;

                // File extensions
                VBox fileExtCheckboxes = new VBox();
                fileExtCheckboxes.setSpacing(5);
                CheckBox fileExtPNG = new CheckBox("PNG");
                // Ticks each box only when its text is already in fileExtensions, so reopening the
                // window shows the saved choice.
                fileExtPNG.setSelected(ImageConverterMultithreaded.this.fileExtensions.contains("PNG"));
                CheckBox fileExtGIF = new CheckBox("GIF");
                fileExtGIF.setSelected(ImageConverterMultithreaded.this.fileExtensions.contains("GIF"));
                fileExtCheckboxes.getChildren().addAll(
                        fileExtPNG, fileExtGIF
                );
                Label fileExtLabel = new Label("Image file types");
                fileExtLabel.setLabelFor(fileExtCheckboxes);
                GridPane.setConstraints(fileExtLabel, 0, row);
                GridPane.setConstraints(fileExtCheckboxes, 1, row);
                GridPane.setValignment(fileExtLabel, VPos.TOP);
                configGrid.getChildren().addAll(fileExtLabel, fileExtCheckboxes);


                configBody.setCenter(configGrid);

                // Footer
                Button saveButton = new Button("Save");
                saveButton.setDefaultButton(true);
                saveButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        // Rounds to two decimals before storing: a slider value of 0.876 gives
                        // Math.round(87.6) = 88, and 88 / 100.0F = 0.88. Only Save applies
                        // changes; Cancel and closing the window discard them.
                        saveConfig(
                                Math.round(jpegQualitySlider.getValue() * 100) / 100.0F,
                                fileExtPNG, fileExtGIF);
                        configWindow.close();
                        configWindow = null;
                    }
                });
                Button cancelButton = new Button("Cancel");
                cancelButton.setCancelButton(true);
                cancelButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        configWindow.close();
                        configWindow = null;
                    }
                });

                HBox buttonBox = new HBox();
                buttonBox.setSpacing(15);
                buttonBox.setPadding(new Insets(10, 10, 10, 10));
                buttonBox.setAlignment(Pos.CENTER_RIGHT);
                buttonBox.getChildren().addAll(saveButton, cancelButton);
                configBody.setBottom(buttonBox);

                this.configWindow.setScene(new Scene(configBody));
                this.configWindow.show();
            }

            // Stores the quality, builds a new extension list from the ticked boxes, then rescans
            // the input folder so the count label and the next Convert use the new types. With no
            // box ticked, the list is empty and the count becomes zero.
            private void saveConfig(float jpegQuality, CheckBox ... fileTypes) {
                ImageConverterMultithreaded.this.jpegQuality = jpegQuality;
                ImageConverterMultithreaded.this.fileExtensions = new ArrayList<String>(fileTypes.length);
                for (CheckBox fileType : fileTypes) {
                    if (fileType.isSelected()) {
                        ImageConverterMultithreaded.this.fileExtensions.add(fileType.getText());
                    }
                }
                ImageConverterMultithreaded.this.loadListFilesToConvert();
            }
        });
        menuFile.getItems().addAll(configItem);

        menuBar.getMenus().addAll(menuFile);

        BorderPane body = new BorderPane();
        VBox vbox = new VBox();
        vbox.getChildren().addAll(menuBar, FXUtils.createApplicationHeader());
        body.setTop(vbox);

        GridPane grid = new GridPane();
        grid.getColumnConstraints().addAll(
                ColumnConstraintsBuilder.create().minWidth(150.0).build(),
                ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build()
        );
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        int row = 0;

        Label description = new Label(DESC);
        description.setWrapText(true);
        GridPane.setColumnSpan(description, 2);
        // The description takes row 0; the input, output and Convert rows follow in rows 1 to 3.
        GridPane.setConstraints(description, 0, row, 2, 1);
        grid.getChildren().add(description);

        row++;

        final Label inputFolderLabel = new Label();
        Button inputButton = new Button("Input folder");
        inputButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser folderChooser = new DirectoryChooser();
                // Opens at the input folder chosen earlier, or else at the parent of the last
                // folder chosen in either chooser.
                setDirectoryChooserFolder(folderChooser, inputFolder);

                // showDialog waits until the dialog closes and returns null on cancel, which
                // leaves the earlier selection and file list unchanged.
                File folder = folderChooser.showDialog(primaryStage);
                if (folder != null) {
                    inputFolder = folder;
                    setFileChooserFolder(inputFolder);
                    inputFolderLabel.setText(inputFolder.getAbsolutePath());
                    // Scanning here sets inputImageFiles in the same step as inputFolder. Because
                    // Convert requires inputFolder, its loop never sees a null list.
                    loadListFilesToConvert();
                }
            }
        });
        GridPane.setConstraints(inputButton, 0, row, 2, 1);
        GridPane.setMargin(inputButton, new Insets(0, 10, 0, 0));
        GridPane.setConstraints(inputFolderLabel, 1, row, 2, 1);
        GridPane.setMargin(inputFolderLabel, new Insets(0, 0, 0, 0));

        grid.getChildren().addAll(inputButton, inputFolderLabel);

        row++;

        final Label outputFolderLabel = new Label();
        Button outputButton = new Button("Output folder");
        outputButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser folderChooser = new DirectoryChooser();
                setDirectoryChooserFolder(folderChooser, outputFolder);

                File folder = folderChooser.showDialog(primaryStage);
                if (folder != null) {
                    outputFolder = folder;
                    setFileChooserFolder(outputFolder);
                    // No scan is needed for the output folder; convertImage creates any missing
                    // subfolders below it.
                    outputFolderLabel.setText(outputFolder.getAbsolutePath());
                }
            }
        });
        GridPane.setConstraints(outputButton, 0, row, 2, 1);
        GridPane.setMargin(outputButton, new Insets(10, 10, 0, 0));
        GridPane.setConstraints(outputFolderLabel, 1, row, 2, 1);
        GridPane.setMargin(outputFolderLabel, new Insets(10, 0, 0, 0));

        grid.getChildren().addAll(outputButton, outputFolderLabel);

        row++;

        Button convertButton = new Button("Convert");
        convertButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Both checks run before returning, so the user is told about every missing folder
                // at once.
                if (inputFolder == null || outputFolder == null) {
                    if (inputFolder == null) {
                        FXUtils.getNotificationWindow().showError("You must provide an input folder.");
                    }

                    if (outputFolder == null) {
                        FXUtils.getNotificationWindow().showError("You must provide an output folder.");
                    }

                    return;
                }

                // Reset the counters once for the whole conversion
                ImageConverterMultithreaded.this.nbFileConverted.set(0);
                ImageConverterMultithreaded.this.processingErrors = new CopyOnWriteArrayList<String>();
                for (final File imageFile : inputImageFiles) {
                    // On the FX thread, puts the bar into its indeterminate state and enables
                    // Cancel while the files are being queued.
                    ImageConverterMultithreaded.setupProgressBar(progressBar, progressCancel);
                    // Each file becomes its own task on the pool wrapper, so files convert in
                    // parallel and a failure in one does not stop the others.
                    poolWrapper.execute(new TaskWrapper<Integer>(poolWrapper) {
                        /**
                         * Converts one image file.
                         */
                        @Override
                        protected Integer call() throws Exception {
                            // Every failure is caught inside call and recorded in processingErrors
                            // and the log, and the task still returns its value.
                            try {
                                ImageConverterMultithreaded.convertImage(imageFile,
                                        ImageConverterMultithreaded.this.inputFolder,
                                        ImageConverterMultithreaded.this.outputFolder,
                                        ImageConverterMultithreaded.this.jpegQuality);
                                ImageConverterMultithreaded.this.nbFileConverted.incrementAndGet();
                            } catch(OutOfMemoryError ex) {
                                ImageConverterMultithreaded.this.processingErrors.add(
                                        "Not enough memory to process the file: " + imageFile.getAbsolutePath());
                                ImageConverterMultithreaded.LOGGER.log(Level.SEVERE,
                                        "Not enough memory to process the file: " + imageFile.getAbsolutePath(), ex);
                            } catch (Exception ex) {
                                // The task may have been cancelled using the cancel button
                                if (this.isCancelled()) {
                                    ImageConverterMultithreaded.this.processingErrors.add(
                                            "Operation cancelled");
                                    ImageConverterMultithreaded.LOGGER.log(Level.SEVERE,
                                            "Operation cancelled", ex);

                                } else {
                                    ImageConverterMultithreaded.this.processingErrors.add(
                                            "Exception occurred while processing the file: " + imageFile.getAbsolutePath() +
                                                    " " + ex.getMessage());
                                    ImageConverterMultithreaded.LOGGER.log(Level.SEVERE,
                                            "Exception occurred while processing the file: " + imageFile.getAbsolutePath(), ex);
                                }
                            }

                            // Return value is irrelevant.
                            return 1;
                        }
                    });
                }
            }
        });
        GridPane.setConstraints(convertButton, 0, row, 2, 1);
        GridPane.setMargin(convertButton, new Insets(10, 0, 0, 0));
        // The same label shows the file count after a scan and "done / total" while converting.
        GridPane.setConstraints(this.convertedImageLabel, 1, row, 2, 1);
        GridPane.setMargin(this.convertedImageLabel, new Insets(10, 0, 0, 0));

        grid.getChildren().addAll(convertButton, this.convertedImageLabel);

        // Bottom bar: Progress bar
        final HBox progressRow = new HBox(10);
        progressRow.setPadding(new Insets(0,0,10,0));
        progressRow.setAlignment(Pos.CENTER);
        // Leaves 110 pixels beside the bar for the row spacing and the Cancel button.
        progressBar.prefWidthProperty().bind(grid.widthProperty().subtract(110)); // - 10 padding - 100 cancel button
        progressCancel.setDisable(true);
        progressCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Passes true, asking the wrapper to interrupt running tasks; their exceptions
                // then reach the isCancelled branch and are recorded as "Operation cancelled".
                poolWrapper.cancel(true);
            }
        });
        progressRow.getChildren().addAll(progressBar, progressCancel);

        body.setCenter(grid);
        body.setBottom(progressRow);

        Scene scene = new Scene(body);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Set up the {@link DirectoryChooser} to open at specific directories.
     * The input parameter folderChooser contains all relevant data to show the {@link DirectoryChooser}
     * after the method is called.
     * @param folderChooser - Reference to the {@link DirectoryChooser}.
     * @param previousValue - Defines the top priority initial directory if the object is not null.
     */
    private void setDirectoryChooserFolder(DirectoryChooser folderChooser, File previousValue) {
        // Set default folder, to be the previously selected folder (if any),
        // otherwise, to the last selected one
        File validFolder = null;
        // This chooser's own folder takes priority over the shared fileChooserFolder. When both
        // are null, no initial directory is set.
        if (previousValue != null) {
            validFolder = previousValue;
        } else if (this.fileChooserFolder != null) {
            validFolder = this.fileChooserFolder;
        }

        if (validFolder != null) {
            // Make sure that the folder exists, otherwise, traverse back the folder hierarchy until we find one that does
            // (if none does, the chooser opens at its default)
            while (validFolder != null && !validFolder.exists()) {
                validFolder = validFolder.getParentFile();
            }
            folderChooser.setInitialDirectory(validFolder);
        }
    }

    /**
     * Does nothing until an input folder is chosen, so saving settings first only changes the
     * stored options. After a scan the label reads, for example, "12 image files to convert".
     */
    private void loadListFilesToConvert() {
        if (this.inputFolder != null) {
            this.inputImageFiles = findFiles(this.inputFolder, this.fileExtensions);
            // Initial setup of the progress label
            this.convertedImageLabel.setText(this.inputImageFiles.size() + " image files to convert");
        }
    }

    /**
     * The parent folder of the chosen file is set as the next default folder for the directory choosers.
     */
    private void setFileChooserFolder(File chosenFile) {
        // Choosing /home/u/photos stores /home/u. A root folder has no parent, so it leaves the
        // stored folder unchanged.
        if (chosenFile != null) {
            File folder = chosenFile.getParentFile();
            if (folder != null) {
                this.fileChooserFolder = folder;
            }
        }
    }

    /**
     * This helper and the two below wrap their changes in Platform.runLater, so the JavaFX
     * controls are only touched on the FX application thread, whichever thread calls them. A
     * progress of -1 makes the bar indeterminate.
     */
    private static void setupProgressBar(final ProgressBar progressBar, final Button cancel) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // If progressBar.setProgress(-1) is called, an infinite
                // "please wait" progress is displayed.
                progressBar.setProgress(-1);
                cancel.setDisable(false);
            }
        });
    }

    /**
     * Runs after the summary is queued: it empties the bar and disables Cancel until the next
     * Convert.
     */
    private static void resetProgressBar(final ProgressBar progressBar, final Button cancel) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0);
                cancel.setDisable(true);
            }
        });
    }

    /**
     * Values are captured as final parameters when called, so the queued update shows that
     * moment's counts even if tasks finish before it runs.
     */
    private static void updateProgressBar(final ProgressBar progressBar, final Label convertedImageLabel,
            final int done, final int total, final double progress) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                convertedImageLabel.setText(done + " / " + total);
            }
        });
    }

    /**
     *  Display an execution report at the end of the whole convert tasks.
     */
    private void showSummary() {
        // With 10 files and 7 converted, this shows "7 image files successfully converted to
        // JPEG.", then the warning "3 image files could not be converted.", then one error notice
        // per entry in processingErrors.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                int nbConverted = ImageConverterMultithreaded.this.nbFileConverted.intValue();
                FXUtils.getNotificationWindow().showMessage(
                        nbConverted + " image files successfully converted to JPEG.");
                // The warning appears only when some listed file did not increment
                // nbFileConverted.
                if (nbConverted < ImageConverterMultithreaded.this.inputImageFiles.size()) {
                    FXUtils.getNotificationWindow().showWarning(
                            (ImageConverterMultithreaded.this.inputImageFiles.size() - nbConverted) +
                            " image files could not be converted.");
                }
                if (!ImageConverterMultithreaded.this.processingErrors.isEmpty()) {
                    for (String errorMsg : processingErrors) {
                        FXUtils.getNotificationWindow().showError(errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Converts the image file to JPEG and save it to the destination file.
     */
    private static void convertImage(File source, File inputFolder, File outputFolder, float jpegQuality)
            throws IOException, ImageReadException {

        // Only the last dot is removed: "archive.tar.png" gives "archive.tar", and a name without
        // a dot, such as "scan", is kept whole.
        String sourceFilename = source.getName();
        String sourceFilenameWithoutExtension = sourceFilename.contains(".") ?
                sourceFilename.substring(0, sourceFilename.lastIndexOf('.')) :
                sourceFilename;
        // Relative path of the source's folder: input /in and source /in/a/b/pic.png give "a/b/";
        // a file directly in /in gives an empty path.
        URI sourceRelativeURI = inputFolder.toURI().relativize(source.getParentFile().toURI());
        // Mirrors the subfolder under the output folder, so the example above becomes
        // /out/a/b/pic.jpg.
        File destination = new File(outputFolder, sourceRelativeURI.getPath() + sourceFilenameWithoutExtension + ".jpg");
        int counter = 0;
        // Never overwrites an existing file: if pic.jpg exists, it tries pic_1.jpg, then
        // pic_2.jpg, and so on until a free name is found.
        while (destination.exists()) {
            counter++;
            destination = new File(outputFolder, sourceRelativeURI.getPath() + sourceFilenameWithoutExtension + "_" + counter + ".jpg");
        }

        // Make sure that the folder structure exist (creates it otherwise)
        destination.getParentFile().mkdirs();

        // Decodes the file through Apache Commons Imaging; an unreadable file throws
        // ImageReadException or IOException, which the task records as a processing error.
        BufferedImage image = Imaging.getBufferedImage(source);

        // Draw the image on a white background, in an RGB image without alpha channel
        BufferedImage newBufferedImage = new BufferedImage(
                image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel, and drawImage paints transparent source pixels with
        // the white background colour, so transparent PNG or GIF areas come out white.
        newBufferedImage.createGraphics()
            .drawImage(image, 0, 0, Color.WHITE, null);

        writeJpegImage(newBufferedImage, destination, jpegQuality);
        // Flushes both images after writing to release their cached resources before the task
        // ends.
        newBufferedImage.flush();
        image.flush();
    }

    /**
     * Write the input image to the output file in jpeg format.
     * @param compression Must be a value between 0 and 1
     */
    private static void writeJpegImage(BufferedImage image, File destination, float compression) throws IOException {
        // Takes the first registered "jpg" writer, creating a new one on each call so parallel
        // tasks never share a writer.
        ImageWriter jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam jpegWriteParam = jpegWriter.getDefaultWriteParam();
        // Explicit mode must be set before setCompressionQuality, which otherwise throws
        // IllegalStateException.
        jpegWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpegWriteParam.setCompressionQuality(compression);

        ImageOutputStream outputStream = null;
        try {
            outputStream = new FileImageOutputStream(destination);
            jpegWriter.setOutput(outputStream);
            // Built with no thumbnails and no metadata, so only the pixel data is written.
            IIOImage outputImage = new IIOImage(image, null, null);
            jpegWriter.write(null, outputImage, jpegWriteParam);
        } finally {
            // Runs even when the write fails, so the writer is disposed and the file stream
            // closed. If the stream could not be opened, it is still null and is skipped.
            jpegWriter.dispose();
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Traverse the files and folder from the root folder and find all files that have one extension included in fileExtensions
     */
    private static List<File> findFiles(File folder, List<String> fileExtensions) {
        List<File> foundFiles = new ArrayList<File>();

        // listFiles returns null when the folder cannot be listed; that case and an empty folder
        // both give an empty result.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recurses depth-first into every subfolder, so deeply nested images are
                    // included and convertImage later mirrors their relative paths.
                    foundFiles.addAll(findFiles(file, fileExtensions));
                } else {
                    String filename = file.getName();
                    for (String fileExtension : fileExtensions) {
                        // Compares in lower case with the dot added: "Photo.PNG" matches "PNG",
                        // but a file named just "png" does not.
                        if (filename.toLowerCase().endsWith("." + fileExtension.toLowerCase())) {
                            foundFiles.add(file);
                        }
                    }
                }
            }
        }

        // An empty list makes the count label show zero and leaves Convert with no tasks to
        // submit.
        return foundFiles;
    }
}
