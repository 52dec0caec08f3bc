/*
 * Tracks a user's progress through one reading plan: its dates, status, current day and per-day
 * readings. getDayNumber turns a calendar date into a zero-based day index, using the start date
 * and the PlanInfo day count.
 */
package app.plan2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlanProgress {
    public long id;
    public String title;
    public String status;
    public Date startDate;
    public Date lastReadDate;
    public int currentDay = 0;
    /**
     * getDayReadings returns this same map instance, so a change made by the caller changes this
     * object.
     */
    private Map dayReadings = new HashMap<>();
    private String planKey;

    /**
     * Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so this sets the calendar
     * to midnight of its own day.
     */
    private void clearTime(Calendar cal) {
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
    }

    public int getCurrentDay() {
        return this.currentDay;
    }

    public Map getDayReadings() {
        return this.dayReadings;
    }

    // Returns the zero-based day index, -1 before the start date, -2 after the plan's last day
    public int getDayNumber(PlanInfo planInfo, Calendar date) {
        Calendar startCal = Calendar.getInstance();
        // startDate must be set before this call.
        startCal.setTime(this.startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(this.startDate);
        // Field 5 is day of month; with a 30-day plan, endCal is start plus 30 days, the first day
        // after the plan, so indices 0 to 29 are accepted before -2.
        endCal.add(5, planInfo.getDayCount());
        clearTime(startCal);
        clearTime(endCal);
        // This clears the time on the caller's Calendar, which changes that object in place.
        clearTime(date);
        if (date.before(startCal)) {
            return -1;
        }
        if (!date.before(endCal)) {
            return -2;
        }
        // Rounding absorbs 23- or 25-hour days around a daylight-saving change. For example, two
        // midnights after the start gives 172800000 / 86400000.0 = 2.
        return (int) Math.round((date.getTimeInMillis() - startCal.getTimeInMillis()) / 86400000.0);
    }

    public long getId() {
        return this.id;
    }

    public Date getLastReadDate() {
        return this.lastReadDate;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public String getStatus() {
        return this.status;
    }

    public String getPlanKey() {
        return this.planKey;
    }

    public void setCurrentDay(int currentDay) {
        this.currentDay = currentDay;
    }

    public void setDayReadings(Map dayReadings) {
        this.dayReadings = dayReadings;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastReadDate(Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPlanKey(String planKey) {
        this.planKey = planKey;
    }
}
