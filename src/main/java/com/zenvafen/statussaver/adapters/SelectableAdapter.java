/*
 * Keeps the set of selected row positions for a RecyclerView adapter and notifies each row whose
 * state changes. Subclasses then redraw that row in onBindViewHolder() by calling isSelected().
 * Selections are stored by position, not by item.
 */
package com.zenvafen.statussaver.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{

    /**
     * Only true values are ever stored, so an unselected position has no key at all.
     */
    private SparseBooleanArray selectedPositions;

    public SelectableAdapter() {
        selectedPositions = new SparseBooleanArray();
    }

    public void clearSelections() {
        // Copy the positions before clearing, so each one that was selected still reaches notifyItemChanged().
        List<Integer> selectedItems = getSelectedItems();
        selectedPositions.clear();
        for (Integer position: selectedItems) {
                notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    /**
     * The keys come back in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); ++i) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    public boolean isSelected(int position){
        // Builds the key list and searches it, so each call takes time in proportion to the number
        // of selections.
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyItemChanged(position);
    }
}
