/*
 * Single-method callback; each call gets the list from one completed scan.
 */
package meridian.util;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Receives the results of each Wi-Fi scan a WifiScanner makes.
 */
public interface WifiScanListener
{
   public void onScanResults(List<ScanResult> results);
}
