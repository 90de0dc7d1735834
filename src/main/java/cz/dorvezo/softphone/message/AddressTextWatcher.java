/*
 * Turns typing in the recipient field into either a delayed contact search or a new recipient,
 * depending on whether the text contains the ", " separator. It reads and replaces the pending
 * search Runnable that it shares with AddressView, and it keeps the last seen text so that a
 * search only runs when the text has changed.
 */
package cz.dorvezo.softphone.message;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import cz.dorvezo.ali.AndroidUtil;

class AddressTextWatcher implements TextWatcher {

        final AddressView addressView;
        String previousQuery;

        AddressTextWatcher(AddressView addressView) {
            this.addressView = addressView;
            this.previousQuery = "";
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Any search that is still pending is cancelled first, so only the latest text is
            // searched.
            AndroidUtil.handler.removeCallbacks(addressView.mSearchRunnable);
            String query = s.toString();
            int index = query.lastIndexOf(AddressView.RECIPIENT_SEPARATE_SHOW);
            if (index == -1) {
                if (!query.equals(previousQuery)) {
                    // The Runnable is stored on the view so that the next keystroke can cancel it.
                    addressView.mSearchRunnable = () ->
                        this.addressView.mContactList.searchContacts(query, AddressView.SEARCH_LIMIT);
                    // The 200 ms delay means a run of quick keystrokes causes only one search, for
                    // the last text typed.
                    AndroidUtil.handler.postDelayed(addressView.mSearchRunnable, 200);
                }
            } else {
                // Everything before the last separator becomes one recipient; for "123, " the
                // index is 3 and the recipient is "123". Clearing the field calls this watcher
                // again with empty text.
                String input = s.toString().substring(0, index);
                if (!TextUtils.isEmpty(input)) {
                    addressView.addNumberToListRecipients(input, null);
                }
                addressView.mAddressInput.setText("");
            }

            // This runs even after a recipient is committed, so the next text is compared against
            // the raw text that contained the separator.
            previousQuery = query;
            addressView.mAddressInput.requestLayout();
        }
    }
