/*
 * Lets the user pick an international dialing code and returns it to the caller as an activity
 * result. The activity hosts a list fragment that reads area_code.json from assets, turns each
 * entry into an AreaCode, and shows the entries through AreaCodeSelectAdapter. A tapped row goes
 * back through OnAreaCodeSelectListener to the activity, which stores the chosen code under
 * "area_code" and finishes. The host must implement that listener, because the fragment casts its
 * context to it.
 */
package com.peldevik.planB.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.peldevik.planB.R
import com.peldevik.planB.ui.AbsBaseActivity
import com.peldevik.planB.ui.AbsListFragment
import com.peldevik.planB.ui.MyListAdapter
import com.scwang.smart.refresh.layout.api.RefreshLayout

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

import org.json.JSONObject

class AreaCodeSelectActivity : AbsBaseActivity(), OnAreaCodeSelectListener {

    override fun getLayoutId(): Int = R.layout.activity_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "国际区号"

        // The fragment gets no arguments because it loads its own data from assets. After a
        // recreation the system restores it.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.fl_content, AreaCodeSelectFragment()).commit()
    }

    /**
     * A caller started for result reads the parcelable AreaCode from the "area_code" extra along
     * with RESULT_OK.
     */
    override fun onAreaCodeSelect(areaCode: AreaCode) {
        val intent = Intent()
        intent.putExtra("area_code", areaCode)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    class AreaCodeSelectFragment : AbsListFragment<AreaCode, AreaCodeSelectAdapter.ViewHolder>() {

        private var onAreaCodeSelectListener: OnAreaCodeSelectListener? = null

        private val codeAreas: MutableList<AreaCode> = mutableListOf()

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // The cast throws ClassCastException if the hosting context does not implement
            // OnAreaCodeSelectListener.
            onAreaCodeSelectListener = context as OnAreaCodeSelectListener
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The list is a fixed local set, so pull-to-refresh and load-more are turned off and
            // the empty view is hidden; this is why onRefresh and onLoadMore do nothing.
            refreshLayout?.setEnableRefresh(false)
            refreshLayout?.setEnableLoadMore(false)
            contentEmptyView?.visibility = View.GONE

            // The list is filled completely before setItems hands it to the adapter, and
            // notifyDataSetChanged then redraws the rows.
            initAreaCode()
            setItems(codeAreas)
            notifyDataSetChanged()
            setOnItemClickListener(object : MyListAdapter.OnItemClickListener<AreaCode> {
                override fun onItemClick(item: AreaCode) {
                    onAreaCodeSelectListener?.onAreaCodeSelect(item)
                }
            })
        }

        /**
         * Reads the whole asset line by line into one string and parses it as a JSON object. It
         * then appends one AreaCode per element of the object's "list" array, taking "city" as the
         * area and "code" as the code. Entries keep the file's order.
         */
        private fun initAreaCode() {
            val assetManager: AssetManager = resources.assets
            val inputStream: InputStream = assetManager.open("area_code.json")
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var line: String? = ""
            var result = ""
            line = bufferedReader.readLine()
            while (null != line) {
                result += line
                line = bufferedReader.readLine()
            }
            val jsonObject = JSONObject(result)

            val codeList = jsonObject.optJSONArray("list")
            // If the "list" array is missing, length is 0 and nothing is added.
            val length = codeList?.length() ?: 0
            for (i in 0 until length) {
                val codeObject = codeList?.optJSONObject(i)
                // getString throws JSONException when a key is absent. The empty-string fallback
                // applies only when the element itself is not a JSON object.
                val area: String = codeObject?.getString("city") ?: ""
                val code: String = codeObject?.getString("code") ?: ""
                codeAreas.add(AreaCode(area, code))
            }
            // Closing the InputStreamReader also closes the asset stream it wraps.
            inputStreamReader.close()
        }

        override fun getMyAdapter(): MyListAdapter<AreaCode, AreaCodeSelectAdapter.ViewHolder> {
            return AreaCodeSelectAdapter()
        }

        override fun onRefresh(refreshLayout: RefreshLayout) {

        }

        override fun onLoadMore(refreshLayout: RefreshLayout) {

        }
    }

    class AreaCodeSelectAdapter : MyListAdapter<AreaCode, AreaCodeSelectAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_area_code_select,
                    parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The item is captured at bind time, so the click listener reports the entry shown at
            // this position.
            val item = items?.get(position)
            holder.mItemView.setOnClickListener {
                item?.let {
                    itemClickListener?.onItemClick(it)
                }
            }
            holder.areaTextView.text = item?.area
            holder.codeTextView.text = item?.code
        }

        /**
         * Caches the row view and its two text views so that binding does not repeat findViewById
         * lookups.
         */
        inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val mItemView = mView
            val areaTextView: TextView = mView.findViewById(R.id.tv_area)
            val codeTextView: TextView = mView.findViewById(R.id.tv_code)
        }
    }

    /**
     * Implements Parcelable so it can travel in the result Intent. writeToParcel and the Parcel
     * constructor must use the same order, area then code, and a null string read from a parcel
     * becomes an empty string.
     */
    data class AreaCode(val area: String, val code: String) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "")

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(area)
            parcel.writeString(code)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android locates a Parcelable's creator through a static field named CREATOR, which is
         * why the companion object carries that name.
         */
        companion object CREATOR : Parcelable.Creator<AreaCode> {
            override fun createFromParcel(parcel: Parcel): AreaCode {
                return AreaCode(parcel)
            }

            override fun newArray(size: Int): Array<AreaCode?> {
                return arrayOfNulls(size)
            }
        }
    }
}
