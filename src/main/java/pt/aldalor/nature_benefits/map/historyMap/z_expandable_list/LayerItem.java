/*
 * Holds one layer row's state: the display name and url value taken from a LAYERS constant, the
 * checked and modified flags that the list adapter reads and resets, and a thumb colour from which
 * a darker track colour is derived.
 */
package pt.aldalor.nature_benefits.map.historyMap.z_expandable_list;

import android.graphics.Color;

import pt.aldalor.nature_benefits.map.historyMap.TileProviderFactory;

public class LayerItem {
    private final String name;
    private final String url;
    private boolean modified;
    private boolean checked;
    private final String colorThumb;

    public LayerItem(TileProviderFactory.LAYERS layer) {
        // The name is fixed in the language active at construction, so a later language change
        // needs new items.
        this.name = layer.getLocalizedValue();
        // The url field holds the layer's English name from getValue.
        this.url = layer.getValue();
        this.modified = false;
        this.checked = false;
        this.colorThumb = layer.getColorThumb();
    }

    public void toggleItemChecked() {
        checked = !checked;
    }

    public String getName() {
        return name.replace("\n", " ");
    }

    public boolean isChecked() {
        return checked;
    }

    void toggleItemModified() {
        modified = !modified;
    }

    public boolean isModified() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Get the track color (according the thumb color)
     * @return the Track Color
     */
    public int getColorTrack() {
        //Convert RGB to HSV
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(colorThumb), hsv);
        //Less 20% in V
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public int getColorThumb() { return Color.parseColor(colorThumb);    }
}
