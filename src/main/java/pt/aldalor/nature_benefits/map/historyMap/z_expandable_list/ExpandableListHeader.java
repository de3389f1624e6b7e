/*
 * Holds one section header: its title, which the adapter also uses as the key for that section's
 * child list, and an expandable flag.
 */
package pt.aldalor.nature_benefits.map.historyMap.z_expandable_list;

public class ExpandableListHeader {
    private boolean isExpandable;
    private String title;

    public ExpandableListHeader(boolean isExpandable, String title) {
        this.isExpandable = isExpandable;
        this.title = title;

    }

    public boolean isExpandable() {
        return isExpandable;
    }

    public String getTitle() {
        return title;
    }
}
