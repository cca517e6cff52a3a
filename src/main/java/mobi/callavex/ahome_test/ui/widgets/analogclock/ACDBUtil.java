/*
 * Static helpers that read and write analog clock settings rows in the clock's content provider,
 * keyed by widget instance id. getConfig turns the first matching row into a Config. Insert, save
 * and restore build their values from the Config itself, while save and restore match rows by
 * instance id rather than by row id. The bulk helpers turn provider counts into booleans.
 */
package mobi.callavex.ahome_test.ui.widgets.analogclock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ACDBUtil {
    public static Config getConfig(Context context, int instanceId) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(AnalogClockProvider.CONFIG_CONTENT_URI, null, "instance_id=?", new String[] { String.valueOf(instanceId) }, null);
        Config info = null;
        try {
            // Only the first matching row is read; if no row matches, the method returns null.
            if (c.moveToFirst()) {
                // A missing column throws IllegalArgumentException before any Config is created,
                // and that exception is caught, so the caller gets null just as it would for no
                // match.
                final int idIndex = c.getColumnIndexOrThrow("_id");
                final int iidIndex = c.getColumnIndexOrThrow("instance_id");
                final int countryNameIndex = c.getColumnIndexOrThrow("country_name");
                final int cityNameIndex = c.getColumnIndexOrThrow("city_name");
                final int timeZoneIdIndex = c.getColumnIndexOrThrow("timeZoneId");
                final int showDateLabelIndex = c.getColumnIndexOrThrow("show_date_label");
                final int showTimeZoneLabelIndex = c.getColumnIndexOrThrow("show_time_zone_label"); 
                
                info = new Config();
                info.id = c.getInt(idIndex);
                info.instanceId = c.getInt(iidIndex);
                info.countryName = c.getString(countryNameIndex);
                info.cityName = c.getString(cityNameIndex);
                info.timeZoneId = c.getString(timeZoneIdIndex);
                // Flags are stored as integers, and only the value 1 reads as true; 0 or any other
                // number reads as false.
                info.showDateLabel = c.getInt(showDateLabelIndex) == 1;
                info.showTimeZoneLabel = c.getInt(showTimeZoneLabelIndex) == 1;
            }
        }
        catch (IllegalArgumentException e) {
        }
        finally {
            if (c != null) c.close();
        }
        return info;
    } 
    
    public static void insertConfig(Context context, Config info) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues v = new ContentValues();
        info.onAddToDatabase(v);
        cr.insert(AnalogClockProvider.CONFIG_CONTENT_URI, v);
    }
    
    public static void restoreConfig(Context context, Config info) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues v = new ContentValues();
        info.onAddToDatabase(v);
        // Ensure we're not trying to preserve the same _id
        v.remove("_id");
        // The update therefore leaves each matched row's own _id in place, whereas saveConfig
        // sends _id along with the other columns.
        cr.update(AnalogClockProvider.CONFIG_CONTENT_URI, v, "instance_id=?", new String[] { String.valueOf(info.instanceId) });
    }
    
    public static void saveConfig(Context context, Config info) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues v = new ContentValues();
        info.onAddToDatabase(v);
        cr.update(AnalogClockProvider.CONFIG_CONTENT_URI, v, "instance_id=?", new String[] { String.valueOf(info.instanceId) });
    }
    
    public static void deleteConfig(Context context, int instanceId) {
        final ContentResolver cr = context.getContentResolver();
        cr.delete(AnalogClockProvider.CONFIG_CONTENT_URI, "instance_id=?", new String[] { String.valueOf(instanceId) });
    }
    
    public static boolean insertAll(Context context, ContentValues[] values) {
        final ContentResolver cr = context.getContentResolver();
        // Succeeds only if every row went in: three values with two inserted returns false, and an
        // empty array with zero inserted returns true.
        return cr.bulkInsert(AnalogClockProvider.CONFIG_CONTENT_URI, values) == values.length;
    }
    
    public static boolean deleteAll(Context context) {
        final ContentResolver cr = context.getContentResolver();
        // The provider's deleted-row count is compared with zero, so clearing a table that is
        // already empty also returns true.
        return cr.delete(AnalogClockProvider.CONFIG_CONTENT_URI, null, null) >= 0;
    }
}
