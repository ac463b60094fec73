/*
 * Row click callback carrying the clicked view, position and long-click flag.
 */
package com.alvatia.infocare.Fragment;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position, boolean isLongClick);
}
