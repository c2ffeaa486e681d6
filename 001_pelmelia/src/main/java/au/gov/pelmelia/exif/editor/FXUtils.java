package au.gov.pelmelia.exif.editor;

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
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraintsBuilder;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraintsBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

/**
 * JavaFX utility functions
 */
public class FXUtils {
	private static final Logger LOGGER = Logger.getLogger(FXUtils.class.getName());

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
	 * A null or empty suffix gives the bare title. "Messages" gives "Messages - Image metadata
	 * editor".
	 */
	public static String getWindowTitle(String suffix) {
		return (suffix == null || suffix.isEmpty() ? "" : suffix + " - ") + "Image metadata editor";
	}

	// Load image from the resource directory
	public static Image getResourceImage(String resourceFileName) {
		// The name is resolved from the classpath root through the ImageEditor class loader.
		InputStream imageInputStream = ImageEditor.class.getClassLoader().getResourceAsStream(resourceFileName);
		return new Image(imageInputStream);
	}

	public static NotificationWindow getNotificationWindow() {
		if (notificationWindow == null) {
			notificationWindow = new NotificationWindow();
		}
		return notificationWindow;
	}

	/**
	 * Collects messages in one window that is built on the first message. Closing it clears both
	 * fields, so the next message builds a new window.
	 */
	public static class NotificationWindow {
		private ListView<Text> notificationsListView;
		private Stage window;

		public NotificationWindow() {
			notificationsListView = null;
			window = null;
		}

		public void showError(String error) {
			this.showMessage("ERROR: " + error);
		}

		public void showWarning(String warning) {
			this.showMessage("WARNING: " + warning);
		}

		public void showMessage(String message) {
			Text text = new Text(message);
			ListView<Text> listView = this.getNotificationListView();
			// Keeps the text 15 pixels narrower than the list, so long messages wrap inside the
			// cell when the window is resized.
			text.wrappingWidthProperty().bind(listView.widthProperty().subtract(15));
			listView.getItems().add(text);
			this.toFront();
		}

		/**
		 * Does nothing when no window is open.
		 */
		public void toFront() {
			if (this.window != null) {
				this.window.toFront();
			}
		}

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
				// Clearing the fields here covers the window being closed by its title bar as well
				// as by the Ok button.
				this.window.onCloseRequestProperty().set(new EventHandler<WindowEvent>() {
					@Override
					public void handle(WindowEvent e) {
						notificationsListView = null;
						window = null;
					}
				});

				Button okButton = new Button("Ok");
				okButton.setCancelButton(true);
				okButton.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						window.close();
						notificationsListView = null;
						window = null;
					}
				});

				this.notificationsListView = new ListView<Text>();

				VBox vbox = new VBox();
				vbox.setSpacing(15);
				vbox.setAlignment(Pos.BOTTOM_RIGHT);
				vbox.setPadding(new Insets(10, 10, 10, 10));
				VBox.setVgrow(notificationsListView, Priority.ALWAYS);
				vbox.getChildren().addAll(notificationsListView, okButton);

				this.window.setScene(new Scene(vbox));

				this.window.show();
			}

			return this.notificationsListView;
		}
	}

	/**
	 * Yes is the default button, so Enter triggers it. No is the cancel button, so Escape triggers
	 * it. Only Yes calls handle, and it does so before the window closes.
	 */
	public static abstract class ConfirmWindow extends Stage {
		public ConfirmWindow(Stage primaryStage, String titleSuffix, String message, double windowWidth) {
			this.setTitle(FXUtils.getWindowTitle(titleSuffix));
			this.initModality(Modality.WINDOW_MODAL);
			this.initOwner(primaryStage);
			this.setMinWidth(200);
			this.setWidth(windowWidth);
			this.setMinHeight(150);

			HBox hbox = new HBox();
			hbox.setSpacing(10);
			hbox.setAlignment(Pos.BOTTOM_RIGHT);
			hbox.getChildren().addAll(
					ButtonBuilder.create()
						.text("Yes")
						.defaultButton(true)
						.onAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent actionEvent) {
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
			grid.getColumnConstraints().addAll(ColumnConstraintsBuilder.create().hgrow(Priority.ALWAYS).build());
			// Only the label's row grows, so extra height goes to the message and the buttons stay
			// at the bottom.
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

	// Implement a ListViewCallback class.
	// This will allow to add a ContextMenu and execute a method when a ListView is double clicked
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

		// Method to be implemented by children class
		public void onDoubleClick() {}

		@Override
		public ListCell<T> call(ListView<T> listView) {
			ListCell<T> cell;
			if (this.cellFactory == null) {
				cell = new DefaultListCell<T>();
			} else {
				cell = this.cellFactory.call(listView);
			}

			if (this.contextMenu != null) {
				// Every cell made by this factory shares the same ContextMenu instance.
				cell.setContextMenu(this.contextMenu);
			}

			if (this.doubleClickEnabled) {
				cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						// A triple click sends a second event with a count of 3, so onDoubleClick
						// runs again.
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
	 * Design to display simple String or any JavaFX Nodes
	 */
	public static class DefaultListCell<T> extends ListCell<T> {
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			// Empty cells must clear both text and graphic, because ListView reuses cells for
			// other rows.
			if (empty) {
				this.setText(null);
				this.setGraphic(null);
			} else if (item instanceof Node) {
				this.setText(null);

				Node currentNode = this.getGraphic();
				Node newNode = (Node) item;
				// The graphic is replaced only when the node changes, so the same node is not set
				// again on every update.
				if (currentNode == null || !currentNode.equals(newNode)) {
					this.setGraphic(newNode);
				}
			} else {
				// A null item in a non-empty cell shows the text "null".
				this.setText(item == null ? "null" : item.toString());
				this.setGraphic(null);
			}
		}
	}

	/**
	 * Does nothing if either argument is null. An existing file is overwritten. The input stream
	 * is left open for the caller to close. An error while closing the output is logged, not
	 * thrown.
	 */
	public static void inputStreamToFile(InputStream inputStream, File outputFile) throws IOException {
		if (inputStream != null && outputFile != null) {
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}

			OutputStream outputStream = null;

			try {
				outputStream = new FileOutputStream(outputFile);

				int read = 0;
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
