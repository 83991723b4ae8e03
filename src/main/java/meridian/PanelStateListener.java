/*
 * Marker interface with no methods, used as a panel state listener type.
 */
package meridian;

public interface PanelStateListener {
}
