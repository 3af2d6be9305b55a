/*
 * Tag deletion callback giving the removed tag's position and the Tag.
 */
package com.belnenex.nsa.listener;

import com.belnenex.nsa.ui.Tag;

public interface OnTagDeleteListener {
    void onTagDeleted(int position, Tag tag);
}
