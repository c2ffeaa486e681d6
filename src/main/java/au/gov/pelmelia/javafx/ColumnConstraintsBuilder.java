/*
 * Gathers a horizontal grow priority and a minimum width through chained setters, and copies both
 * onto a new GridPane ColumnConstraints in build.
 */
package au.gov.pelmelia.javafx;

import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Builds the GridPane column constraints of the application windows.
 */
public class ColumnConstraintsBuilder {
	private Priority hgrow = null;
	/**
	 * Starts at Region.USE_COMPUTED_SIZE, so a column built without minWidth keeps the minimum
	 * width computed from its content.
	 */
	private double minWidth = Region.USE_COMPUTED_SIZE;

	public static ColumnConstraintsBuilder create() {
		return new ColumnConstraintsBuilder();
	}

	public ColumnConstraintsBuilder hgrow(Priority hgrow) {
		this.hgrow = hgrow;
		return this;
	}

	public ColumnConstraintsBuilder minWidth(double minWidth) {
		this.minWidth = minWidth;
		return this;
	}

	public ColumnConstraints build() {
		ColumnConstraints constraints = new ColumnConstraints();
		constraints.setHgrow(this.hgrow);
		constraints.setMinWidth(this.minWidth);
		return constraints;
	}
}
