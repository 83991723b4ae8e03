/*
 * Static HTTP helpers for opening GET streams, posting a string body, fetching text, JSON and
 * bitmaps, probing for an intercepting hotspot, and reading the device MAC address. The fetch
 * helpers all go through openStream, which returns null on any URL or I/O failure. Each layer
 * above passes that null on instead of throwing.
 */
package meridian.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import meridian.analytics.ApiUrls;

public class NetworkUtils
{
   private static final String TAG = NetworkUtils.class.getSimpleName();

   public static Bitmap decodeBitmap(Uri uri, BitmapFactory.Options options)
   {
      return decodeStreamBitmap(uri, options);
   }

   /**
    * Applies ApiUrls.toHttp to the URI, resolves its host, and opens a connection with a 6 s
    * connect timeout and a 10 s read timeout; the caller owns and must close the returned stream.
    */
   public static InputStream openStream(Uri uri, boolean cacheOk)
   {
      uri = ApiUrls.toHttp(uri);
      InputStream stream = null;
      try
      {
         // Resolution failures are swallowed, so the connection attempt runs even when the host
         // never resolved.
         resolveHost(uri.getHost());

         URL url = new URL(uri.toString());
         URLConnection connection = url.openConnection();
         connection.setRequestProperty("Accept-Language", AppConfig.getLanguage());
         connection.setReadTimeout(10000);
         connection.setConnectTimeout(6000);
         // cacheOk decides whether the connection may use a response cache.
         connection.setUseCaches(cacheOk);
         stream = connection.getInputStream();
      }
      catch (MalformedURLException e)
      {
         if (AppConfig.debug)
         {
            Log.w("Net Error", "Malformed URL: " + e.getLocalizedMessage(), e);
         }
      }
      catch (IOException ignored)
      {

      }
      return stream;
   }

   /**
    * Sends params as the POST body and returns the response text, or null on a malformed URL or
    * any I/O error.
    */
   public static String post(Uri uri, String params)
   {
      String response = null;
      try
      {
         URL url = new URL(uri.toString());
         HttpURLConnection connection = (HttpURLConnection)url.openConnection();
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         // The fixed length is the byte count of params in the platform charset, which is also the
         // charset the PrintWriter encodes with, so the declared and written lengths agree.
         connection.setFixedLengthStreamingMode(params.getBytes().length);

         PrintWriter out = new PrintWriter(connection.getOutputStream());
         out.print(params);
         out.close();

         InputStream in = connection.getInputStream();
         response = StreamUtils.readToString(in);
      }
      catch (MalformedURLException ignored)
      {

      }
      catch (IOException ignored)
      {

      }
      return response;
   }

   public static JSONObject fetchJson(Uri uri)
   {
      return fetchJsonObject(uri, true);
   }

   /**
    * Tries InetAddress.getByName up to five times and stops at the first success. It returns
    * nothing and never throws, so callers cannot tell whether the host resolved.
    */
   public static void resolveHost(String host)
   {
      int tries = 0;
      while (tries < 5)
      {
         tries++;
         try
         {
            InetAddress.getByName(host);
            break;
         }
         catch (Exception ignored)
         {

         }
      }
   }

   /**
    * Returns true when the probe answers with any status other than 204, false on a 204 or an I/O
    * error, and on timeout whether Wi-Fi is connected.
    */
   public static boolean isInternetReachable(Context context)
   {
      HttpURLConnection urlc = null;

      // probe an endpoint that answers 204, to detect being redirected
      // in a 'wifi hotspot' to a login page
      try
      {
         urlc = (HttpURLConnection)new URL("http://clients1.google.com/generate_204").openConnection();
         // Redirects are not followed, so a hotspot that redirects to its login page shows up as a
         // 3xx status instead of the page behind it.
         urlc.setInstanceFollowRedirects(false);
         urlc.setConnectTimeout(2000);
         urlc.setReadTimeout(2000);
         urlc.setUseCaches(false);
         urlc.getInputStream();

         // any answer other than 204 means the request was intercepted
         return urlc.getResponseCode() != 204;
      }
      catch (SocketTimeoutException elapsed)
      {
         // on timeout, report whether wifi is connected
         ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         return info != null && info.isConnected();
      }
      catch (IOException e)
      {
         return false;
      }
      finally
      {
         // The connection is released on every path, including the early returns.
         if (urlc != null)
         {
            urlc.disconnect();
         }
      }
   }

   public static Bitmap loadBitmap(Uri uri)
   {
      return decodeStreamBitmap(uri, null);
   }

   /**
    * Always opens with caching allowed and closes the stream after decoding; returns null when the
    * stream cannot be opened.
    */
   private static Bitmap decodeStreamBitmap(Uri uri, BitmapFactory.Options options)
   {
      InputStream stream = openStream(uri, true);
      if (stream == null)
      {
         return null;
      }
      try
      {
         return BitmapFactory.decodeStream(stream, null, options);
      }
      finally
      {
         try
         {
            stream.close();
         }
         catch (IOException ignored)
         {

         }
      }
   }

   /**
    * Uses the Wi-Fi service's MAC, unchanged in case, when it is non-empty. Otherwise, on API 9
    * and up, it reads wlan0, eth0 and dummy0 in that order and lowercases the first non-empty
    * result; null when nothing is found.
    */
   public static String getMacAddress2(Context context)
   {
      String macAddr = null;
      final WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      final WifiInfo wifiInfo = manager.getConnectionInfo();
      macAddr = wifiInfo.getMacAddress();
      if (macAddr == null || macAddr.length() <= 0)
      {
         if (Build.VERSION.SDK_INT >= 9)
         {
            String[] networkInterfaces = new String[]{"wlan0", "eth0", "dummy0"};
            for (String interfaceName : networkInterfaces)
            {
               macAddr = getInterfaceMac(interfaceName);
               if (macAddr != null && macAddr.length() > 0)
               {
                  break;
               }
            }

            if (macAddr != null && macAddr.length() > 0)
            {
               macAddr = macAddr.toLowerCase(Locale.US);
            }
            else
            {
               macAddr = null;
            }
         }
         else
         {
            macAddr = null;
         }
      }

      return macAddr;
   }

   public static String fetchString(Uri uri, boolean cacheOk)
   {
      InputStream stream = openStream(uri, cacheOk);
      return stream != null ? StreamUtils.readToString(stream) : null;
   }

   /**
    * Formats the interface's hardware address as uppercase hex pairs joined by colons, so bytes
    * 0x0A and 0xFF give 0A:FF. Returns null when the interface is missing, has no address, or the
    * lookup throws.
    */
   @SuppressLint("NewApi")
   private static String getInterfaceMac(String interfaceName)
   {
      String address = null;
      if (Build.VERSION.SDK_INT >= 9)
      {
         interfaceName = interfaceName.toLowerCase(Locale.US);
         try
         {
            NetworkInterface iface = NetworkInterface.getByName(interfaceName);
            if (iface != null)
            {
               byte[] macInBytes = iface.getHardwareAddress();
               if (macInBytes != null)
               {
                  StringBuilder macBuilder = new StringBuilder();
                  for (byte b : macInBytes)
                  {
                     macBuilder.append(String.format("%02X:", b));
                  }

                  if (macBuilder.length() > 0)
                  {
                     // Drops the trailing colon left by the last "%02X:" pair.
                     macBuilder.deleteCharAt(macBuilder.length() - 1);
                  }

                  address = macBuilder.toString();
                  if (address.length() <= 0)
                  {
                     address = null;
                  }
               }
            }
         }
         catch (Exception ignored)
         {

         }
      }
      return address;
   }

   /**
    * Returns the parsed object, or null when the fetch failed or the text is not valid JSON.
    */
   public static JSONObject fetchJsonObject(Uri uri, boolean cacheOk)
   {
      JSONObject preloadedJson = null;
      try
      {
         String json = fetchString(uri, cacheOk);
         if (json != null)
         {
            preloadedJson = new JSONObject(json);
         }
      }
      catch (JSONException e)
      {
         if (AppConfig.debug)
         {
            Log.e(TAG, "Error", e);
         }
      }
      return preloadedJson;
   }
}
