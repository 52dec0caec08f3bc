/*
 * Value object for one calendar day plus a long that the database code fills with the row id.
 * Equality and hashing use only year, month and day, so two marks for the same day match whatever
 * their timestamp.
 */
package app.db;

import java.util.Calendar;
import java.util.Date;

public class MarkDate {
    private int day;
    private int month;
    private long timestamp;
    private int year;

    public MarkDate() {
    }

    /**
     * Reads year, month and day from the date in the default Calendar, with one added to the month
     * value read.
     */
    public MarkDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        this.year = cal.get(1);
        this.month = cal.get(2) + 1;
        this.day = cal.get(5);
    }

    public int getDay() {
        return this.day;
    }

    public int getMonth() {
        return this.month;
    }

    public int getYear() {
        return this.year;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MarkDate other = (MarkDate) obj;
        if (this.day != other.day || this.month != other.month || this.year != other.year) {
            return false;
        }
        return true;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int hashCode() {
        // Example: day 5, month 3, year 10 gives ((5 + 31) * 31 + 3) * 31 + 10 = 34699.
        return ((((this.day + 31) * 31) + this.month) * 31) + this.year;
    }

    @Override
    public String toString() {
        // No zero padding: year 10, month 3, day 5 prints "10-3-5".
        return this.year + "-" + this.month + "-" + this.day;
    }
}
