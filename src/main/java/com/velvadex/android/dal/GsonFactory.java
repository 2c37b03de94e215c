/*
 * Builds Gson instances with three custom adapters: WorkoutPrivacy travels as its int id,
 * WorkoutActivityTypeGroup as its name string, and Date as a yyyy-MM-dd string. The date adapter
 * writes only the calendar day but reads several date and date-time layouts, with optional time
 * zones and fractional seconds. Because the written form drops the time, a Date written out and
 * read back comes back at midnight of that day. Parsing starts from a cleared Calendar and fills
 * in the date, then the zone, then the time.
 */
package com.velvadex.android.dal;

import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velvadex.android.api.data.WorkoutPrivacy;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.model.WorkoutActivityTypeGroup;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Gson factory providing reusable Gson instances
 */
public class GsonFactory {

    /**
     * Pattern for android.text.format.DateFormat.format, which writes four-digit years and
     * two-digit months and days, such as "2012-03-27".
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Get the official Map My Fitness Gson instance, which includes custom
     * conversion logic for special MMF data types.
     *
     * @return Gson instance for this API library.
     */
    public static Gson getInstance() {
        // A new builder and a new Gson are made on every call, so callers share no adapter state.
        GsonBuilder g = new GsonBuilder();

        g.registerTypeAdapter(WorkoutPrivacy.class, new WorkoutPrivacyTypeAdapter());
        g.registerTypeAdapter(Date.class, new ServerDateTypeAdapter());
        g.registerTypeAdapter(WorkoutActivityTypeGroup.class, new WorkoutActivityTypeGroupTypeAdapter());

        return g.create();
    }


    /**
     * Custom Gson Type Adapter for WorkoutActivityTypeGroup fields,
     * which serializes as the group name and deserializes by name.
     */
    private static class WorkoutActivityTypeGroupTypeAdapter implements
            JsonSerializer<WorkoutActivityTypeGroup>,
            JsonDeserializer<WorkoutActivityTypeGroup> {

        public WorkoutActivityTypeGroup deserialize(JsonElement json,
                                                    Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // The JSON element is read as a string, and the group is looked up by that name.
            return WorkoutActivityTypeGroup.fromName(json.getAsString());
        }

        public JsonElement serialize(WorkoutActivityTypeGroup src,
                                     Type type, JsonSerializationContext context) {
            return new JsonPrimitive(src.getName());
        }

    }

    /**
     * Custom Gson Type Adapter for WorkoutPrivacy, which serializes as an int
     * and deserializes as a WorkoutPrivacy object instance.
     */
    private static class WorkoutPrivacyTypeAdapter implements
            JsonSerializer<WorkoutPrivacy>, JsonDeserializer<WorkoutPrivacy> {

        public WorkoutPrivacy deserialize(JsonElement json,
                                          final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {

            // The privacy value travels as a bare number, so the element is read as an int and
            // mapped back through fromId.
            return WorkoutPrivacy.fromId(json.getAsInt());
        }

        public JsonElement serialize(final WorkoutPrivacy o,
                                     final Type typeOfSrc,
                                     final JsonSerializationContext context) {

            return new JsonPrimitive(o.getId());
        }

    }

    /**
     * Custom Server date; converted to yyyy-MM-dd format.
     */
    protected static class ServerDateTypeAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

        /**
         * Serializes the date as a yyyy-MM-dd string.
         */
        public JsonElement serialize(Date theDate, Type typeOfSrc, JsonSerializationContext context) {
            // Calendar.getInstance uses the device's default time zone, so the day written out is
            // the local calendar day of this instant.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(theDate.getTime());

            CharSequence format = DateFormat.format(SERVER_DATE_FORMAT, cal);
            return new JsonPrimitive(format.toString());
        }

        /**
         * Parses server dates, such as:
         * * "2012-03-27"
         * * "2011-09-21T19:59:48"
         * * "09/21/2011 19:59:48"
         * with an optional "Z", "-hh" or "+hh" zone suffix on the time.
         * Times without a zone are read as US/Central.
         */
        public Date deserialize(JsonElement json, Type typeOfT,JsonDeserializationContext context) throws JsonParseException {
            Date parsed = null;
            String date = json.getAsString();
            if (date != null) {
                String vYear = null;
                String vMonth = null;
                String vDay = null;

                String sHour = null;
                String sMinute = null;

                String sOffsetHours = null;

                Calendar cal = Calendar.getInstance();
                cal.clear();
                String[] dateComponents;
                String time;
                // A space is checked before "T", so "09/21/2011 19:59:48" splits into date
                // "09/21/2011" and time "19:59:48". Input with neither separator is treated as a
                // date only.
                if(date.contains(" ")) {
                    dateComponents = date.split(" ");
                    date = dateComponents[0];
                    time = dateComponents[1];
                } else if (date.contains("T")) {
                    dateComponents = date.split("T");
                    date = dateComponents[0];
                    time = dateComponents[1];
                } else{
                    time = null;
                }
                // The zone is found later, in the time part only, so the dashes in an ISO date
                // never count as a negative offset.
                if (date.contains("-")) { // Using ISO 8601: "2012-03-27"
                    String[] tmpDate = date.split("-");
                    if (tmpDate.length == 3) {
                        vYear = tmpDate[0];
                        vMonth = tmpDate[1];
                        vDay = tmpDate[2];
                        // Calendar months are zero-based, so "2011-09-21" sets year 2011, month 8
                        // and day 21.
                        cal.set(Integer.parseInt(vYear), Integer.parseInt(vMonth)-1, Integer.parseInt(vDay));
                    }
                } else if (date.contains("/")) { // non standard slash separated MM/DD/YYYY
                    String[] tmpDate = date.split("/");
                    if (tmpDate.length == 3) {
                        // The slash form is month/day/year, so "09/21/2011" gives month 9 (stored
                        // as 8), day 21 and year 2011. If neither separator matches, or there
                        // aren't three parts, the date fields keep the values that clear() gave
                        // them.
                        vYear = tmpDate[2];
                        vMonth = tmpDate[0];
                        vDay = tmpDate[1];
                        cal.set(Integer.parseInt(vYear), Integer.parseInt(vMonth)-1, Integer.parseInt(vDay));
                    }
                }

                // Date-only input skips this block, so it keeps the device's default zone and the
                // midnight left by clear().
                if(!Utils.isEmpty(time)){
                    String zone;
                	if(time.contains("Z")){
                        time = time.split("Z")[0];
                        zone = "GMT";
                    }else if(time.contains("-")){
                        String tmpTime[] = time.split("-");
                        time = tmpTime[0];
                        sOffsetHours = tmpTime[1];
                        // "19:59:48-05" leaves time "19:59:48" and zone "GMT-05". "-05:00" gives
                        // "GMT-05:00" in the same way.
                        zone = "GMT-"+sOffsetHours;
                    }else if(time.contains("+")){
                        String tmpTime[] = time.split("\\+");
                        time = tmpTime[0];
                        sOffsetHours = tmpTime[1];
                        zone = "GMT+"+sOffsetHours;
                    }else {
                        // Times with no "Z", "-" or "+" suffix are read as US/Central wall-clock
                        // time.
                        zone = "US/Central";
                    }
                    // The zone is set before getTimeInMillis runs, so the date and hour fields set
                    // here count as wall-clock values in that zone.
                    cal.setTimeZone(TimeZone.getTimeZone(zone));
                	
                    String[] tmp = time.split(":");
                    // Only hh:mm or hh:mm:ss is used. Any other number of parts leaves the hour
                    // and minute at zero, but the zone still applies.
                    if ((tmp.length == 2) || (tmp.length == 3)) {
                        sHour = tmp[0];
                        sMinute = tmp[1];
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sHour));
                        cal.set(Calendar.MINUTE, Integer.parseInt(sMinute));
                        if (tmp.length == 3) {
                            //Note that some date formats out of the yyyy-mm-ddThh:mm:ss standard specify floating seconds, for example: "2009-01-01T12:00:00.000" for seconds and miliseconds
                            float seconds = Float.parseFloat(tmp[2]);
                            // Fractional seconds are split into whole seconds and milliseconds, so
                            // "30.5" gives 30500 ms, which becomes second 30 and millisecond 500.
                            int totalMiliseconds =(int)(seconds * 1000);
                            int wholeSeconds = totalMiliseconds/1000;
                            int miliseconds = totalMiliseconds % 1000;
                            cal.set(Calendar.SECOND, wholeSeconds);
                            cal.set(Calendar.MILLISECOND, miliseconds);
                        }
                    }
                }
                // Any part that isn't numeric has already thrown NumberFormatException out of this
                // method before this line runs.
                parsed = new Date(cal.getTimeInMillis());
            }

            if (parsed == null) {
                MmfLogger.error("Could not parse '" + date + "' as a valid date");
            }
            return parsed;
        }
    }

}
