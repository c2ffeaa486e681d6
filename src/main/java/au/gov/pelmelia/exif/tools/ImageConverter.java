/*
 * A JavaFX desktop tool that walks an input folder tree for files with the chosen extensions and
 * re-encodes each one as a JPEG under an output folder, keeping the same subfolder layout. The
 * window lets the user pick both folders and, through a modal settings dialog, set the JPEG
 * quality and choose which of PNG and GIF to include. Choosing the input folder or saving settings
 * rescans the tree into inputImageFiles. Convert resets a Service, which copies that list into a
 * concurrent queue; a background Task empties the queue one file at a time, counting successes and
 * collecting error messages. When the run succeeds, is cancelled or fails, a summary built from
 * those counters is shown and the progress bar is unbound.
 */
package au.gov.pelmelia.exif.tools;

import au.gov.pelmelia.exif.editor.FXUtils;
import au.gov.pelmelia.javafx.ColumnConstraintsBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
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
 * Instance fields hold both the user's settings and the state of the current run, and both the
 * JavaFX thread and the worker thread read them.
 */
public class ImageConverter extends Application {
    private static final Logger LOGGER = Logger.getLogger(ImageConverter.class.getName());

    /**
     * Shown word-wrapped across both grid columns at the top of the main window.
     */
    private static final String DESC =
            "This tool converts image files into JPEG format.\n" +
            "JPEG, also known as JPG, is a commonly used method of lossy compression for images. Lossy mean that some information on the image is lost, reducing the image quality but also reducing the image file size. The Image Metadata Editor only support JPEG images since it's one of the only format that support metadata. To avoid lost of quality, this tool convert images into the best JPEG quality, producing images that are often larger than the original. The JPEG quality can be adjusted using the configuration window, accessible from the menu File > Settings.\n" +
            "To convert your images into JPEG, choose the folder containing all your images using the input folder button, choose where the JPEG images should be created using the output folder button (you can choose the same folder as the input folder), and click the convert button.";

    /**
     * Set only by the input folder dialog. It is the base against which convertImage works out
     * each source file's relative subfolder.
     */
    private File inputFolder = null;
    /**
     * Result of the last scan; null until an input folder is chosen. Its size is the total used by
     * the progress bar, the count label and the summary.
     */
    private List<File> inputImageFiles = null;
    /**
     * Rebuilt from inputImageFiles on every reset. The worker removes files as it takes them, so
     * the list size minus the queue size is the number of files handled so far.
     */
    private ConcurrentLinkedQueue<File> fileQueue = null;

    private File outputFolder = null;

    private Label convertedImageLabel = new Label();

    /**
     * Parent of the folder most recently picked in either chooser. A chooser with no earlier
     * choice of its own opens from here.
     */
    private File fileChooserFolder = null;

    /**
     * Atomic because the worker thread increments it while the JavaFX thread reads it in
     * showSummary.
     */
    private AtomicInteger nbFileConverted = new AtomicInteger();

    /**
     * Null before the first run; reset puts a fresh list here for each run.
     */
    private List<String> processingErrors = null;

    /**
     * Passed as the ImageWriteParam compression quality, where 1.0 is the highest quality. The
     * settings slider keeps it within 0 to 1 and rounds it to two decimals.
     */
    private float jpegQuality = 1.0f;
    /**
     * Upper-case type names, matched case-insensitively against file name endings in findFiles.
     * saveConfig replaces the whole list rather than editing it.
     */
    private List<String> fileExtensions = null;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {
        final ProgressBar progressBar = new ProgressBar(0);
        final Button progressCancel = new Button("Cancel");

        // Both types start included, so both settings checkboxes start ticked.
        fileExtensions = new ArrayList<String>(2);
        fileExtensions.add("PNG");
        fileExtensions.add("GIF");

        // A Service can run many times; each start calls createTask for a new Task, while the
        // queue and counters it uses live in the outer instance.
        final Service<Integer> service = new Service<Integer>() {
            @Override
            public void reset() {
                super.reset();
                // Counters are cleared here because reset is only reached between runs (see the
                // isRunning check). The worker thread fills them. After a cancel, showSummary can
                // read them while the worker still finishes its file, so the error list is
                // copy-on-write.
                ImageConverter.this.nbFileConverted.set(0);
                ImageConverter.this.processingErrors = new CopyOnWriteArrayList<String>();

                // Convert only gets here once an input folder is set, and setting it always loads
                // the list, so the list is not null here.
                ImageConverter.this.fileQueue = new ConcurrentLinkedQueue<File>(ImageConverter.this.inputImageFiles);

                // Binding here, at the start of each run, undoes the unbind that resetProgressBar
                // does when the previous run ends.
                ImageConverter.this.setupProgressBar(this, progressBar, progressCancel);
            }

            @Override
            protected Task<Integer> createTask() {
                return new Task<Integer>() {
                    @Override
                    protected Integer call() throws Exception {
                        int iteration = 0;
                        File imageFile;
                        // Polling hands each file out exactly once. The loop ends when the queue
                        // is empty and returns the number of files attempted, failures included.
                        while ((imageFile = ImageConverter.this.fileQueue.poll()) != null) {
                            // Cancellation is checked only after a file has been polled. That file
                            // is dropped unconverted, and a conversion already under way is never
                            // interrupted by this check.
                            if (this.isCancelled()) {
                                this.updateMessage("Cancelled");
                                break;
                            }

                            try {
                                convertImage(imageFile, ImageConverter.this.inputFolder, ImageConverter.this.outputFolder, ImageConverter.this.jpegQuality);
                                ImageConverter.this.nbFileConverted.incrementAndGet();
                            } catch(OutOfMemoryError ex) {
                                ImageConverter.this.processingErrors.add("Not enough memory to process the file: " + imageFile.getAbsolutePath());
                                ImageConverter.LOGGER.log(Level.SEVERE, "Not enough memory to process the file: " + imageFile.getAbsolutePath(), ex);
                            } catch(Exception ex) {
                                // An exception raised once the task is cancelled is reported as
                                // the cancel rather than as a fault in that file.
                                if (this.isCancelled()) {
                                    ImageConverter.this.processingErrors.add("Operation cancelled");
                                    ImageConverter.LOGGER.log(Level.SEVERE, "Operation cancelled", ex);
                                } else {
                                    ImageConverter.this.processingErrors.add("Exception occurred while processing the file: " + imageFile.getAbsolutePath() + " " + ex.getMessage());
                                    ImageConverter.LOGGER.log(Level.SEVERE, "Exception occurred while processing the file: " + imageFile.getAbsolutePath(), ex);
                                }
                            }

                            iteration++;
                            this.updateMessage("Iteration " + iteration);
                            // Example: with 10 files listed, after the third poll the queue holds
                            // 7, so done is 3 and progress is 3/10. Failed files count as done.
                            int done = ImageConverter.this.inputImageFiles.size() - ImageConverter.this.fileQueue.size();
                            this.updateProgress(done, ImageConverter.this.inputImageFiles.size());
                        }
                        return iteration;
                    }
                };
            }
        };

        // Update the converted images count label
        service.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                // fileQueue stays null until the first reset builds it, so in that case the guard
                // clears the label instead of reading the queue.
                if (ImageConverter.this.fileQueue != null && ImageConverter.this.inputImageFiles != null) {
                    // Same count as the worker's progress, so the label reads like "3 / 10".
                    int done = ImageConverter.this.inputImageFiles.size() - ImageConverter.this.fileQueue.size();
                    ImageConverter.this.convertedImageLabel.setText(done + " / " + ImageConverter.this.inputImageFiles.size());
                } else {
                    ImageConverter.this.convertedImageLabel.setText("");
                }
            }
        });

        // ===== Success =====
        service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                // Show summary
                ImageConverter.this.showSummary();
                // Unbinding must come before setProgress(0), because a bound property cannot be
                // set directly.
                ImageConverter.this.resetProgressBar(progressBar, progressCancel);
            }
        });

        // ===== Canceled =====
        service.setOnCancelled(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                // Show summary
                ImageConverter.this.showSummary();
                // After a cancel, the converted count is usually below the listed total, so the
                // summary also shows the shortfall warning.
                ImageConverter.this.resetProgressBar(progressBar, progressCancel);
            }
        });

        // ===== Failed =====
        service.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                // Per-file errors are caught inside the loop. Only something thrown outside that
                // try block, such as an Error other than OutOfMemoryError, ends the task here.
                FXUtils.getNotificationWindow().showError("An error occurred while converting the images.");
                LOGGER.log(Level.SEVERE, "Unexpected error occurred");

                // Show summary
                ImageConverter.this.showSummary();
                ImageConverter.this.resetProgressBar(progressBar, progressCancel);
            }
        });

        // Build the main window components
        primaryStage.setTitle("Image converter");

        primaryStage.setMinWidth(500);
        primaryStage.setMinHeight(300);
        primaryStage.setWidth(700);
        primaryStage.setHeight(450);

        primaryStage.getIcons().add(FXUtils.getResourceImage("icon.png"));

        MenuBar menuBar = new MenuBar();

        // File
        Menu menuFile = new Menu("File");
        MenuItem configItem = new MenuItem("Settings...");
        configItem.setOnAction(new EventHandler<ActionEvent>() {
            // A new Stage is built on each menu click. Every way of closing it (window close,
            // Save, Cancel) closes it and clears this field.
            private Stage configWindow = null;

            @Override
            public void handle(ActionEvent event) {
                configWindow = new Stage();
                configWindow.setTitle("Image converter settings");
                configWindow.getIcons().add(FXUtils.getResourceImage("icon.png"));
                // Blocks input to the main window while settings are open. show() returns at once,
                // so this handler finishes before the user acts.
                configWindow.initModality(Modality.APPLICATION_MODAL);

                configWindow.setMinWidth(400);
                configWindow.setWidth(600);
                configWindow.setMinHeight(170);
                configWindow.setHeight(170);

                // Close event
                configWindow.onCloseRequestProperty().set(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent e) {
                        configWindow.close();
                        configWindow = null;
                    }
                });

                // Build the settings window
                BorderPane configBody = new BorderPane();
                GridPane configGrid = new GridPane();

                configGrid.getColumnConstraints().addAll(
                        ColumnConstraintsBuilder.create().minWidth(150).build(),
                        ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build()
                );
                configGrid.setPadding(new Insets(10, 10, 10, 10));

                int row = 0;

                // JPEG QUALITY
                final Slider jpegQualitySlider = new Slider();
                jpegQualitySlider.setMin(0.0d);
                jpegQualitySlider.setMax(1.0d);
                // Opens at the current setting, so reopening the dialog shows the last saved
                // value.
                jpegQualitySlider.setValue(ImageConverter.this.jpegQuality);
                jpegQualitySlider.setShowTickLabels(true);
                jpegQualitySlider.setShowTickMarks(true);
                jpegQualitySlider.setMajorTickUnit(0.25);

                // Two decimals, the same precision that Save rounds to.
                final Label jpegQualityValue = new Label(String.format("%.2f", jpegQualitySlider.getValue()));
                jpegQualitySlider.valueProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                        jpegQualityValue.setText(String.format("%.2f", newValue.floatValue()));
                    }
                });

                HBox jpegQualityBox = new HBox();
                jpegQualityBox.setSpacing(5.0);
                HBox.setHgrow(jpegQualitySlider, Priority.ALWAYS);

                jpegQualityBox.getChildren().addAll(jpegQualitySlider, jpegQualityValue);

                Label jpegQualityLabel = new Label("JPEG Quality");
                jpegQualityLabel.setLabelFor(jpegQualitySlider);

                GridPane.setConstraints(jpegQualityLabel, 0, row);
                GridPane.setConstraints(jpegQualityBox, 1, row);
                GridPane.setValignment(jpegQualityLabel, VPos.TOP);

                configGrid.getChildren().addAll(jpegQualityLabel, jpegQualityBox);
                row++;

                // File extensions
                VBox fileExtCheckboxes = new VBox();
                fileExtCheckboxes.setSpacing(5.0);
                final CheckBox fileExtPNG = new CheckBox("PNG");
                // The checkbox text is exactly the string saveConfig stores, so contains() finds
                // it whenever that type is enabled.
                fileExtPNG.setSelected(ImageConverter.this.fileExtensions.contains("PNG"));
                final CheckBox fileExtGIF = new CheckBox("GIF");
                fileExtGIF.setSelected(ImageConverter.this.fileExtensions.contains("GIF"));

                fileExtCheckboxes.getChildren().addAll(fileExtPNG, fileExtGIF);

                Label fileExtLabel = new Label("Image file types");
                fileExtLabel.setLabelFor(fileExtCheckboxes);

                GridPane.setConstraints(fileExtLabel, 0, row);
                GridPane.setConstraints(fileExtCheckboxes, 1, row);
                GridPane.setValignment(fileExtLabel, VPos.TOP);

                configGrid.getChildren().addAll(fileExtLabel, fileExtCheckboxes);

                configBody.setCenter(configGrid);

                Button saveButton = new Button("Save");
                saveButton.setDefaultButton(true);
                saveButton.setOnAction(new EventHandler<ActionEvent>() {
                    // Save rounds the slider to two decimals before storing it. For example, 0.876
                    // becomes 87.6, rounds to 88, and 88 / 100.0f gives 0.88.
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        // retrieve and save configs
                        saveConfig(Math.round(jpegQualitySlider.getValue() * 100.0) / 100.0f, fileExtPNG, fileExtGIF);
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

                // Build and show the configWindow window.
                configWindow.setScene(new Scene(configBody));
                configWindow.show();

            }

            // The text of each ticked checkbox becomes an extension, so ticking none leaves an
            // empty list and the next scan finds nothing. The rescan at the end updates the count
            // label and the next run's list, and does nothing if no input folder is set yet.
            private void saveConfig(float jpegQuality, CheckBox ... fileTypes) {
                ImageConverter.this.jpegQuality = jpegQuality;
                ImageConverter.this.fileExtensions = new ArrayList<String>(fileTypes.length);
                for (CheckBox fileType : fileTypes) {
                    if (fileType.isSelected()) {
                        ImageConverter.this.fileExtensions.add(fileType.getText());
                    }
                }

                ImageConverter.this.loadListFilesToConvert();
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
            ColumnConstraintsBuilder.create().minWidth(150).build(),
            ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build()
        );

        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        int row = 0;

        // Description
        Label description = new Label(DESC);
        description.setWrapText(true);

        GridPane.setColumnSpan(description, 2);
        // The description spans both columns, so it gets the full window width above the buttons.
        GridPane.setConstraints(description, 0, row, 2, 1);

        grid.getChildren().add(description);
        row++;

        // Input folder
        final Label inputFolderLabel = new Label();
        Button inputButton = new Button("Input folder");
        inputButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser folderChooser = new DirectoryChooser();
                // Opens at the last input folder, or else at the fallback folder recorded by
                // either chooser.
                ImageConverter.this.setDirectoryChooserFolder(folderChooser, ImageConverter.this.inputFolder);
                File folder = folderChooser.showDialog(primaryStage);
                if (folder != null) {
                    ImageConverter.this.inputFolder = folder;
                    // Records the parent of the chosen folder so that the other chooser can start
                    // near it.
                    ImageConverter.this.setFileChooserFolder(ImageConverter.this.inputFolder);
                    inputFolderLabel.setText(ImageConverter.this.inputFolder.getAbsolutePath());
                    // Rescans at once, so the file count shows before Convert is pressed.
                    ImageConverter.this.loadListFilesToConvert();
                }
            }
        });

        GridPane.setConstraints(inputButton, 0, row, 2, 1);
        GridPane.setMargin(inputButton, new Insets(0, 10, 0, 0));

        GridPane.setConstraints(inputFolderLabel, 1, row, 2, 1);
        GridPane.setMargin(inputFolderLabel, new Insets(0, 0, 0, 0));

        grid.getChildren().addAll(inputButton, inputFolderLabel);
        row++;

        // Output folder
        final Label outputFolderLabel = new Label();
        Button outputButton = new Button("Output folder");
        outputButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser folderChooser = new DirectoryChooser();
                ImageConverter.this.setDirectoryChooserFolder(folderChooser, ImageConverter.this.outputFolder);
                File folder = folderChooser.showDialog(primaryStage);
                if (folder != null) {
                    ImageConverter.this.outputFolder = folder;
                    ImageConverter.this.setFileChooserFolder(ImageConverter.this.outputFolder);
                    outputFolderLabel.setText(ImageConverter.this.outputFolder.getAbsolutePath());
                }
            }
        });

        GridPane.setConstraints(outputButton, 0, row, 2, 1);
        GridPane.setMargin(outputButton, new Insets(10, 10, 0, 0));

        GridPane.setConstraints(outputFolderLabel, 1, row, 2, 1);
        GridPane.setMargin(outputFolderLabel, new Insets(10, 0, 0, 0));

        grid.getChildren().addAll(outputButton, outputFolderLabel);
        row++;

        // Convert
        Button convertButton = new Button("Convert");
        convertButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Each missing folder gets its own error, so with neither chosen both messages
                // appear.
                if (ImageConverter.this.inputFolder != null && ImageConverter.this.outputFolder != null) {
                    // Clicks during a run are ignored. A Service starts only from the READY state,
                    // so reset is needed after any earlier run, and the overridden reset also
                    // rebuilds the queue and counters.
                    if (!service.isRunning()) {
                        service.reset();
                        service.start();
                    }
                } else {
                    if (ImageConverter.this.inputFolder == null) {
                        FXUtils.getNotificationWindow().showError("You must provide an input folder.");
                    }
                    if (ImageConverter.this.outputFolder == null) {
                        FXUtils.getNotificationWindow().showError("You must provide an output folder.");
                    }
                }
            }
        });

        GridPane.setConstraints(convertButton, 0, row, 2, 1);
        GridPane.setMargin(convertButton, new Insets(10, 0, 0, 0));

        GridPane.setConstraints(convertedImageLabel, 1, row, 2, 1);
        GridPane.setMargin(convertedImageLabel, new Insets(10, 0, 0, 0));

        grid.getChildren().addAll(convertButton, convertedImageLabel);

        HBox progressRow = new HBox(10);
        progressRow.setPadding(new Insets(0, 0, 10, 0));
        progressRow.setAlignment(Pos.CENTER);
        // The bar tracks the grid width minus 110 pixels, which leaves room for the Cancel button
        // and spacing.
        progressBar.prefWidthProperty().bind(grid.widthProperty().subtract(110));
        // Stays disabled until setupProgressBar enables it at the start of a run.
        progressCancel.setDisable(true);
        progressCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Marks the task cancelled. The loop sees this at its next poll, and the
                // onCancelled handler then shows the summary.
                service.cancel();
            }
        });
        progressRow.getChildren().addAll(progressBar, progressCancel);

        body.setCenter(grid);
        body.setBottom(progressRow);
        // ===== End of the main window =====


        Scene scene = new Scene(body);
        primaryStage.setScene(scene);

        // ==== Display the window ====
        primaryStage.show();
    }

    /**
     * The chooser opens at this button's previous choice, or else at the parent recorded by the
     * last choice. It then climbs to the nearest ancestor that still exists, because the chooser
     * needs an existing initial folder; with none left, the chooser opens at its default.
     */
    private void setDirectoryChooserFolder(DirectoryChooser folderChooser, File previousValue) {
        File validFolder = null;
        if (previousValue != null) {
            validFolder = previousValue;
        } else if (this.fileChooserFolder != null) {
            validFolder = this.fileChooserFolder;
        }

        if (validFolder != null) {
            while (validFolder != null && !validFolder.exists()) {
                validFolder = validFolder.getParentFile();
            }

            folderChooser.setInitialDirectory(validFolder);
        }
    }

    /**
     * Replaces the whole list with a fresh recursive scan and shows its size, for example "12
     * image files to convert". The progress listener overwrites this text during a run.
     */
    private void loadListFilesToConvert() {
        if (this.inputFolder != null) {
            this.inputImageFiles = findFiles(this.inputFolder, fileExtensions);
            this.convertedImageLabel.setText(this.inputImageFiles.size() + " image files to convert");
        }
    }

    /**
     * Stores the parent of the chosen folder, not the folder itself. A root folder has no parent,
     * so the earlier value is kept.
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
     * Bound rather than set, so worker updates reach the bar on the JavaFX thread.
     */
    private void setupProgressBar(final Service<Integer> service, ProgressBar progressBar, Button cancel) {
        progressBar.progressProperty().bind(service.progressProperty());
        cancel.setDisable(false);
    }

    private void resetProgressBar(ProgressBar progressBar, Button cancel) {
        progressBar.progressProperty().unbind();
        progressBar.setProgress(0);
        cancel.setDisable(true);
    }

    /**
     * Example: with 10 listed and 7 converted, it shows the success message, a warning that 3
     * could not be converted, and then one error per recorded message. After a cancel, the warning
     * also counts files that were never attempted, while the error list holds only those that
     * failed.
     */
    private void showSummary() {
        int nbConverted = this.nbFileConverted.intValue();
        FXUtils.getNotificationWindow().showMessage(nbConverted + " image files successfully converted to JPEG.");
        if (nbConverted < this.inputImageFiles.size()) {
            FXUtils.getNotificationWindow().showWarning((this.inputImageFiles.size() - nbConverted) + " image files could not be converted.");
        }
        if (!this.processingErrors.isEmpty()) {
            for (String errorMsg : this.processingErrors) {
                FXUtils.getNotificationWindow().showError(errorMsg);
            }
        }
    }

    /**
     * Example: with input /in and source /in/a/b/cat.png, the relative path is "a/b/", so the
     * output is /out/a/b/cat.jpg. If that exists, cat_1.jpg, cat_2.jpg and so on are tried, so no
     * existing file is overwritten. "photo.v2.png" keeps "photo.v2", and a name with no dot is
     * used whole.
     */
    private static void convertImage(File source, File inputFolder, File outputFolder, float jpegQuality) throws IOException, ImageReadException {
        String sourceFilename = source.getName();
        String sourceFilenameWithoutExtension = sourceFilename.contains(".") ?
                sourceFilename.substring(0, sourceFilename.lastIndexOf('.')) : sourceFilename;

        // File.toURI ends an existing directory's URI with a slash, so the relative path ends with
        // one too and can be joined directly to the file name. A file directly in the input folder
        // gives an empty path, so its output lands directly in the output folder.
        URI sourceRelativeURI = inputFolder.toURI().relativize(source.getParentFile().toURI());

        File destination = new File(outputFolder, sourceRelativeURI.getPath() + sourceFilenameWithoutExtension + ".jpg");
        int counter = 0;
        while (destination.exists()) {
            counter++;
            destination = new File(outputFolder, sourceRelativeURI.getPath() + sourceFilenameWithoutExtension + "_" + counter + ".jpg");
        }

        // Creates the mirrored subfolders that the output folder does not yet have.
        destination.getParentFile().mkdirs();

        // Commons Imaging decodes the source and throws ImageReadException for content it cannot
        // read. The loop records that as a per-file error.
        BufferedImage image = Imaging.getBufferedImage(source);

        // JPEG has no alpha channel, so the image is drawn onto an opaque RGB canvas with a white
        // background. Transparent pixels therefore come out white.
        BufferedImage newBufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        newBufferedImage.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);

        ImageConverter.writeJpegImage(newBufferedImage, destination, jpegQuality);

        // Releases resources the images hold before the next file is processed.
        newBufferedImage.flush();
        image.flush();
    }

    private static void writeJpegImage(BufferedImage image, File destination, float compression) throws IOException {
        // Takes the first writer registered for "jpg". MODE_EXPLICIT must be set first, or
        // setCompressionQuality throws IllegalStateException.
        ImageWriter jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam jpegWriteParam = jpegWriter.getDefaultWriteParam();
        jpegWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpegWriteParam.setCompressionQuality(compression);

        ImageOutputStream outputStream = null;
        try {
            outputStream = new FileImageOutputStream(destination);
            jpegWriter.setOutput(outputStream);

            // Metadata and thumbnails are passed as null, so the output holds only what the writer
            // adds by default, not the source's metadata.
            IIOImage outputImage = new IIOImage(image, null, null);
            jpegWriter.write(null, outputImage, jpegWriteParam);

        } finally {
            // Dispose/clean the writer
            jpegWriter.dispose();

            // Close/flush the output stream
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Depth-first walk over every subfolder. listFiles returns null for a folder it cannot read,
     * which is then skipped. Matching is a case-insensitive suffix test on "." plus the extension,
     * so "photo.PNG" matches PNG but "photopng" does not. Order follows listFiles, which is not
     * sorted.
     */
    private static List<File> findFiles(File folder, List<String> fileExtensions) {
        List<File> foundFiles = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // recursion
                    foundFiles.addAll(ImageConverter.findFiles(file, fileExtensions));
                } else {
                    String filename = file.getName();
                    for (String fileExtension : fileExtensions) {
                        if (filename.toLowerCase().endsWith("." + fileExtension.toLowerCase())) {
                            foundFiles.add(file);
                        }
                    }
                }
            }
        }

        // An empty list comes back for an empty or unreadable folder, or when no extensions are
        // enabled.
        return foundFiles;
    }
}
