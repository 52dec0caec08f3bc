/*
 * Loads a reading plan from a JSON asset into a PlanInfo with its list of Days, using Moshi with
 * two hand-written, read-only adapters. loadPlan opens the asset, registers PlanTypeAdapter and
 * DayTypeAdapter, and reads one top-level object. PlanTypeAdapter reads each element of "days"
 * with a new DayTypeAdapter, which turns every "reading" string into a VerseReference through
 * VerseReferenceParser. An IOException, including a missing asset, is printed and gives null.
 */
package app.plan2;


import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import okio.Okio;

public abstract class PlanJsonReader {
    public static PlanInfo loadPlan(Context context, String planPath) {
        // try-with-resources closes the asset stream whether parsing returns or throws.
        try (InputStream input = context.getAssets().open(planPath)) {

            Moshi gson = new Moshi.Builder()
                    .add(PlanInfo.class, new PlanTypeAdapter())
                    .add(Day.class, new DayTypeAdapter())
                    .build();
            JsonAdapter reader = gson.adapter(PlanInfo.class);
            return (PlanInfo) reader.fromJson(JsonReader.of(Okio.buffer(Okio.source(input))));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps JSON keys onto PlanInfo setters with different names: "description" fills the name,
     * "name" the subtitle, "type" the description, "filename" the key, "duration" the day count,
     * and "isCircular" the completed flag.
     */
    static class PlanTypeAdapter extends JsonAdapter {

        @Override
        public void toJson(JsonWriter writer, Object value) {
            throw new UnsupportedOperationException("plans are only read");
        }

        @Override
        public PlanInfo fromJson(JsonReader reader) throws IOException {
            PlanInfo planInfo = new PlanInfo();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "duration":
                        planInfo.setDayCount(reader.nextInt());
                        break;
                    case "description":
                        planInfo.setName(reader.nextString());
                        break;
                    case "filename":
                        planInfo.setKey(reader.nextString());
                        break;
                    // The days array is read inline, and each element must be a JSON object, since
                    // DayTypeAdapter starts with beginObject.
                    case "days": {
                        List list = new ArrayList();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            list.add(new DayTypeAdapter().fromJson(reader));
                        }
                        reader.endArray();
                        planInfo.setDays(list);
                        break;
                    }
                    case "name":
                        planInfo.setSubtitle(reader.nextString());
                        break;
                    case "type":
                        planInfo.setDescription(reader.nextString());
                        break;
                    case "isCircular":
                        planInfo.setCompleted(reader.nextBoolean());
                        break;
                    // Any other key's value is skipped whole, nested or not, so extra fields in
                    // the asset don't stop reading.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return planInfo;
        }
    }

    static class DayTypeAdapter extends JsonAdapter {

        @Override
        public void toJson(JsonWriter writer, Object value) {
            throw new UnsupportedOperationException("plans are only read");
        }

        @Override
        public Day fromJson(JsonReader reader) throws IOException {
            Day day = new Day();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A day without "day" keeps the int default 0; a day without "reading" keeps an
                // empty reference list.
                if ("day".equals(name)) {
                    day.setDay(reader.nextInt());
                } else if ("reading".equals(name)) {
                    List list = new ArrayList();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        list.add(reader.nextString());
                    }
                    reader.endArray();
                    // All strings are read before any is parsed. They are then appended in order
                    // to the Day's existing list, each VerseReference keeping its source string as
                    // fullReference.
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        day.getReferences().add(VerseReferenceParser.parse((String) it.next()));
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return day;
        }
    }
}
