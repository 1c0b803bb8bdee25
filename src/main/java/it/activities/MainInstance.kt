/*
 * Holds one process-wide reference to a MainActivity, set through setLocalInstance and readable
 * from anywhere.
 */
package it.activities

import it.privodex.MainActivity

object MainInstance {
    var activity: MainActivity? = null
        private set

    fun setLocalInstance(activity: MainActivity) {
        this.activity = activity
    }
}
