/*
 * Holds one schedule item (hour, minute, title, name, note, start and end times, and a checked
 * flag) and defines how items sort and match. compareTo delegates to compareSchedule, which orders
 * by course number and then by hour and minute. equals and hashCode use only title, hour and
 * minute, so two entries with different titles but the same course number and time compare as 0
 * yet are not equal. The format methods build display strings from the same fields.
 */
package app.schedule;

import java.io.Serializable;
import java.util.Objects;

public class ScheduleEntry implements Comparable, Serializable {
	
	private int hour, minute;
	private String title;
	private String name;
	private String note;
	private long startTime;
	/**
	 * The default of -1 marks an end time that has not been set.
	 */
	private long endTime = -1l;
	private boolean checked = false;
	
	/**
	 * The course number is null only when the title is null, and then only hour and minute decide.
	 * For example, "101 Intro" against "20 Lab" returns 101-20 = 81, so it sorts later.
	 */
	public int compareSchedule(ScheduleEntry se) {
		String courseNumber = getCourseNumber();
		String otherCourseNumber = se.getCourseNumber();
		if (courseNumber == null || otherCourseNumber == null) {
			if (this.getHour() != se.getHour()) {
				return this.getHour()-se.getHour();
			} else
				return this.getMinute()-se.getMinute();	
		}
		// Numeric first words compare as numbers; if either is not an integer, e.g. "Math 101",
		// they compare as text.
		int one, two;
		try {
			one = Integer.parseInt(courseNumber);
			two = Integer.parseInt(otherCourseNumber);
		} catch (NumberFormatException e) {
			// one carries the text comparison and two is 0, so the shared one != two test below
			// also handles text course numbers.
			one = courseNumber.compareTo(otherCourseNumber);
			two = 0;
		}
		if (one != two) {
			return one-two;
		} else {
			if (this.getHour() != se.getHour()) {
				return this.getHour()-se.getHour();
			} else
				return this.getMinute()-se.getMinute();
		}
	}
	
	public int getHour() {
		return hour;
	}

	@Override
	public int compareTo(Object obj) {
		return compareSchedule((ScheduleEntry) obj);
	}

	public String getNote() {
		return note;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ScheduleEntry) {
			if (this == obj)
				return true;
			ScheduleEntry se = (ScheduleEntry)obj;
			return (Objects.equals(title, se.title) && hour == se.hour && minute == se.minute);
		} else
			return false;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public int hashCode() {
		// Builds the hash from the same three fields that equals checks, so equal entries hash
		// alike; a null title adds "null".
		return (title+hour+minute).hashCode();
	}
	
	/**
	 * Returns the first word of the trimmed title, e.g. "  CS 101 " gives "CS". A title without a
	 * space is returned as it is, untrimmed.
	 */
	public String getCourseNumber() {
		if (title != null && !title.trim().equalsIgnoreCase("")) {
			String trim = title.trim();
			int index = trim.indexOf(" ");
			if (index > -1)
				return trim.substring(0, index).trim();
		}
		return title;
	}

	public int getMinute() {
		return minute;
	}

	public String getTitle() {
		return title;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String formatFull() {
		// Minutes are not zero-padded, so 9 and 5 print as "9:5". This method uses name, while
		// toString uses title.
		return String.format("%s %d:%d %s", name, hour, minute, note);
	}
	
	@Override
	public String toString() {
		return String.format("%s %d:%d %s", title, hour, minute, note);
	}

	public String formatTime() {
		return String.format("%s %d:%d", name, hour, minute);
	}

	public String formatTimeAndNote() {
		return String.format("%d:%d %s", hour, minute, note);
	}
}
