/*
 * Holds one plan day: its day number, a list of parsed verse references that starts empty, and a
 * completion flag that starts false.
 */
package app.plan2;

import java.util.ArrayList;
import java.util.List;

public class Day {
    public List references = new ArrayList();
    public boolean completed;
    public int day;

    public Day() {
        this.completed = false;
    }

    public int getDay() {
        return this.day;
    }

    public List getReferences() {
        return this.references;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
