/*
 * Contract for records that expose an id and save themselves into DB.
 */
package tz.co.ewallet.hedhi.common.interfaces;

import tz.co.ewallet.hedhi.common.DB;

public
interface DBItem {
    int getId();

    void save(DB db);
}
