/*
 * Base RecyclerView adapter that holds a nullable item list and an item click listener for
 * subclasses to use when binding rows.
 */
package com.peldevik.planB.ui

import androidx.recyclerview.widget.RecyclerView

abstract class MyListAdapter<T, V : RecyclerView.ViewHolder> : RecyclerView.Adapter<V>() {


    var items: MutableList<T>? = null

    protected var itemClickListener: OnItemClickListener<T>? = null


    /**
     * Creates the list on first use, so appending to a null list starts a new one; no change
     * notification is sent.
     */
    fun addItems(items: List<T>) {
        if (this.items == null) {
            this.items = ArrayList()
        }
        this.items?.addAll(items)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    fun setOnItemClickListener(listener: OnItemClickListener<T>?) {
        itemClickListener = listener
    }

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }

}
