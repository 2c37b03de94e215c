/*
 * Shows the three workout privacy levels as a list dialog, each row with a name, a description and
 * an icon, and reports the tapped level to a listener. The inner adapter owns the fixed list and
 * renders the rows. The dialog's click handler turns the tapped position back into a
 * WorkoutPrivacy through the same adapter, so row order and reported value always agree.
 */
package com.velvadex.android.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvadex.android.R;
import com.velvadex.android.api.data.WorkoutPrivacy;

public class PrivacyDialog extends DialogFragment {
    /**
     * Kept as a field so the click handler can look up the item at the tapped position.
     */
    private MyPrivacyAdapter adapter;
    private PrivacyDialogListener listener;

    public interface PrivacyDialogListener {
        public void onResult(WorkoutPrivacy privacy);
    }

    public void setListener(PrivacyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MmfDialog);
        // The adapter constructor calls getActivity(), so it can only be built while the fragment
        // is attached, as it is here in onCreateDialog.
        adapter = new MyPrivacyAdapter();

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(getString(R.string.setPrivacy));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getItem returns Object, hence the cast; which is the row index into items.
                WorkoutPrivacy privacy = (WorkoutPrivacy)adapter.getItem(which);
                // With a null listener, the tap is not reported.
                if (listener != null) {
                    listener.onResult(privacy);
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private class MyPrivacyAdapter extends BaseAdapter {
        /**
         * This array fixes the row order: position 0 is PRIVATE, 1 is FRIENDS and 2 is PUBLIC.
         */
        private WorkoutPrivacy[] items = new WorkoutPrivacy[] {
            WorkoutPrivacy.PRIVATE,
            WorkoutPrivacy.FRIENDS,
            WorkoutPrivacy.PUBLIC
        };

        private LayoutInflater inflater;

        public MyPrivacyAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only when none is
            // available.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.privacydialogcell, null);
            }

            WorkoutPrivacy item = items[position];

            // These resource ids start at 0, but the switch covers all three values in items, so
            // each is replaced before use.
            int text = 0;
            int extraText = 0;
            int iconResource = 0;
            switch(item) {
                case PRIVATE:
                    text = R.string.privacyPrivate;
                    extraText = R.string.privacyPrivateDescription;
                    iconResource = R.drawable.ic_private;
                    break;
                case FRIENDS:
                    text = R.string.privacyFriends;
                    extraText = R.string.privacyFriendsDescription;
                    iconResource = R.drawable.ic_friends;
                    break;
                case PUBLIC:
                    text = R.string.privacyPublic;
                    extraText = R.string.privacyPublicDescription;
                    iconResource = R.drawable.ic_public;
                    break;
            }

            TextView tvText = (TextView) convertView.findViewById(R.id.tvMmfItem);
            tvText.setText(text);

            TextView tvExtraText = (TextView) convertView.findViewById(R.id.tvMmfItemButtonExtra);
            tvExtraText.setText(extraText);

            ImageView ivImage = (ImageView) convertView.findViewById(R.id.ivMmfItemPrivacy);
            ivImage.setImageResource(iconResource);

            return convertView;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id comes from the privacy value's own getId rather than from the position.
            return items[position].getId();
        }
    }
}
