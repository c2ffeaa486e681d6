/*
 * Holds one vertical grow priority, set through a chained setter, and copies it onto a new
 * GridPane RowConstraints in build; left unset, that priority stays null.
 */
package au.gov.pelmelia.javafx;

import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * Builds the GridPane row constraints of the application windows.
 */
public class RowConstraintsBuilder {
	private Priority vgrow = null;

	public static RowConstraintsBuilder create() {
		return new RowConstraintsBuilder();
	}

	public RowConstraintsBuilder vgrow(Priority vgrow) {
		this.vgrow = vgrow;
		return this;
	}

	public RowConstraints build() {
		RowConstraints constraints = new RowConstraints();
		constraints.setVgrow(this.vgrow);
		return constraints;
	}
}
