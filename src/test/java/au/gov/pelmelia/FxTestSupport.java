/*
 * Starts the JavaFX platform once, then runs test steps on its thread through runLater while the
 * test thread blocks for up to 60 seconds. The lookup helpers walk open windows and scene graphs,
 * so they belong inside onFx or runFx. The messages helpers read the list in the window titled
 * MESSAGES_TITLE, which waitForMessage polls from the test thread. The drop and jpeg methods make
 * a file drop event and a small image for drag tests.
 */
package au.gov.pelmelia;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/**
 * Runs test steps on the headless JavaFX thread and finds what the program's windows hold.
 */
public final class FxTestSupport {
	/**
	 * Matched exactly against stage titles to find the Messages window.
	 */
	private static final String MESSAGES_TITLE = "Messages - Image metadata editor";

	/**
	 * Guarded by the class lock, since Platform.startup throws if the platform is already running.
	 */
	private static boolean started = false;

	public interface FxCall<T> {
		T call() throws Exception;
	}

	public interface FxStep {
		void run() throws Exception;
	}

	private FxTestSupport() {}

	public static synchronized void startToolkit() {
		if (!started) {
			Platform.startup(() -> {});
			// Keeps the platform alive after the last window closes, so closeAllWindows between
			// tests does not stop later runLater steps from running.
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	public static <T> T onFx(FxCall<T> call) throws Exception {
		CompletableFuture<T> future = new CompletableFuture<>();
		Platform.runLater(() -> {
			// Catching every Throwable means the future always completes, so the test thread never
			// waits out the full timeout after a failing step.
			try {
				future.complete(call.call());
			} catch (Throwable ex) {
				future.completeExceptionally(ex);
			}
		});
		try {
			return future.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException ex) {
			// Exceptions from the step come back as themselves, while an Error stays wrapped in
			// the ExecutionException; a step over 60 seconds ends in TimeoutException.
			if (ex.getCause() instanceof Exception) {
				throw (Exception) ex.getCause();
			}
			throw ex;
		}
	}

	public static void runFx(FxStep step) throws Exception {
		onFx(() -> {
			step.run();
			return null;
		});
	}

	public static void waitForMessage(String part) throws Exception {
		// Checks every 50 ms for up to 60 seconds, each check reading the messages on the FX
		// thread; on timeout the test fails listing every message then shown.
		long end = System.currentTimeMillis() + 60000;
		while (!hasMessage(part)) {
			if (System.currentTimeMillis() > end) {
				fail("No message " + part + " in " + messages());
			}
			Thread.sleep(50);
		}
	}

	/** Closes every window, the Messages window through its Ok button so that it starts afresh. */
	public static void closeAllWindows() throws Exception {
		runFx(() -> {
			// Iterates over a copy, because closing a stage removes it from Window.getWindows
			// during the loop.
			for (Window window : new ArrayList<>(Window.getWindows())) {
				Stage stage = (Stage) window;
				if (MESSAGES_TITLE.equals(stage.getTitle())) {
					button(stage.getScene().getRoot(), "Ok").fire();
				} else {
					stage.close();
				}
			}
		});
	}

	/** Call on the FX thread. */
	public static Stage window(String title) {
		for (Window window : Window.getWindows()) {
			if (window instanceof Stage && title.equals(((Stage) window).getTitle())) {
				return (Stage) window;
			}
		}
		return null;
	}

	public static List<String> messages() throws Exception {
		return onFx(() -> {
			List<String> messages = new ArrayList<>();
			// With no Messages window open the result is empty rather than a failure.
			Stage stage = window(MESSAGES_TITLE);
			if (stage != null) {
				// Uses the first ListView of the depth-first walk, whose items are cast to Text
				// nodes.
				@SuppressWarnings("unchecked")
				ListView<Text> list = nodes(stage.getScene().getRoot(), ListView.class).get(0);
				for (Text text : list.getItems()) {
					messages.add(text.getText());
				}
			}
			return messages;
		});
	}

	public static boolean hasMessage(String part) throws Exception {
		for (String message : messages()) {
			if (message.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth first, each parent before its children in child order, so results follow scene order
	 * and the root itself can match.
	 */
	public static <T> List<T> nodes(Parent root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (Node child : root.getChildrenUnmodifiable()) {
			if (child instanceof Parent) {
				// A Parent child is tested for the type by this recursive call, so the else branch
				// only tests leaf nodes.
				found.addAll(nodes((Parent) child, type));
			} else if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
		}
		return found;
	}

	public static Button button(Parent root, String text) {
		// The first button in scene order with exactly this text wins; none throws AssertionError
		// naming the text.
		for (Button button : nodes(root, Button.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** The text field or area that shows the prompt. */
	public static TextInputControl field(Parent root, String prompt) {
		for (TextInputControl field : nodes(root, TextInputControl.class)) {
			if (prompt.equals(field.getPromptText())) {
				return field;
			}
		}
		throw new AssertionError("No field " + prompt);
	}

	public static MenuItem menuItem(Scene scene, String menuText, String itemText) {
		// Finds the first node with the menu-bar style class, then the first menu and item whose
		// texts match exactly.
		MenuBar menuBar = (MenuBar) scene.lookup(".menu-bar");
		for (Menu menu : menuBar.getMenus()) {
			if (menu.getText().equals(menuText)) {
				for (MenuItem item : menu.getItems()) {
					if (item.getText().equals(itemText)) {
						return item;
					}
				}
			}
		}
		throw new AssertionError("No menu item " + menuText + " > " + itemText);
	}

	/** Call on the FX thread: a drop of the files, as the desktop hands it to a scene. */
	public static DragEvent drop(List<File> files) {
		// Builds a Dragboard over a local clipboard, so no real drag gesture is needed.
		Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
		ClipboardContent content = new ClipboardContent();
		content.putFiles(files);
		dragboard.setContent(content);
		// All scene and screen coordinates are zero, the gesture source, target and pick result
		// are null, and the transfer mode is COPY.
		return new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.COPY,
				null, null, null);
	}

	/** A small JPEG without metadata, as ImageIO writes it. */
	public static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// An 8 by 8 black image; TYPE_INT_RGB has no alpha channel, so the jpg writer accepts it.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
}
