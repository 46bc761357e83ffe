/*
 * A RecyclerView that clears its adapter whenever it is detached from its window, so a detached
 * list keeps no adapter or item views.
 */
package com.tornetro.songs.chifayarab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views as the adapter becomes null, so
        // showing items again after reattaching needs setAdapter to be called again.
        swapAdapter(null, true);
    }
}
