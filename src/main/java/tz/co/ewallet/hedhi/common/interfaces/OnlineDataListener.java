/*
 * Gives access to the DataSynchronizer that an implementer uses for online data.
 */
package tz.co.ewallet.hedhi.common.interfaces;

import tz.co.ewallet.hedhi.common.DataSynchronizer;

public
interface OnlineDataListener {
    DataSynchronizer getDataSynchronizer();
}
