/*
 * Factory that builds a typed ViewHolderCustom for a parent view and an item.
 */
package tz.co.ewallet.hedhi.common.interfaces;

import android.view.ViewGroup;

import tz.co.ewallet.hedhi.common.ViewHolderCustom;

public
interface ViewHolderManager<T> {
    ViewHolderCustom<T> create(ViewGroup parent, T t);
}
