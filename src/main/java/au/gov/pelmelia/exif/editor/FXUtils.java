/*
 * Static JavaFX helpers for the image metadata editor: a header banner, window titles, images
 * loaded from the classpath, a shared notification window, an abstract yes/no dialog, a list cell
 * factory and a stream-to-file copy. getNotificationWindow lazily creates one NotificationWindow
 * held in a static field. That window builds its Stage on the first message and forgets it when
 * closed, so the next message opens a fresh one. ConfirmWindow subclasses supply handle, which the
 * Yes button calls before the dialog closes.
 */
package au.gov.pelmelia.exif.editor;

import au.gov.pelmelia.javafx.ButtonBuilder;
import au.gov.pelmelia.javafx.ColumnConstraintsBuilder;
import au.gov.pelmelia.javafx.RowConstraintsBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class FXUtils {
	private static final Logger LOGGER = Logger.getLogger(FXUtils.class.getName());

	/**
	 * Created on the first call to getNotificationWindow and reused after that.
	 */
	private static NotificationWindow notificationWindow = null;

	public static Node createApplicationHeader() {
		ImageView header = new ImageView();
		header.setImage(FXUtils.getResourceImage("header-aims-eatlas.jpg"));

		HBox headerBox = new HBox();
		headerBox.getChildren().add(header);
		headerBox.setStyle("-fx-background-color: #3d4547");

		return headerBox;
	}

	public static String getWindowTitle() {
		return FXUtils.getWindowTitle(null);
	}

	/**
	 * A null or empty suffix gives only the base title; for example "Messages" gives "Messages -
	 * Image metadata editor".
	 */
	public static String getWindowTitle(String suffix) {
		return (suffix == null || suffix.isEmpty() ? "" : suffix + " - ") +
				"Image metadata editor";
	}

	public static Image getResourceImage(String resourceFileName) {
		// The lookup goes through ImageEditor's class loader, so resource names are relative to
		// the classpath root, not to this package.
		InputStream imageInputStream = ImageEditor.class.getClassLoader().getResourceAsStream(resourceFileName);
		try {
			return new Image(imageInputStream);
		} finally {
			// The image is read in full by then, so the stream is no longer needed.
			try {
				imageInputStream.close();
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Error occurred while closing the image input stream", ex);
			}
		}
	}

	public static NotificationWindow getNotificationWindow() {
		if (FXUtils.notificationWindow == null) {
			FXUtils.notificationWindow = new NotificationWindow();
		}
		return FXUtils.notificationWindow;
	}

	public static class NotificationWindow {
		private ListView<Text> notificationsListView = null;
		private Stage window = null;

		public void showError(String error) {
			this.showMessage("ERROR: " + error);
		}

		public void showWarning(String warning) {
			this.showMessage("WARNING: " + warning);
		}

		/**
		 * The Text wraps at the list width minus 15 pixels and follows resizes, so long messages
		 * wrap instead of scrolling sideways. Fetching the list view opens the window first if
		 * none is open.
		 */
		public void showMessage(String message) {
			Text text = new Text(message);
			ListView<Text> listView = this.getNotificationListView();
			text.wrappingWidthProperty().bind(listView.widthProperty().subtract(15));
			listView.getItems().add(text);
			this.toFront();
		}

		/**
		 * Does nothing while no window is open.
		 */
		public void toFront() {
			if (this.window != null) {
				this.window.toFront();
			}
		}

		/**
		 * A new Stage is built and shown only when no list view exists. Both close paths reset
		 * these fields to null, so earlier messages are dropped and the next message starts a new
		 * window.
		 */
		private ListView<Text> getNotificationListView() {
			if (this.notificationsListView == null) {
				this.window = new Stage();
				this.window.setTitle(FXUtils.getWindowTitle("Messages"));
				this.window.getIcons().add(FXUtils.getResourceImage("warning-icon.png"));
				this.window.initModality(Modality.WINDOW_MODAL);
				this.window.setMinWidth(200);
				this.window.setWidth(600);
				this.window.setMinHeight(150);
				this.window.setHeight(300);

				// Closing through the window's own close control must also clear the fields, or
				// later messages would be added to the list of a hidden stage.
				this.window.onCloseRequestProperty().set(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent e) {
						NotificationWindow.this.notificationsListView = null;
						NotificationWindow.this.window = null;
					}
				});

				Button okButton = new Button("Ok");
				// As the cancel button, Escape also triggers it. Stage.close does not fire the
				// close-request handler, so the field resets are repeated here.
				okButton.setCancelButton(true);
				okButton.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						NotificationWindow.this.window.close();
						NotificationWindow.this.notificationsListView = null;
						NotificationWindow.this.window = null;
					}
				});

				this.notificationsListView = new ListView<Text>();

				VBox vbox = new VBox();
				vbox.setSpacing(15);
				vbox.setAlignment(Pos.BOTTOM_RIGHT);
				vbox.setPadding(new Insets(10, 10, 10, 10));
				// The list takes all extra height, which keeps the Ok button at the bottom right.
				VBox.setVgrow(this.notificationsListView, Priority.ALWAYS);

				vbox.getChildren().addAll(this.notificationsListView, okButton);
				this.window.setScene(new Scene(vbox));

				this.window.show();
			}

			return this.notificationsListView;
		}
	}

	public static abstract class ConfirmWindow extends Stage {

		/**
		 * windowWidth sets only the starting width, and the height comes from the scene above a
		 * 150 minimum. The dialog is window-modal to primaryStage, and the caller must still show
		 * it.
		 */
		public ConfirmWindow(Stage primaryStage, String titleSuffix, String message, double windowWidth) {
			this.setTitle(FXUtils.getWindowTitle(titleSuffix));
			this.initModality(Modality.WINDOW_MODAL);
			this.initOwner(primaryStage);

			this.setMinWidth(200);
			this.setWidth(windowWidth);
			this.setMinHeight(150);

			final HBox hbox = new HBox();
			hbox.setSpacing(10d);
			hbox.setAlignment(Pos.BOTTOM_RIGHT);
			hbox.getChildren().addAll(
				ButtonBuilder.create()
						.text("Yes")
						.defaultButton(true)
						.onAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent actionEvent) {
								// handle runs while the dialog is still open, and the dialog
								// closes only after handle returns.
								ConfirmWindow.this.handle(actionEvent);
								ConfirmWindow.this.close();
							}
						}).build(),
				ButtonBuilder.create()
						.text("No")
						.cancelButton(true)
						.onAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent actionEvent) {
								ConfirmWindow.this.close();
							}
						}).build()
			);

			Label label = new Label(message);
			label.setWrapText(true);

			GridPane grid = new GridPane();
			grid.setPadding(new Insets(10, 10, 10, 10));
			// The single column and the first row grow, so the label takes the spare space and the
			// button row in row 1 stays at the bottom.
			grid.getColumnConstraints().addAll(ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build());
			grid.getRowConstraints().addAll(RowConstraintsBuilder.create().vgrow(Priority.ALWAYS).build());

			GridPane.setConstraints(label, 0, 0);
			GridPane.setValignment(label, VPos.TOP);
			GridPane.setHgrow(label, Priority.ALWAYS);

			GridPane.setConstraints(hbox, 0, 1);

			grid.getChildren().addAll(label, hbox);

			this.setScene(new Scene(grid));
		}

		public abstract void handle(ActionEvent actionEvent);
	}

	/**
	 * Meant as a ListView cell factory. Every cell it makes gets the same context menu and, if
	 * enabled, a click filter that calls onDoubleClick.
	 */
	public static class ListViewCallback<T> implements Callback<ListView<T>, ListCell<T>> {
		private ContextMenu contextMenu;
		private Callback<ListView<T>, ListCell<T>> cellFactory;
		private boolean doubleClickEnabled;

		public ListViewCallback(boolean doubleClickEnabled, ContextMenu contextMenu) {
			this(doubleClickEnabled, contextMenu, null);
		}

		public ListViewCallback(boolean doubleClickEnabled, ContextMenu contextMenu, Callback<ListView<T>, ListCell<T>> cellFactory) {
			this.doubleClickEnabled = doubleClickEnabled;
			this.contextMenu = contextMenu;
			this.cellFactory = cellFactory;
		}

		/**
		 * The default does nothing; override it to react. It fires on every click with a count
		 * above one, so a triple click calls it again.
		 */
		public void onDoubleClick() {
		}

		@Override
		public ListCell<T> call(ListView<T> listView) {
			// When no wrapped factory is given, DefaultListCell is used.
			ListCell<T> cell =
					this.cellFactory == null ?
							new DefaultListCell<T>() :
							this.cellFactory.call(listView);

			if (this.contextMenu != null) {
				cell.setContextMenu(this.contextMenu);
			}
			if (this.doubleClickEnabled) {
				// A filter runs in the capture phase, before handlers on the cell itself.
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						if (event.getClickCount() > 1) {
							ListViewCallback.this.onDoubleClick();
						}
					}
				});
			}

			return cell;
		}
	}

	/**
	 * Node items are shown as the cell graphic, other items as their toString text, and a null
	 * item in a non-empty cell as the text "null".
	 */
	public static class DefaultListCell<T> extends ListCell<T> {
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				this.setText(null);
				this.setGraphic(null);
			} else if (item instanceof Node) {
				this.setText(null);
				// Only set the cell's graphic if the current graphic is not already this item
				Node currentNode = this.getGraphic();
				Node newNode = (Node)item;
				// Skipping the set when this node is already the graphic avoids replacing it on
				// every update.
				if (currentNode == null || !currentNode.equals(newNode)) {
					this.setGraphic(newNode);
				}
			} else {
				this.setText(item == null ? "null" : item.toString());
				this.setGraphic(null);
			}
		}
	}

	// Write the content of inputStream into outputFile. The method does not close inputStream
	public static void inputStreamToFile(InputStream inputStream, File outputFile) throws IOException {
		// A null stream or a null file makes the call do nothing.
		if (inputStream != null && outputFile != null) {
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}

			OutputStream outputStream = null;
			try {
				// The stream opens without append, so any existing content of the file is
				// replaced.
				outputStream = new FileOutputStream(outputFile);

				int read = 0;
				// The loop copies in 1024-byte chunks and writes only the count just read, so a
				// short final read writes no stale bytes.
				byte[] bytes = new byte[1024];

				while ((read = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception ex) {
						LOGGER.log(Level.WARNING, "Error occurred while closing the output stream", ex);
					}
				}
			}
		}
	}
}
