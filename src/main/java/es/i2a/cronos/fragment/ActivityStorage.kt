/*
 * Holds one process-wide activity list that any code may read or replace.
 */
package es.i2a.cronos.fragment

import es.i2a.cronos.model.Activity

object ActivityStorage {

    var activities : ArrayList<Activity>? = null
}
