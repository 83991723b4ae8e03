/*
 * Looks up app resources by name at run time. Drawables and bitmaps are searched under a "mrso_"
 * prefix first and a "mro_" prefix second, and strings by their bare name. Each lookup returns
 * null rather than throwing when no matching resource exists.
 */
package meridian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public final class ResourceUtils
{
   public static Drawable loadDrawable(Context context, String name)
   {
      int resource = context.getResources().getIdentifier("mrso_" + name,
                                                          "drawable",
                                                          context.getPackageName());
      // getIdentifier returns 0 for an unknown name; e.g. name "pin" tries mrso_pin, then mro_pin.
      if (0 == resource)
      {
         resource = context.getResources().getIdentifier("mro_" + name,
                                                         "drawable",
                                                         context.getPackageName());
      }
      return (0 != resource) ? context.getResources().getDrawable(resource) : null;
   }

   public static Bitmap loadBitmap(Context context, String name)
   {
      int resource = context.getResources().getIdentifier("mrso_" + name,
                                                          "drawable",
                                                          context.getPackageName());
      if (0 == resource)
      {
         resource = context.getResources().getIdentifier("mro_" + name,
                                                         "drawable",
                                                         context.getPackageName());
      }
      return (0 != resource) ? BitmapFactory.decodeResource(context.getResources(), resource) : null;
   }

   public static Bitmap loadIconBitmap(Context context, String name)
   {
      // Adds "icon_", so "pin" is searched as mrso_icon_pin and then mro_icon_pin.
      return loadBitmap(context, "icon_" + name);
   }

   public static Bitmap loadIcon2Bitmap(Context context, String name)
   {
      // Same as loadIconBitmap but with the "icon2_" prefix.
      return loadBitmap(context, "icon2_" + name);
   }

   public static String loadString(Context context, String name)
   {
      if (context == null)
      {
         return null;
      }

      String localizedString = null;
      // An empty name skips the lookup and yields null; a positive id is required before the
      // string is read.
      if (name.length() > 0)
      {
         int id = context.getResources().getIdentifier(name,
                                                       "string",
                                                       context.getPackageName());
         if (id > 0)
         {
            localizedString = context.getResources().getString(id);
         }
      }

      return localizedString;
   }
}
