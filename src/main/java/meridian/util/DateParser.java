/*
 * Parses a timestamp with a numeric zone offset into a Calendar whose TimeZone carries that same
 * offset. It finds the offset by parsing the string twice, once honoring the zone and once as UTC.
 * A matching zone is cached in a static field and reused while its offset still matches.
 */
package meridian.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class DateParser
{
   private static final String TAG = DateParser.class.getSimpleName();

   private static TimeZone timeZone = null;

   public static Calendar parseDate(String timeStr)
   {
      Calendar calendar = null;
      try
      {
         SimpleDateFormat zonedDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
         SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
         utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

         zonedDateFormat.parse(timeStr);
         utcDateFormat.parse(timeStr);

         long localTime = zonedDateFormat.getCalendar().getTime().getTime();
         long utcime = utcDateFormat.getCalendar().getTime().getTime();
         // Example: for a string ending T10:00:00+0200 the zoned parse gives 08:00 UTC and the UTC
         // parse gives 10:00 UTC, so the offset is 7200000 ms.
         int timeOffset = (int)(utcime - localTime);

         if (DateParser.timeZone == null || DateParser.timeZone.getOffset(localTime) != timeOffset)
         {
            DateParser.timeZone = findTimeZoneWithOffset(localTime, timeOffset);
         }

         calendar = Calendar.getInstance();
         // GMT is used when no available zone has the offset; a ParseException leaves the result
         // null.
         calendar.setTimeZone(DateParser.timeZone != null ? DateParser.timeZone : TimeZone.getTimeZone("GMT"));
         calendar.setTime(zonedDateFormat.getCalendar().getTime());
      }
      catch (ParseException e)
      {
         Log.e(TAG, "Error parsing date", e);
      }
      return calendar;
   }

   private static TimeZone findTimeZoneWithOffset(long date, int offset)
   {
      ArrayList<TimeZone> correctTimeZones = new ArrayList<TimeZone>();
      String[] timeZone = TimeZone.getAvailableIDs(offset);
      for (String timeZoneId : timeZone)
      {
         TimeZone tm = TimeZone.getTimeZone(timeZoneId);
         if (tm.getOffset(date) == offset)
         {
            correctTimeZones.add(tm);
         }
      }
      // One of the matching zones is picked at random, so the zone ID can vary between calls while
      // the offset stays the same.
      return correctTimeZones.size() > 0 ? correctTimeZones.get(new Random().nextInt(correctTimeZones.size())) : null;
   }
}
