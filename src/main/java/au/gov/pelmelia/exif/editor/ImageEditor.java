/*
 * Runs a JavaFX window that shows one image as a preview beside a form of metadata fields, lets
 * the user edit them, and writes them back through an ExifWrapper. start builds the form and wires
 * the buttons, keyboard shortcuts and drag and drop. Dropped files pass through loadFiles and
 * internalLoadFiles, which either fill this window through loadValues or open a fresh ImageEditor
 * for each extra file. save copies the trimmed form text into the exifWrapper field, validates it,
 * writes the file, then reloads it and refills the form. The exifWrapper field is the state every
 * method shares: null means no image is shown and the save button stays disabled.
 */
package au.gov.pelmelia.exif.editor;

import au.gov.pelmelia.javafx.ColumnConstraintsBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.commons.imaging.ImagingException;

public class ImageEditor extends Application {
    private static final Logger LOGGER = Logger.getLogger(ImageEditor.class.getName());

    private static final String HELP_PAGE = "http://docs.example/tools/image-metadata-editor";

    /**
     * Above this many files in one drop, loading asks for confirmation first: 10 files load
     * directly, while 11 show the prompt.
     */
    private static final int NB_FILES_WARNING = 10;

    /**
     * The image being edited; it stays null until a valid file is loaded, and loadValues clears
     * the form whenever it is null.
     */
    private ExifWrapper exifWrapper = null;

    /**
     * Kept so loadValues and resetForm can retitle and resize the window, and loadFiles can give
     * its confirmation window an owner.
     */
    private Stage primaryStage = null;
    private Button saveButton = null;
    private Button helpButton = null;

    private Label fileNameLabel = null;
    private ImageView preview = null;

    private TextField titleField = null;
    private TextArea descriptionField = null;
    private TextField dateField = null;
    private TextField locationNameField = null;
    private TextField gpsLonField = null;
    private TextField gpsLatField = null;
    private TextField gpsRadiusField = null;

    private TextField photographersField = null;
    private TextField attributionField = null;
    /**
     * Its selected key decides whether the reason field below is enabled.
     */
    private ComboBox<String> licenceField = null;
    private TextField keywordsField = null;
    private TextField reasonNotCCField;
    private Label reasonNotCCLabel;


    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // Passing null leaves exifWrapper as it is, which is null for a freshly launched
        // application, so the window opens with an empty form and waits for a drop.
        this.start(primaryStage, null);
    }

    /**
     * internalLoadFiles also calls this to open one extra window per additional file. A wrapper
     * that reports isEmpty closes the stage before any control is built, so no window appears for
     * it.
     */
    public void start(Stage primaryStage, ExifWrapper exifWrapper) {
        if (exifWrapper != null) {
            if (exifWrapper.isEmpty()) {
                this.exifWrapper = null;
                primaryStage.close();
                return;
            }
            this.exifWrapper = exifWrapper;
        }

        this.primaryStage = primaryStage;
        primaryStage.setTitle(FXUtils.getWindowTitle());
        primaryStage.setMinWidth(400);
        primaryStage.setMinHeight(700);
        primaryStage.getIcons().add(FXUtils.getResourceImage("icon.png"));

        this.helpButton = new Button("Help");
        this.helpButton.setTooltip(new Tooltip("Open the help web page (Ctrl + F1)"));
        this.helpButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Hands the help page to the host services, which open it in the desktop's default
                // browser.
                ImageEditor.this.getHostServices().showDocument(ImageEditor.HELP_PAGE);
            }
        });
        this.saveButton = new Button("Save image");
        this.saveButton.setTooltip(new Tooltip("Save the image metadata (Ctrl + S)"));
        this.saveButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // save reports its own write failures, so exceptions that reach this handler
                    // come from the earlier steps, such as copying fields into the wrapper or
                    // parsing coordinates.
                    ImageEditor.this.save();
                } catch (Exception ex) {
                    FXUtils.getNotificationWindow().showError("An exception occurred while saving the file.");
                    LOGGER.log(Level.SEVERE, "An exception occurred while saving the file.", ex);
                }
            }
        });
        // Stays disabled until loadValues has a wrapper to fill the form from; resetForm disables
        // it again.
        this.saveButton.setDisable(true);

        BorderPane body = new BorderPane();

        GridPane grid = new GridPane();
        // Column 0 holds the labels with a minimum width of 100; column 1 holds the inputs and
        // takes all spare width.
        grid.getColumnConstraints().addAll(
            ColumnConstraintsBuilder.create().minWidth(100).build(),
            ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build());
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        // Each section places its nodes at the current row and then increments it, so sections can
        // be reordered by moving their blocks.
        int row = 0;
        this.fileNameLabel = new Label();
        String fontFamily = this.fileNameLabel.getFont().getFamily();
        // The file name is drawn in italic at 90% of the default label font size; for example, a
        // 12 point font becomes 10.8.
        double fontSize = this.fileNameLabel.getFont().getSize() * 0.9D;
        this.fileNameLabel.setFont(Font.font(fontFamily, FontPosture.ITALIC, fontSize));
        this.fileNameLabel.setPrefHeight(20);
        this.fileNameLabel.setWrapText(true);
        // Spans both columns so a long absolute path can wrap across the whole window width.
        GridPane.setConstraints(this.fileNameLabel, 0, row, 2, 1);
        GridPane.setMargin(this.fileNameLabel, new Insets(10, 0, 0, 0));
        GridPane.setHgrow(this.fileNameLabel, Priority.ALWAYS);
        grid.getChildren().add(this.fileNameLabel);
        row++;

        this.preview = new ImageView();
        // The preview also spans both columns and is centred horizontally above the fields.
        GridPane.setConstraints(this.preview, 0, row, 2, 1);
        GridPane.setHalignment(this.preview, HPos.CENTER);
        grid.getChildren().add(preview);
        row++;

        // Title
        this.titleField = new TextField();
        this.titleField.setPromptText(EAtlasField.TITLE.getDescription());
        Label titleLabel = new Label(EAtlasField.TITLE.getLabel());
        titleLabel.setLabelFor(this.titleField);
        GridPane.setConstraints(titleLabel, 0, row);
        GridPane.setConstraints(this.titleField, 1, row);
        grid.getChildren().addAll(titleLabel, this.titleField);
        row++;

        // Description
        this.descriptionField = new TextArea();
        this.descriptionField.setWrapText(true);
        this.descriptionField.setPromptText(EAtlasField.DESCRIPTION.getDescription());
        Label descLabel = new Label(EAtlasField.DESCRIPTION.getLabel());
        descLabel.setLabelFor(this.descriptionField);
        GridPane.setConstraints(descLabel, 0, row);
        GridPane.setValignment(descLabel, VPos.TOP);
        // The vertical growth set on the label lets this row take the extra height when the window
        // grows, which gives the text area room.
        GridPane.setVgrow(descLabel, Priority.ALWAYS);
        // The top margin of 5 lines the label up with the first line of text inside the area.
        GridPane.setMargin(descLabel, new Insets(5, 0, 0, 0));
        GridPane.setConstraints(this.descriptionField, 1, row);
        grid.getChildren().addAll(descLabel, this.descriptionField);
        row++;

        // Date
        this.dateField = new TextField();
        this.dateField.setPromptText(EAtlasField.DATE.getDescription());
        Label dateLabel = new Label(EAtlasField.DATE.getLabel());
        dateLabel.setLabelFor(this.dateField);
        GridPane.setConstraints(dateLabel, 0, row);
        GridPane.setConstraints(this.dateField, 1, row);
        grid.getChildren().addAll(dateLabel, this.dateField);
        row++;

        // Location name
        this.locationNameField = new TextField();
        this.locationNameField.setPromptText(EAtlasField.LOCATION_NAME.getDescription());
        Label locationNameLabel = new Label(EAtlasField.LOCATION_NAME.getLabel());
        locationNameLabel.setLabelFor(this.locationNameField);
        GridPane.setConstraints(locationNameLabel, 0, row);
        GridPane.setConstraints(this.locationNameField, 1, row);
        grid.getChildren().addAll(locationNameLabel, this.locationNameField);
        row++;

        // GPS
        Label gpsLabel = new Label("GPS:");

        // Longitude, latitude and radius share the second grid cell inside one horizontal box.
        // Each text field grows with the box width, and each label after the first has a left
        // margin of 50 that separates the pairs.
        HBox gpsBox = new HBox();
        this.gpsLonField = new TextField();
        this.gpsLonField.setPromptText(EAtlasField.LONGITUDE.getDescription());
        Label gpsLonLabel = new Label(EAtlasField.LONGITUDE.getLabel());
        gpsLonLabel.setLabelFor(this.gpsLonField);
        gpsLonLabel.setMinWidth(30);
        HBox.setMargin(gpsLonLabel, new Insets(3, 3, 0, 0));
        HBox.setHgrow(this.gpsLonField, Priority.ALWAYS);
        this.gpsLatField = new TextField();
        this.gpsLatField.setPromptText(EAtlasField.LATITUDE.getDescription());
        Label gpsLatLabel = new Label(EAtlasField.LATITUDE.getLabel());
        gpsLatLabel.setLabelFor(this.gpsLatField);
        gpsLatLabel.setMinWidth(30);
        HBox.setMargin(gpsLatLabel, new Insets(3, 3, 0, 50));
        HBox.setHgrow(this.gpsLatField, Priority.ALWAYS);

        this.gpsRadiusField = new TextField();
        this.gpsRadiusField.setPromptText(EAtlasField.RADIUS.getDescription());
        Label gpsRadiusLabel = new Label(EAtlasField.RADIUS.getLabel());
        gpsRadiusLabel.setLabelFor(this.gpsRadiusField);
        gpsRadiusLabel.setMinWidth(30);
        HBox.setMargin(gpsRadiusLabel, new Insets(3, 3, 0, 50));
        Label gpsRadiusUnitLabel = new Label("km");
        // The unit label gets a small minimum width so it stays visible beside the growing radius
        // field.
        gpsRadiusUnitLabel.setMinWidth(5);
        HBox.setMargin(gpsRadiusUnitLabel, new Insets(3, 3, 0, 3));
        HBox.setHgrow(this.gpsRadiusField, Priority.ALWAYS);

        gpsBox.getChildren().addAll(gpsLonLabel, this.gpsLonField, gpsLatLabel, this.gpsLatField, gpsRadiusLabel, this.gpsRadiusField, gpsRadiusUnitLabel);

        GridPane.setConstraints(gpsLabel, 0, row);
        GridPane.setConstraints(gpsBox, 1, row);
        grid.getChildren().addAll(gpsLabel, gpsBox);
        row++;

        // Photographers
        this.photographersField = new TextField();
        this.photographersField.setPromptText(EAtlasField.PHOTOGRAPHERS.getDescription());
        Label photographersLabel = new Label(EAtlasField.PHOTOGRAPHERS.getLabel());
        photographersLabel.setLabelFor(this.photographersField);
        GridPane.setConstraints(photographersLabel, 0, row);
        GridPane.setConstraints(this.photographersField, 1, row);
        grid.getChildren().addAll(photographersLabel, this.photographersField);
        row++;

        // Attribution
        this.attributionField = new TextField();
        this.attributionField.setPromptText(EAtlasField.ATTRIBUTION.getDescription());
        Label attributionLabel = new Label(EAtlasField.ATTRIBUTION.getLabel());
        attributionLabel.setLabelFor(this.attributionField);
        GridPane.setConstraints(attributionLabel, 0, row);
        GridPane.setConstraints(this.attributionField, 1, row);
        grid.getChildren().addAll(attributionLabel, this.attributionField);
        row++;

        this.licenceField = new ComboBox<String>();
        this.licenceField.setConverter(new LicenceConverter());
        // Each key of EAtlasField.LICENCES becomes an item, in the iteration order of that map.
        this.licenceField.getItems().addAll(EAtlasField.LICENCES.keySet());
        // The listener is attached before the select below, so that select already fires it. At
        // that moment reasonNotCCField is still null, and toggleReasonNotCCField does nothing.
        this.licenceField.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                ImageEditor.this.toggleReasonNotCCField();
            }
        });
        // The items are licence keys, and the converter turns them into labels for display.
        this.licenceField.getSelectionModel().select(EAtlasField.DEFAULT_LICENCE_KEY);
        Label licenceLabel = new Label(EAtlasField.LICENCE.getLabel());
        licenceLabel.setLabelFor(this.licenceField);
        GridPane.setConstraints(licenceLabel, 0, row);
        GridPane.setConstraints(this.licenceField, 1, row);
        grid.getChildren().addAll(licenceLabel, this.licenceField);
        row++;

        // Free text reason for not using creative commons licence
        this.reasonNotCCField = new TextField();
        this.reasonNotCCField.setPromptText(EAtlasField.REASON_NOT_CC.getDescription());
        this.reasonNotCCLabel = new Label(EAtlasField.REASON_NOT_CC.getLabel());
        this.reasonNotCCLabel.setLabelFor(this.reasonNotCCField);
        GridPane.setConstraints(this.reasonNotCCLabel, 0, row);
        GridPane.setConstraints(this.reasonNotCCField, 1, row);
        grid.getChildren().addAll(this.reasonNotCCLabel, this.reasonNotCCField);
        // This explicit call is needed because the listener fired by the select ran before the
        // reason field existed. Without it the field would keep its default enabled state under a
        // "cc" licence.
        this.toggleReasonNotCCField();
        row++;

        // Keywords
        this.keywordsField = new TextField();
        this.keywordsField.setPromptText(EAtlasField.KEYWORDS.getDescription());
        Label keywordsLabel = new Label(EAtlasField.KEYWORDS.getLabel());
        keywordsLabel.setLabelFor(this.keywordsField);
        GridPane.setConstraints(keywordsLabel, 0, row);
        GridPane.setConstraints(this.keywordsField, 1, row);
        grid.getChildren().addAll(keywordsLabel, this.keywordsField);
        row++;

        // The Help and Save buttons sit together at the bottom right, on a row that spans both
        // columns.
        HBox buttonsBox = new HBox();
        buttonsBox.setSpacing(20);
        buttonsBox.getChildren().addAll(this.helpButton, this.saveButton);
        buttonsBox.setAlignment(Pos.BOTTOM_RIGHT);
        GridPane.setConstraints(buttonsBox, 0, row, 2, 1);
        grid.getChildren().add(buttonsBox);

        body.setCenter(grid);

        Scene scene = new Scene(body);
        // Ctrl+S fires the button, so the shortcut runs the same handler and error reporting as a
        // click. The disabled check stops it from doing anything while no image is loaded.
        scene.getAccelerators().put(
            new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN),
            new Runnable() {
                @Override
                public void run() {
                    if (!ImageEditor.this.saveButton.isDisabled()) {
                        ImageEditor.this.saveButton.fire();
                    }
                }
            }
        );
        // Ctrl+F1 fires the Help button the same way; it has no disabled check, because Help is
        // never disabled.
        scene.getAccelerators().put(
            new KeyCodeCombination(KeyCode.F1, KeyCombination.CONTROL_DOWN),
            new Runnable() {
                @Override
                public void run() {
                    ImageEditor.this.helpButton.fire();
                }
            }
        );

        // Drag and drop.
        scene.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                // Only drags that carry files are offered the copy mode; any other drag is
                // consumed without being accepted.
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
                // Success here only means that files were present. Problems with individual files
                // are reported afterwards through the notification window.
                boolean success = false;

                if (db.hasFiles()) {
                    success = true;
                    ImageEditor.this.loadFiles(db.getFiles());
                }
                event.setDropCompleted(success);

                event.consume();
            }
        });

        primaryStage.setScene(scene);

        // Only windows started with a wrapper fill the form at once; the others wait for a drop.
        if (this.exifWrapper != null) {
            this.loadValues();
        }

        primaryStage.show();
        // Brings the shared notification window back above the newly shown stage.
        FXUtils.getNotificationWindow().toFront();
    }

    private void toggleReasonNotCCField() {
        if (this.reasonNotCCField != null && this.licenceField != null) {
            String licence = StringUtils.trim(this.licenceField.getSelectionModel().getSelectedItem());
            if (StringUtils.isEmpty(licence) || licence.equals(EAtlasField.COPYRIGHT_KEY)) {
                this.reasonNotCCField.setDisable(false);
                this.reasonNotCCLabel.setDisable(false);
            } else {
                this.reasonNotCCField.setDisable(true);
                this.reasonNotCCLabel.setDisable(true);
            }
        }
    }

    // Asks for confirmation before loading a large number of files.
    private void loadFiles(List<File> chosenFiles) {
        // A null list is ignored, and a list of 10 files or fewer loads without asking.
        if (chosenFiles != null) {
            if (chosenFiles.size() > NB_FILES_WARNING) {
                // The load runs in the confirmation window's handle callback, not from here. For
                // example, 11 files open the prompt, whose title and message both show the count.
                new FXUtils.ConfirmWindow(this.primaryStage,
                        "Loading "  + chosenFiles.size() + " files",
                        "You choose " + chosenFiles.size() + " files. You should considered using the Batch editing.\n\n" +
                        "Are you sure you want to load " + chosenFiles.size() + " files?", 300) {

                    @Override
                    public void handle(ActionEvent actionEvent) {
                        ImageEditor.this.internalLoadFiles(chosenFiles);
                    }
                }.show();
            } else {
                this.internalLoadFiles(chosenFiles);
            }
        }
    }

    // Loads the first valid file in the current stage if it is empty and opens new stages for the other files.
    private void internalLoadFiles(List<File> chosenFiles) {
        // A window that already shows an image sends every valid file to a new window, so its own
        // form is never replaced by a drop.
        if (chosenFiles != null) {
            File loadFile = null;
            // Files are checked in list order: missing, unreadable, unsupported type, then a
            // wrapper that reports empty. Each failure shows its own error and moves on to the
            // next file, and null entries are skipped without a message.
            for (File chosenFile : chosenFiles) {
                if (chosenFile != null) {
                    if (!chosenFile.exists()) {
                        FXUtils.getNotificationWindow().showError("The file " + chosenFile.getAbsolutePath() + " do not exists.");
                        continue;
                    }
                    if (!chosenFile.canRead()) {
                        FXUtils.getNotificationWindow().showError(
                            "The application do not have sufficient privileges to read the file " +
                            chosenFile.getAbsolutePath() + ".");
                        continue;
                    }
                    if (!ExifWrapper.isSupportedImage(chosenFile)) {
                        FXUtils.getNotificationWindow().showError("The file " + chosenFile.getAbsolutePath() + " is not supported.");
                        continue;
                    }
                    // This wrapper only tests isEmpty; the wrapper that is kept is created again
                    // below, or for the new editor.
                    ExifWrapper tmpExifWrapper = new ExifWrapper(chosenFile);
                    if (tmpExifWrapper.isEmpty()) {
                        FXUtils.getNotificationWindow().showError("The file " + chosenFile.getAbsolutePath() + " is not supported.");
                        continue;
                    }
                    // Only the first valid file goes to this window, and only when it shows no
                    // image. With an empty window and three valid files, the first fills this
                    // window and the other two each open a new ImageEditor on its own Stage.
                    if (loadFile == null && this.exifWrapper == null) {
                        loadFile = chosenFile;
                    } else {
                        ImageEditor newEditor = new ImageEditor();
                        newEditor.start(new Stage(), new ExifWrapper(chosenFile));
                    }
                }
            }

            // The file is opened again here; if it now reports empty, exifWrapper goes back to
            // null and loadValues clears the form instead of filling it.
            if (loadFile != null) {
                this.exifWrapper = new ExifWrapper(loadFile);
                if (this.exifWrapper.isEmpty()) {
                    FXUtils.getNotificationWindow().showError("The file " + loadFile.getAbsolutePath() + " is not supported.");
                    this.exifWrapper = null;
                }
                this.loadValues();
            }
        }
    }

    private void loadValues() {
        // Null delegates to resetForm, so every caller can refresh the window with this single
        // method.
        if (this.exifWrapper == null) {
            this.resetForm();
        } else {
            File imageFile = this.exifWrapper.getImageFile();

            if (imageFile == null) {
                this.primaryStage.setTitle(FXUtils.getWindowTitle());
            } else {
                // The window title includes the file name, and the label shows the full absolute
                // path.
                this.primaryStage.setTitle(FXUtils.getWindowTitle(imageFile.getName()));
                this.fileNameLabel.setText(imageFile.getAbsolutePath());


                // Load the image.
                InputStream imageInputStream = null;
                try {
                    imageInputStream = new FileInputStream(imageFile);
                    // The image is decoded scaled to fit a 400 by 400 box, keeping its aspect
                    // ratio and using smooth filtering, so a 4000x3000 photo previews at 400x300.
                    Image image = new Image(imageInputStream, 400.0D, 400.0D, true, true);
                    this.preview.setImage(image);
                } catch(IOException ex) {
                    FXUtils.getNotificationWindow().showWarning("Error loading the preview image");
                    LOGGER.log(Level.WARNING, "Error loading the preview image", ex);
                } finally {
                    if (imageInputStream != null) {
                        try {
                            imageInputStream.close();
                        } catch(Exception ex) {
                            FXUtils.getNotificationWindow().showWarning("Error closing the preview image");
                            LOGGER.log(Level.WARNING, "Error closing the preview image", ex);
                        }
                    }
                }
            }

            this.titleField.setText(EAtlasField.TITLE.getValue(this.exifWrapper));
            this.descriptionField.setText(EAtlasField.DESCRIPTION.getValue(this.exifWrapper));
            this.dateField.setText(EAtlasField.DATE.getValue(this.exifWrapper));
            this.locationNameField.setText(EAtlasField.LOCATION_NAME.getValue(this.exifWrapper));

            // A null GPS array clears both fields.
            Double[] gps = this.exifWrapper.getGPSValue();
            if (gps != null) {
                // Positions come from ExifWrapper's index constants, not from fixed numbers.
                this.gpsLonField.setText(StringUtils.doubleToString(gps[ExifWrapper.LONGITUDE_IND]));
                this.gpsLatField.setText(StringUtils.doubleToString(gps[ExifWrapper.LATITUDE_IND]));
            } else {
                this.gpsLonField.setText(null);
                this.gpsLatField.setText(null);
            }
            this.gpsRadiusField.setText(EAtlasField.RADIUS.getValue(this.exifWrapper));

            String licence = EAtlasField.LICENCE.getValue(this.exifWrapper);
            // An empty licence leaves the current selection unchanged, so a file without one shows
            // the previous choice, or the default key on the first load. Selecting a key fires the
            // listener, which toggles the reason field.
            if (!StringUtils.isEmpty(licence)) {
                this.licenceField.getSelectionModel().select(licence);
            }

            String keywords = EAtlasField.KEYWORDS.getValue(this.exifWrapper);
            // Empty keywords also leave the field's previous text in place rather than clearing
            // it.
            if (!StringUtils.isEmpty(keywords)) {
                this.keywordsField.setText(keywords);
            }

            this.photographersField.setText(EAtlasField.PHOTOGRAPHERS.getValue(this.exifWrapper));
            this.attributionField.setText(EAtlasField.ATTRIBUTION.getValue(this.exifWrapper));
            this.reasonNotCCField.setText(EAtlasField.REASON_NOT_CC.getValue(this.exifWrapper));

            // A wrapper is now loaded, so saving becomes possible from the button and from Ctrl+S.
            this.saveButton.setDisable(false);

            // Resizes the window to fit the new preview and the filled fields.
            this.primaryStage.sizeToScene();
        }
    }

    /**
     * Returns the window to its no-image state: the plain title, no preview, empty inputs, no
     * licence selection and a disabled save button.
     */
    private void resetForm() {
        this.primaryStage.setTitle(FXUtils.getWindowTitle());
        this.fileNameLabel.setText(null);
        this.preview.setImage(null);
        this.titleField.setText(null);
        this.descriptionField.setText(null);
        this.locationNameField.setText(null);
        this.gpsLonField.setText(null);
        this.gpsLatField.setText(null);
        this.photographersField.setText(null);
        this.attributionField.setText(null);
        this.licenceField.getSelectionModel().clearSelection();
        this.reasonNotCCField.setText(null);
        this.saveButton.setDisable(true);
        this.primaryStage.sizeToScene();
    }

    /**
     * Expects a loaded exifWrapper; the disabled save button keeps this from running without one.
     * Every input is read trimmed, and the non-GPS fields are written into the wrapper at once,
     * while the GPS values wait for preValidateGPS to accept the three strings. The file is
     * written only when GPS was valid and the wrapper validates; otherwise the edited values stay
     * in the wrapper in memory. When the write returns true, the wrapper is reloaded from disk and
     * the form is refilled from it.
     */
    private void save() throws ImagingException, IOException  {
        String lonStr = StringUtils.trim(this.gpsLonField.getText());
        String latStr = StringUtils.trim(this.gpsLatField.getText());
        String radiusStr = StringUtils.trim(this.gpsRadiusField.getText());
        String licence = StringUtils.trim(this.licenceField.getSelectionModel().getSelectedItem());
        String keywords = StringUtils.trim(this.keywordsField.getText());
        String reason = StringUtils.trim(this.reasonNotCCField.getText());
        String attribution = StringUtils.trim(this.attributionField.getText());
        String photographers = StringUtils.trim(this.photographersField.getText());

        EAtlasField.TITLE.setValue(this.exifWrapper, StringUtils.trim(this.titleField.getText()));
        EAtlasField.DESCRIPTION.setValue(this.exifWrapper, StringUtils.trim(this.descriptionField.getText()));
        EAtlasField.DATE.setValue(this.exifWrapper, StringUtils.trim(this.dateField.getText()));
        EAtlasField.LOCATION_NAME.setValue(this.exifWrapper, StringUtils.trim(this.locationNameField.getText()));

        boolean validGPS = ExifWrapper.preValidateGPS(lonStr, latStr, radiusStr);
        if (validGPS) {
            // If either coordinate is empty, the GPS value is cleared; for example, a longitude of
            // 147.2 with a blank latitude stores no position. When both are present, each is
            // parsed with Double.valueOf.
            if (StringUtils.isEmpty(lonStr) || StringUtils.isEmpty(latStr)) {
                this.exifWrapper.setGPSValue(null);
            } else {
                this.exifWrapper.setGPSValue(Double.valueOf(lonStr), Double.valueOf(latStr));
            }
            // The radius is written whenever the three strings pass pre-validation, even when the
            // coordinates were just cleared.
            EAtlasField.RADIUS.setValue(this.exifWrapper, radiusStr);
        }

        EAtlasField.PHOTOGRAPHERS.setValue(this.exifWrapper, photographers);
        EAtlasField.ATTRIBUTION.setValue(this.exifWrapper, attribution);
        EAtlasField.LICENCE.setValue(this.exifWrapper, licence);
        EAtlasField.KEYWORDS.setValue(this.exifWrapper, keywords);

        EAtlasField.REASON_NOT_CC.setValue(this.exifWrapper, reason);

        // A failed GPS pre-check skips both the validation and the write, and shows no success
        // message.
        if (validGPS && this.exifWrapper.validate(false)) {
            try {
                if (this.exifWrapper.save()) {
                    this.exifWrapper.reload();
                    this.loadValues();
                }
                FXUtils.getNotificationWindow().showMessage("Image saved");
            } catch (Exception ex) {
                FXUtils.getNotificationWindow().showError("Can not save the image " + this.exifWrapper.getImageFile().getAbsolutePath());
                LOGGER.log(Level.WARNING, "Can not save the image " + this.exifWrapper.getImageFile().getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Converts between the licence keys stored as items and the labels shown in the combo box. A
     * key without an entry in LICENCES displays as null.
     */
    public class LicenceConverter extends StringConverter<String> {
        @Override
        public String toString(String key) {
            return EAtlasField.LICENCES.get(key);
        }

        @Override
        public String fromString(String label) {
            // A null label has no key and returns null.
            if (label == null) { return null; }
            // The reverse lookup scans every entry, compares the label with the text ignoring
            // case, and returns the first matching key; unknown text yields null.
            for (Map.Entry<String, String> licenceEntry : EAtlasField.LICENCES.entrySet()) {

                if (label.equalsIgnoreCase(licenceEntry.getValue())) {
                    return licenceEntry.getKey();
                }
            }
            return null;
        }

    }
}
