/*
 * RecyclerView view holder base that can keep an owning Fragment and leaves binding one item of
 * type T to subclasses through setData.
 */
package tz.co.ewallet.hedhi.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ViewHolderCustom<T> extends RecyclerView.ViewHolder{
    protected Fragment fragment;
    public ViewHolderCustom(View itemView) {
        super(itemView);
    }

    /**
     * fragment stays null until this is called.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    protected abstract void setData(T data);
}
