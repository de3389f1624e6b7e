/*
 * Feeds an ExpandableListView with section headers and layer rows, where each row shows a layer
 * name and a tinted switch. Headers are kept in a list, and their titles key the map of child
 * lists, so each lookup goes from header position to title to child list; a title missing from the
 * map gives null and the lookup throws. Switch changes are written straight into the shared
 * LayerItem objects, which getData returns as one list and clear resets.
 */
package pt.aldalor.nature_benefits.map.historyMap.z_expandable_list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.aldalor.nature_benefits.R;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ExpandableListHeader> headers; // header titles
    // child data keyed by header title
    private Map<String, List<LayerItem>> children;
    /**
     * Sum of the sizes of all lists in the map, counted once in the constructor; later changes to
     * those lists do not update it.
     */
    private int childrenCount;

    public CustomExpandableListAdapter(Context context, List<ExpandableListHeader> headers, Map<String, List<LayerItem>> children) {
        this.headers = headers;
        this.children = children;
        this.context = context;

        //Find the number of all children
        for (List<LayerItem> childList : children.values()) {
            childrenCount += childList.size();
        }
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    //Can not be less than 1
    @Override
    public int getChildTypeCount() {
        // Pairs with getChildType, which gives every row its own type, so a recycled row view is
        // handed back only for the same position.
        return childrenCount;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(headers.get(groupPosition).getTitle()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's child list, not its header; getGroupItem returns the header.
        return this.children.get(this.headers.get(groupPosition).getTitle());
    }

    public ExpandableListHeader getGroupItem(int groupPosition) {
        return this.headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.children.get(this.headers.get(groupPosition).getTitle()).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Flat index across all groups: the sizes of the earlier groups plus childPosition. With
        // groups of 3 and 2 children, group 1 child 1 gets 3 + 1 = 4; group 0 skips the loop
        // because its sum would be 0 anyway.
        if (groupPosition == 0) {
            return childPosition;
        } else {
            int sum = 0;
            for (int i = 0; i < groupPosition; i++) {
                sum += this.getChildrenCount(i);
            }
            return sum + childPosition;
        }
    }

    public List<LayerItem> getData() {
        // Joins the child lists in header order, so each item's index here equals its id from
        // getChildId.
        List<LayerItem> data = new ArrayList<>();
        for (ExpandableListHeader header : headers) {
            data.addAll(children.get(header.getTitle()));
        }
        return data;
    }

    public void clear() {
        for (ExpandableListHeader header : headers) {
            for (LayerItem item : children.get(header.getTitle())) {
                item.setChecked(false);
                item.setModified(false);
            }
        }
        // Makes the visible switches redraw from the reset flags.
        notifyDataSetChanged();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Same flat index as getChildId; it stays below getChildTypeCount while the headers cover
        // the lists counted in the constructor.
        if (groupPosition == 0) {
            return childPosition;
        } else {
            int sum = 0;
            for (int i = 0; i < groupPosition; i++) {
                sum += this.getChildrenCount(i);
            }
            return sum + childPosition;
        }
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        // convertView is ignored and a new header view is inflated on every call.
        convertView = layoutInflater.inflate(R.layout.list_groupheader, parent, false);

        ExpandableListHeader headerItem = getGroupItem(groupPosition);

        // A down arrow marks an expanded group and an up arrow a collapsed one.
        if (isExpanded) {
            ((ImageView) convertView.findViewById(R.id.arrow)).setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);


        } else {
            ((ImageView) convertView.findViewById(R.id.arrow)).setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        }

        TextView headerText = convertView.findViewById(R.id.headerText);
        headerText.setText(headerItem.getTitle());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
// Get the data item for this position
        final LayerItem child = (LayerItem) getChild(groupPosition, childPosition);

        View rowView;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.list_child_view, parent, false);
            // The tag holds the row view itself, so reading it back from convertView gives the
            // same view.
            rowView.setTag(rowView);
        } else {
            rowView = (View) convertView.getTag();
        }
        Switch toggle = rowView.findViewById(R.id.toogle);


        TextView childName = rowView.findViewById(R.id.childName);
        childName.setText(child.getName());

        //Anulate the listener while program is updating
        toggle.setOnCheckedChangeListener(null);
        // Without clearing the listener first, this setChecked would fire the previous listener
        // and write the state into whichever item that listener was bound to.
        toggle.setChecked(child.isChecked());

        tintSwitch(child.getColorThumb(), child.getColorTrack(), toggle);

        // Attach a listener to the switch if it's clicked
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> child.setChecked(isChecked));
        return rowView;
    }


    /**
     * Tint the Switch thumb (sdk >= 23) and track (sdk >= 24)
     *
     * @param colorThumb thumb color
     * @param colorTrack track color
     * @param toggle     the switch
     */
    private void tintSwitch(int colorThumb, int colorTrack, Switch toggle) {

        // ColorStateList takes the first entry whose states match, so a disabled switch gets the
        // first colour even when checked, and the empty set covers every other state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{} // default
        };

        int[] thumbColors = new int[]{
                colorThumb,
                colorThumb,
                colorThumb,
        };

        //Thumb tint needs sdk 23, track tint needs sdk 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggle.setThumbTintList(new ColorStateList(states, thumbColors));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The track is light gray when disabled or unchecked and takes the item's track colour
            // only when checked, blended in OVERLAY mode.
            toggle.setTrackTintList(new ColorStateList(states, new int[]{Color.LTGRAY, colorTrack, Color.LTGRAY}));
            toggle.setTrackTintMode(PorterDuff.Mode.OVERLAY);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows never report child clicks, so input comes only through the switch.
        return false;
    }
}
