package app.plan2;

import M2.g_2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import k2.f_2;
import k2.k_2;
import k2.r_2;

public abstract class PlanJsonReader {
    /**
     * Reads a plan asset with custom adapters; returns null on any I/O failure.
     */
    public static PlanInfo loadPlan(Context context, String planPath) {
        try {
            InputStream input = context.getAssets().open(planPath);

            r_2 gson = new r_2.b_2()
                    .a(PlanInfo.class, new PlanTypeAdapter())
                    .a(Day.class, new DayTypeAdapter())
                    .c();
            f_2 reader = gson.c(PlanInfo.class);
            return (PlanInfo) reader.b(k_2.H(g_2.a(g_2.c(input))));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static class PlanTypeAdapter extends f_2 {

        @Override
        public PlanInfo b(k_2 reader) throws IOException {
            PlanInfo planInfo = new PlanInfo();
            reader.c();
            while (reader.m()) {
                String s = reader.A();
                switch (s) {
                    case "duration":
                        planInfo.setDayCount(reader.x());
                        break;
                    case "description":
                        planInfo.setName(reader.G());
                        break;
                    case "filename":
                        planInfo.setKey(reader.G());
                        break;
                    case "days": {
                        List list = new ArrayList();
                        reader.a();
                        while (reader.m()) {
                            list.add(new DayTypeAdapter().b(reader));
                        }
                        reader.g();
                        planInfo.setDays(list);
                        break;
                    }
                    case "name":
                        planInfo.setSubtitle(reader.G());
                        break;
                    case "type":
                        planInfo.setDescription(reader.G());
                        break;
                    case "isCircular":
                        planInfo.setCompleted(reader.t());
                        break;
                    default:
                        // Skips the value so the reader stays aligned on the next key.
                        reader.e0();
                        break;
                }
            }
            return planInfo;
        }
    }

    static class DayTypeAdapter extends f_2 {

        @Override
        public Day b(k_2 reader) throws IOException {
            Day day = new Day();
            reader.c();
            while (reader.m()) {
                String s = reader.A();
                if ("day".equals(s)) {
                    day.setDay(reader.x());
                } else if ("reading".equals(s)) {
                    List list = new ArrayList();
                    reader.a();
                    while (reader.m()) {
                        list.add(reader.G());
                    }
                    reader.g();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        day.getReferences().add(VerseReferenceParser.parse((String) it.next()));
                    }
                } else {
                    reader.e0();
                }
            }
            reader.k();
            return day;
        }
    }
}
