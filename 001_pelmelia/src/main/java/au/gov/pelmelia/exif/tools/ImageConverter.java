package au.gov.pelmelia.exif.tools;

import au.gov.pelmelia.exif.editor.FXUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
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
import javafx.scene.Node;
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
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.ColumnConstraintsBuilder;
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
 * JavaFX tool that converts PNG and GIF files found under an input folder, including its
 * subfolders, into JPEG files written to an output folder. The output keeps the same subfolder
 * layout as the input.
 */
public class ImageConverter extends Application {

    private static final Logger LOGGER = Logger.getLogger(ImageConverter.class.getName());

    private static final String DESC = "This tool converts image files into JPEG format.\n" +
            "JPEG, also known as JPG, is a commonly used method of lossy compression for images. " +
            "Lossy mean that some information on the image is lost, reducing the image quality but also reducing the image file size. " +
            "The Image Metadata Editor only support JPEG images since it's one of the only format that support metadata. " +
            "To avoid lost of quality, this tool convert images into the best JPEG quality, producing images that are often larger than the original. " +
            "The JPEG quality can be adjusted using the configuration window, accessible from the menu File > Settings.\n" +
            "To convert your images into JPEG, choose the folder containing all your images using the input folder button, " +
            "choose where the JPEG images should be created using the output folder button (you can choose the same folder as the input folder), " +
            "and click the convert button.";

    private File inputFolder = null;
    private List<File> inputImageFiles = null;
    /**
     * Files still waiting to be converted. The worker thread polls this queue while the FX-thread
     * progress listener reads its size, so it has to be a concurrent queue. It is rebuilt from
     * inputImageFiles on every service reset.
     */
    private ConcurrentLinkedQueue<File> fileQueue = null;
    private File outputFolder = null;
    private Label convertedImageLabel = new Label();
    private File fileChooserFolder = null;
    /**
     * The worker thread increments this counter and showSummary reads it on the FX thread. It is
     * zeroed on each reset.
     */
    private AtomicInteger nbFileConverted = new AtomicInteger();
    /**
     * The worker thread fills this list during a run. It is only read by showSummary once the
     * service has reached a terminal state.
     */
    private List<String> processingErrors = null;

    // Configurations
    float jpegQuality = 1;
    /**
     * Upper-case extensions without the dot, such as "PNG". These are the same strings as the
     * settings checkbox labels, because saveConfig copies the labels into this list.
     */
    List<String> fileExtensions = null;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage primaryStage) {
        final ProgressBar progressBar = new ProgressBar(0);
        final Button progressCancel = new Button("Cancel");

        this.fileExtensions = new ArrayList<String>(2);
        this.fileExtensions.add("PNG");
        this.fileExtensions.add("GIF");

        // The service runs the conversion off the FX thread. It can be restarted any number of
        // times because the Convert button always calls reset before start.
        final Service<Integer> service = new Service<Integer>() {
            @Override
            public void reset() {
                super.reset();
                // Per-run state is cleared here, so a second run does not add its counts and
                // errors to those of the first.
                ImageConverter.this.nbFileConverted.set(0);
                ImageConverter.this.processingErrors = new ArrayList<String>();
                // The queue is a snapshot of the current file list. If the list is reloaded during
                // a run, the total is read from the new list while the queue still holds the old
                // files.
                ImageConverter.this.fileQueue = new ConcurrentLinkedQueue<File>(ImageConverter.this.inputImageFiles);
                setupProgressBar(this, progressBar, progressCancel);
            }

            @Override
            protected Task<Integer> createTask() {
                return new Task<Integer>() {
                    @Override
                    protected Integer call() throws Exception {
                        int iteration = 0;
                        File imageFile;
                        // Cancellation is only checked between files, so a file that is already
                        // being converted is finished first. The loop ends when the queue is
                        // empty.
                        while ((imageFile = ImageConverter.this.fileQueue.poll()) != null) {
                            if (isCancelled()) {
                                updateMessage("Cancelled");
                                break;
                            }

                            try {
                                ImageConverter.convertImage(imageFile, ImageConverter.this.inputFolder, ImageConverter.this.outputFolder, ImageConverter.this.jpegQuality);
                                ImageConverter.this.nbFileConverted.incrementAndGet();
                            } catch (OutOfMemoryError ex) {
                                ImageConverter.this.processingErrors.add("Not enough memory to process the file: " + imageFile.getAbsolutePath());
                                ImageConverter.LOGGER.log(Level.SEVERE, "Not enough memory to process the file: " + imageFile.getAbsolutePath(), ex);
                            } catch (Exception ex) {
                                // A cancel during a conversion can surface as an exception. In
                                // that case it is recorded as a cancellation and not as a failure
                                // of that file.
                                if (this.isCancelled()) {
                                    ImageConverter.this.processingErrors.add("Operation cancelled");
                                    ImageConverter.LOGGER.log(Level.SEVERE, "Operation cancelled", ex);
                                } else {
                                    ImageConverter.this.processingErrors.add("Exception occurred while processing the file: " + imageFile.getAbsolutePath() + " " + ex.getMessage());
                                    ImageConverter.LOGGER.log(Level.SEVERE, "Exception occurred while processing the file: " + imageFile.getAbsolutePath(), ex);
                                }
                            }

                            iteration++;
                            updateMessage("Iteration " + iteration);

                            // Files already taken from the queue count as done, including those
                            // that failed. For example, 10 files with 3 still queued gives 7 of
                            // 10.
                            int done = ImageConverter.this.inputImageFiles.size() - ImageConverter.this.fileQueue.size();
                            updateProgress(done, ImageConverter.this.inputImageFiles.size());
                        }
                        return iteration;
                    }
                };
            }
        };

        service.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                // The label is recomputed from the shared fields and not from newValue, so it
                // shows counts such as "7 / 10". The fields are null before any input folder has
                // been chosen.
                if (ImageConverter.this.fileQueue != null && ImageConverter.this.inputImageFiles != null) {
                    int done = ImageConverter.this.inputImageFiles.size() - ImageConverter.this.fileQueue.size();
                    ImageConverter.this.convertedImageLabel.setText(done + " / " + ImageConverter.this.inputImageFiles.size());
                } else {
                    ImageConverter.this.convertedImageLabel.setText("");
                }
            }
        });

        // All three terminal states show the summary and release the progress bar. The failed
        // state also reports a generic error first.
        service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            public void handle(WorkerStateEvent event) {
                ImageConverter.this.showSummary();
                ImageConverter.this.resetProgressBar(progressBar, progressCancel);
            }
        });
        service.setOnCancelled(new EventHandler<WorkerStateEvent>() {
            public void handle(WorkerStateEvent event) {
                ImageConverter.this.showSummary();
                ImageConverter.this.resetProgressBar(progressBar, progressCancel);
            }
        });
        service.setOnFailed(new EventHandler<WorkerStateEvent>() {
            public void handle(WorkerStateEvent event) {
                FXUtils.getNotificationWindow().showError("An error occurred while converting the images.");
                ImageConverter.LOGGER.log(Level.SEVERE, "Unexpected error occurred");
                ImageConverter.this.showSummary();
                ImageConverter.this.resetProgressBar(progressBar, progressCancel);
            }
        });

        primaryStage.setTitle("Image converter");
        primaryStage.setMinWidth(500);
        primaryStage.setMinHeight(300);
        primaryStage.setWidth(700);
        primaryStage.setHeight(450);
        primaryStage.getIcons().add(FXUtils.getResourceImage("icon.png"));

        // Menu bar
        MenuBar menuBar = new MenuBar();
        Menu menuFile = new Menu("File");
        MenuItem configItem = new MenuItem("Settings...");
        configItem.setOnAction(new EventHandler<ActionEvent>() {
            // A fresh modal Stage is built each time the menu item is used. This field holds it so
            // the buttons and the close handler can close it.
            Stage configWindow = null;

            @Override
            public void handle(ActionEvent event) {
                this.configWindow = new Stage();
                this.configWindow.setTitle("Image converter settings");
                this.configWindow.getIcons().add(FXUtils.getResourceImage("icon.png"));
                this.configWindow.initModality(Modality.APPLICATION_MODAL);
                this.configWindow.setMinWidth(400);
                this.configWindow.setWidth(600);
                this.configWindow.setMinHeight(170);
                this.configWindow.setHeight(170);
                this.configWindow.onCloseRequestProperty().set(new EventHandler<WindowEvent>() {
                    public void handle(WindowEvent e) {
                        configWindow.close();
                        configWindow = null;
                    }
                });

                BorderPane configBody = new BorderPane();
                GridPane configGrid = new GridPane();
                configGrid.getColumnConstraints().addAll(
                        ColumnConstraintsBuilder.create().minWidth(150).build(),
                        ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build());
                configGrid.setPadding(new Insets(10, 10, 10, 10));

                int row = 0;

                // JPG quality
                final Slider jpegQualitySlider = new Slider();
                jpegQualitySlider.setMin(0);
                jpegQualitySlider.setMax(1);
                // The slider opens at the current setting. Its range of 0 to 1 matches what
                // ImageWriteParam accepts as a compression quality.
                jpegQualitySlider.setValue(ImageConverter.this.jpegQuality);
                jpegQualitySlider.setShowTickLabels(true);
                jpegQualitySlider.setShowTickMarks(true);
                jpegQualitySlider.setMajorTickUnit(0.25f);

                final Label jpegQualityValue = new Label(String.format("%.2f", jpegQualitySlider.getValue()));

                jpegQualitySlider.valueProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {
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


                // Type of image to convert
                VBox fileExtCheckboxes = new VBox();
                fileExtCheckboxes.setSpacing(5.0);

                final CheckBox fileExtPNG = new CheckBox("PNG");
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
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        // The quality is rounded to two decimals so the saved value matches the
                        // "%.2f" label. For example, 0.857 becomes 86 / 100, which is 0.86.
                        saveConfig(
                                ((float)Math.round(jpegQualitySlider.getValue() * 100)) / 100,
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
                buttonBox.setSpacing(15.0);
                buttonBox.setPadding(new Insets(10, 10, 10, 10));
                buttonBox.setAlignment(Pos.CENTER_RIGHT);
                buttonBox.getChildren().addAll(saveButton, cancelButton);

                configBody.setBottom(buttonBox);

                this.configWindow.setScene(new Scene(configBody));
                this.configWindow.show();
            }

            // Replaces the settings with the dialog values. Only the labels of selected checkboxes
            // become extensions, so selecting none leaves the list empty and no files are found.
            // The file list is then reloaded so the count label follows the new filter.
            final void saveConfig(float jpegQuality, CheckBox... fileTypes) {
                ImageConverter.this.jpegQuality = jpegQuality;

                ImageConverter.this.fileExtensions = new ArrayList<String>(fileTypes.length);
                for (CheckBox fileType : fileTypes) {
                    if (fileType.isSelected()) {
                        ImageConverter.this.fileExtensions.add(fileType.getText());
                    }
                }

                // Refresh the file lists
                ImageConverter.this.loadListFilesToConvert();
            }
        });
        menuFile.getItems().addAll(configItem);

        menuBar.getMenus().addAll(menuFile);


        BorderPane body = new BorderPane();

        // Menu + Header
        VBox vbox = new VBox();
        vbox.getChildren().addAll(menuBar, FXUtils.createApplicationHeader());
        body.setTop(vbox);

        // The meat of the page
        final GridPane grid = new GridPane();
        grid.getColumnConstraints().addAll(
                ColumnConstraintsBuilder.create().minWidth(150).build(),
                ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build());

        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        int row = 0;

        Label description = new Label(DESC);
        description.setWrapText(true);
        GridPane.setColumnSpan(description, 2);
        GridPane.setConstraints(description, 0, row, 2, 1);
        grid.getChildren().add(description);

        row++;

        final Label inputFolderLabel = new Label();
        Button inputButton = new Button("Input folder");
        inputButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser folderChooser = new DirectoryChooser();
                ImageConverter.this.setDirectoryChooserFolder(folderChooser, ImageConverter.this.inputFolder);
                File folder = folderChooser.showDialog(primaryStage);
                if (folder != null) {
                    ImageConverter.this.inputFolder = folder;
                    ImageConverter.this.setFileChooserFolder(ImageConverter.this.inputFolder);
                    inputFolderLabel.setText(ImageConverter.this.inputFolder.getAbsolutePath());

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

        // Convert button
        Button convertButton = new Button("Convert");
        convertButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Both folders are needed before a run. A click while the service is running is
                // ignored, and reset must come before start so the queue and counters are rebuilt.
                if (ImageConverter.this.inputFolder != null && ImageConverter.this.outputFolder != null) {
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
        GridPane.setConstraints(this.convertedImageLabel, 1, row, 2, 1);
        GridPane.setMargin(this.convertedImageLabel, new Insets(10, 0, 0, 0));
        grid.getChildren().addAll(convertButton, this.convertedImageLabel);

        // Progress bar cancel button
        HBox progressRow = new HBox(10);
        progressRow.setPadding(new Insets(0, 0, 10, 0));
        progressRow.setAlignment(Pos.CENTER);
        // The bar width follows the grid width, minus 110 pixels for the rest of the row.
        progressBar.prefWidthProperty().bind(grid.widthProperty().subtract(110));
        progressCancel.setDisable(true);
        progressCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Only asks the task to stop. The task sees the request before its next file.
                service.cancel();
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
     * The chooser opens at the folder picked last time for this button, or otherwise at the
     * remembered parent folder. It walks up to the nearest ancestor that still exists, and if none
     * exists the initial directory is left as null, which means the chooser's default.
     */
    private void setDirectoryChooserFolder(DirectoryChooser folderChooser, File previousValue) {
        File validFolder = null;
        if (previousValue != null) {
            validFolder = previousValue;
        } else if (this.fileChooserFolder != null) {
            validFolder = this.fileChooserFolder;
        }

        if (validFolder != null) {
            // Walk up to the closest existing ancestor
            while (validFolder != null && !validFolder.exists()) {
                validFolder = validFolder.getParentFile();
            }
            folderChooser.setInitialDirectory(validFolder);
        }
    }

    /**
     * Does nothing until an input folder is chosen. When it runs, it replaces the whole list and
     * shows its size.
     */
    final void loadListFilesToConvert() {
        if (this.inputFolder != null) {
            this.inputImageFiles = findFiles(this.inputFolder, this.fileExtensions);
            this.convertedImageLabel.setText(this.inputImageFiles.size() + " image files to convert");
        }
    }

    /**
     * Remembers the parent of the chosen folder, so the other chooser opens one level above it.
     * For example, choosing /data/in stores /data. A root folder, which has no parent, leaves the
     * previous value in place.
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
     * Binds the bar to the service's progress for the length of the run and enables Cancel.
     */
    private void setupProgressBar(Service service, ProgressBar progressBar, Button cancel) {
        progressBar.progressProperty().bind(service.progressProperty());
        cancel.setDisable(false);
    }

    private void resetProgressBar(ProgressBar progressBar, Button cancel) {
        // The bar must be unbound first, because JavaFX refuses a direct set on a bound property.
        progressBar.progressProperty().unbind();
        progressBar.setProgress(0);
        cancel.setDisable(true);
    }

    /**
     * Files that were not converted are counted as total minus successes. This includes files
     * skipped by a cancel, which produce no error message, and each recorded error is then shown
     * on its own.
     */
    private void showSummary() {
        int nbConverted = this.nbFileConverted.intValue();
        FXUtils.getNotificationWindow().showMessage(nbConverted + " image files successfully converted to JPEG.");
        if (nbConverted < inputImageFiles.size()) {
            FXUtils.getNotificationWindow().showWarning((inputImageFiles.size() - nbConverted) + " image files could not be converted.");
        }
        if (!this.processingErrors.isEmpty()) {
            for (String errorMsg : this.processingErrors) {
                FXUtils.getNotificationWindow().showError(errorMsg);
            }
        }
    }

    /**
     * Writes source as a JPEG under outputFolder, at the same relative subfolder it had under
     * inputFolder. Existing files are never overwritten.
     */
    private static void convertImage(File source, File inputFolder, File outputFolder, float jpegQuality) throws IOException, ImageReadException {
        String sourceFilename = source.getName();
        // Only the last extension is dropped, so "a.b.png" gives "a.b". A name with no dot is kept
        // as it is.
        String sourceFilenameWithoutExtension = sourceFilename.contains(".") ? sourceFilename.substring(0, sourceFilename.lastIndexOf('.')) : sourceFilename;
        // Directory URIs end in '/', so the relative path is either empty or ends in a slash. For
        // example, input /in and source /in/x/y/p.png give "x/y/", which produces out/x/y/p.jpg.
        URI sourceRelativeURI = inputFolder.toURI().relativize(source.getParentFile().toURI());

        File destination = new File(outputFolder, sourceRelativeURI.getPath() + sourceFilenameWithoutExtension + ".jpg");

        int counter = 0;
        // On a name clash, a counter is appended: p.jpg, then p_1.jpg, then p_2.jpg, and so on.
        while (destination.exists()) {
            counter++;
            destination = new File(outputFolder, sourceRelativeURI.getPath() + sourceFilenameWithoutExtension + "_" + counter + ".jpg");
        }

        // Creates the mirrored subfolders. It must run before the writer opens the file.
        destination.getParentFile().mkdirs();

        BufferedImage image = Imaging.getBufferedImage(source);

        // Remove alpha channel
        // Convert the image to RGB with white background and no alpha channel.
        // It will allow transparent pixel to blend properly instead of making them black
        BufferedImage newBufferedImage = new BufferedImage(
                image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        newBufferedImage.createGraphics()
                .drawImage(
                        image,
                        0, 0, Color.WHITE, null);

        writeJpegImage(newBufferedImage, destination, jpegQuality);

        // Releases the pixel resources of both images before the next file is loaded.
        newBufferedImage.flush();
        image.flush();
    }

    /**
     * Encodes the image with the first registered "jpg" writer. Here compression is the quality
     * value, where 1 means the least loss.
     */
    private static void writeJpegImage(BufferedImage image, File destination, float compression) throws IOException {
        ImageWriter jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam jpegWriteParam = jpegWriter.getDefaultWriteParam();
        // MODE_EXPLICIT is required, otherwise setCompressionQuality throws IllegalStateException.
        jpegWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpegWriteParam.setCompressionQuality(compression);

        ImageOutputStream outputStream = null;
        try {
            outputStream = new FileImageOutputStream(destination);
            jpegWriter.setOutput(outputStream);

            IIOImage outputImage = new IIOImage(image, null, null);
            jpegWriter.write(null, outputImage, jpegWriteParam);

        } finally {
            jpegWriter.dispose();
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Collects, recursively, the files whose names end in "." plus one of the extensions, compared
     * without regard to case, so "photo.Png" matches "PNG". Folders that cannot be listed return
     * null and are skipped.
     */
    private static List<File> findFiles(File folder, List<String> fileExtensions) {
        List<File> foundFiles = new ArrayList<File>();

        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    foundFiles.addAll(findFiles(file, fileExtensions));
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

        return foundFiles;
    }
}
