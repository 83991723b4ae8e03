/*
 * Callbacks through which the map view reports loading, interaction, map changes, panning, svg
 * readiness and taps.
 */
package meridian.view;

public interface MapResponder
{
  public abstract void onInteractionChanged(boolean inProgress);
  public abstract void onLoading(boolean complete);
  public abstract void onMapChanged();
  public abstract void onPan(float x, float y);
  public abstract void onSvgReady(boolean success);
  public abstract void onTap();
}
