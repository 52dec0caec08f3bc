package app.savedstate;

public abstract class ViewTagIds {
    /**
     * Key under which ViewTreeOwners stores the RestartOwner as a view tag.
     */
    public static final int viewTagId = 2131362726;
}
