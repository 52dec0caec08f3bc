/*
 * Holds one reading plan's metadata and its day list in mutable fields set one by one. getKey
 * rewrites a path-style key into the "plan_" form when it is read.
 */
package app.plan2;

import java.util.ArrayList;
import java.util.List;

public class PlanInfo {
    private boolean completed;
    private String description;
    /**
     * Starts as an empty list, so getDays returns a list even before any setDays call.
     */
    private List days = new ArrayList<>();
    private int dayCount;
    private String key;
    private String name;
    private String subtitle;

    public String getName() {
        return this.name;
    }

    public int getDayCount() {
        return this.dayCount;
    }

    public String getKey() {
        // Turns an asset path such as "plans/x" into the "plan_x" key form
        if (this.key != null && this.key.startsWith("plans/")) {
            // The stored key is overwritten on the first read, so later calls return the "plan_"
            // form as is. Only the part after the last slash is kept, so "plans/a/b" becomes
            // "plan_b".
            this.key = "plan_" + this.key.substring(this.key.lastIndexOf('/') + 1);
        }
        return this.key;
    }

    public List getDays() {
        return this.days;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDays(List days) {
        this.days = days;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
