/*
 * Fills the description line of contact-source rows in a settings list, on top of the binding done
 * by ItemAdapter. For draggable rows whose item value is "ws" or "dav", it shows a red
 * configuration-needed notice when the source's URL is empty. Otherwise it shows a summary built
 * from the settings stored in GuiContext.
 */
package cz.dorvezo.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.widget.ContactSourcesWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Util;

public class ContactSourceAdapter extends ItemAdapter {

    public ContactSourceAdapter(Context context, final OnDragStartListener listener, final String cancelText, final String doneText, final ItemClickedListener itemClickedListener) {
        super(context, listener, cancelText, doneText, itemClickedListener);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only TYPE_ITEM rows carry a ContactSourcesWidget.Item; other view types keep whatever
        // the superclass bound.
        final int viewType = getItemViewType(position);

        switch (viewType) {
            // regular (draggable) item
            case TYPE_ITEM:
                final DraggableViewHolder itemHolder = (DraggableViewHolder) holder;
                final ContactSourcesWidget.Item item = (ContactSourcesWidget.Item) mItems.get(position).data;
                switch (item.getValue()) {
                    case "ws":
                        // An empty web-service contacts URL means the source cannot be used yet.
                        if (TextUtils.isEmpty(GuiContext.instance().wsContactsUrl.get())) {
                            itemHolder.descriptionView.setText(R.string.configuration_needed);
                            itemHolder.descriptionView.setTextColor(Color.RED);
                        } else {
                            // The color is reset explicitly because a recycled holder may still
                            // carry the red color from a row that needed configuration.
                            itemHolder.descriptionView.setTextColor(AndroidUtil.getColor(R.color.secondary_text_color));
                            // A configured title wins; otherwise the domain taken from the URL is
                            // shown instead.
                            String summary = GuiContext.instance().webServiceContactsTitle.get();
                            if (!TextUtils.isEmpty(summary)) {
                                itemHolder.descriptionView.setText(summary);
                            } else {
                                final String value = Util.getDomainFromUri(GuiContext.instance().wsContactsUrl.get());
                                itemHolder.descriptionView.setText(value);
                            }
                        }
                        break;
                    case "dav":

                        if (TextUtils.isEmpty(GuiContext.instance().cardDavPrincipalUrl.get())) {
                            itemHolder.descriptionView.setText(R.string.configuration_needed);
                            itemHolder.descriptionView.setTextColor(Color.RED);
                        } else {
                            itemHolder.descriptionView.setTextColor(AndroidUtil.getColor(R.color.secondary_text_color));

                            // Builds user@domain when a username is stored, else just the domain.
                            // For username u and a principal URL whose domain is d, the text is
                            // "u@d".
                            StringBuffer address = new StringBuffer();
                            if (!TextUtils.isEmpty(GuiContext.instance().cardDavUsername.get())) {
                                address.append(GuiContext.instance().cardDavUsername.get());
                                address.append("@");
                            }
                            address.append(Util.getDomainFromUri(GuiContext.instance().cardDavPrincipalUrl.get()));
                            itemHolder.descriptionView.setText(address.toString());
                        }
                        break;
                    // Other source values leave the description as the superclass set it.
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
