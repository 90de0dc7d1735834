package cz.dorvezo.settings;

import cz.dorvezo.data.ItemData;

/**
 * Receives taps on the rows and on the cancel and done buttons of an ItemAdapter list.
 */
public interface ItemClickedListener {
    /**
     * Receives the item of the tapped row; the adapter itself never changes its tick.
     */
    void onItemClicked(ItemData<?> item);

    void onCancelClicked();

    void onDoneClicked();
}
