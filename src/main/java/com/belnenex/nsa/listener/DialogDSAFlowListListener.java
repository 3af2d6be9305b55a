/*
 * Click callback for a flow list item, passing its name and id.
 */
package com.belnenex.nsa.listener;

public interface DialogDSAFlowListListener {
    void onDSAFlowListClicked(String name, String id);
}
