/*
 * Declares float getters for an object's center point and its X and Y coordinates.
 */
package meridian.model;

public interface Positioned {
	public abstract float getCenterX();

	public abstract float getCenterY();

	public abstract float getX();

	public abstract float getY();
}
