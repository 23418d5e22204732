/*
 * Spinner that starts with no choice made. A private flag records whether the user has picked an
 * item. Every adapter is wrapped so that the prompt text replaces the selected view until that
 * flag is set.
 */
package com.syneren.tunneling.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that starts with nothing selected: getSelectedItemPosition() is -1 and the prompt
 * shows in place of an item until the user picks one. Setting the adapter again clears the pick.
 */
public class NoDefaultSpinner extends AppCompatSpinner {

    /**
     * Controls both the -1 position reported by getSelectedItemPosition and the prompt shown by
     * PromptAdapter.getView.
     */
    private boolean picked = false;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        picked = false;
        // A null adapter is passed through as null. Any other adapter is wrapped, which the cast
        // in setSelection relies on.
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    /**
     * Called by the drop-down when the user picks an item.
     */
    @Override
    public void setSelection(int position) {
        // The flag is set before super.setSelection, so any view the spinner builds during the
        // selection already shows the real item.
        picked = true;
        super.setSelection(position);
        if (getAdapter() != null) {
            // Rebuilds the shown view, which was the prompt until now.
            ((PromptAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public int getSelectedItemPosition() {
        // INVALID_POSITION is -1, which the contact form test checks before and after a reset.
        return picked ? super.getSelectedItemPosition() : INVALID_POSITION;
    }

    /**
     * Passes everything to the given adapter, but shows the prompt as the selected view while
     * nothing is picked.
     */
    private class PromptAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView makes the wrapped adapter build a new view each time, so prompt
            // text placed on one view is never reused for a picked item.
            View view = adapter.getView(position, null, parent);
            // Only TextView rows can show the prompt. Any other row type shows the item at that
            // position even before a pick.
            if (!picked && view instanceof TextView) {
                ((TextView) view).setText(getPrompt());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }
    }
}
