package net.calsazo.nabilalawadhyqisasMp3;

import android.view.ContextMenu;

/**
 * Callbacks through which a list's rows hand their clicks and context menus to the screen.
 */
public final class ListCallbacks {

    private ListCallbacks() {
    }

    public interface ClickCallback {

        /**
         * @param position The adapter position of the clicked row, or RecyclerView.NO_POSITION
         */
        void onItemClick(int position);
    }

    public interface ContextMenuCallback {

        /**
         * Fill the context menu of a row: group id = action, item id = position.
         *
         * @param menu     The menu to fill
         * @param position The adapter position of the row, or RecyclerView.NO_POSITION
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
