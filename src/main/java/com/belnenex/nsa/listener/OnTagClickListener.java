/*
 * Tag click callback giving the tag's position and the Tag itself.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.ui.Tag;

public interface OnTagClickListener {
    void onTagClick(int position, Tag tag);
}
