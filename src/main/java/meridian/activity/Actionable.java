/*
 * A single no-argument callback; implementers decide what perform does.
 */
package meridian.activity;

/**
 * A screen host with one action, switching to its home tab; tab filters run it when back is
 * pressed (AppView.handleBack).
 */
public interface Actionable {
	void perform();
}
