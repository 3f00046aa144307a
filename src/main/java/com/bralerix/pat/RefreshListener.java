/*
 * Callback for reloading data, handed an integer count by its caller.
 */
package com.bralerix.pat;

public interface RefreshListener {
    void refreshData(int count);
}
