/*
 * Callback for reloading data, with no arguments passed by its caller.
 */
package com.bralerix.pat;

public interface Refreshable {
    void refreshData();
}
