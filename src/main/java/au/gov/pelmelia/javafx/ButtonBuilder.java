/*
 * Collects a button's text, default and cancel flags and action handler through chained setters,
 * each returning the same builder. The build method then applies them all to a new JavaFX Button.
 */
package au.gov.pelmelia.javafx;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

/**
 * Builds the buttons of the confirm windows.
 */
public class ButtonBuilder {
	private String text = null;
	private boolean defaultButton = false;
	private boolean cancelButton = false;
	/**
	 * Left null unless set; build passes it to setOnAction as it is, so such a button has no
	 * action handler.
	 */
	private EventHandler<ActionEvent> onAction = null;

	public static ButtonBuilder create() {
		return new ButtonBuilder();
	}

	public ButtonBuilder text(String text) {
		this.text = text;
		return this;
	}

	public ButtonBuilder defaultButton(boolean defaultButton) {
		this.defaultButton = defaultButton;
		return this;
	}

	public ButtonBuilder cancelButton(boolean cancelButton) {
		this.cancelButton = cancelButton;
		return this;
	}

	public ButtonBuilder onAction(EventHandler<ActionEvent> onAction) {
		this.onAction = onAction;
		return this;
	}

	/**
	 * Each call makes a new Button from the current field values, so one builder can turn out
	 * several alike buttons.
	 */
	public Button build() {
		Button button = new Button(this.text);
		button.setDefaultButton(this.defaultButton);
		button.setCancelButton(this.cancelButton);
		button.setOnAction(this.onAction);
		return button;
	}
}
