/*
 * Shows the VPN server list as an expandable list, with ServerList entries as groups and their
 * NetworkItem entries as children, and lets the user pick one to connect to. On creation it fills
 * the list from CoreModel.getServListFromDao, then asks CoreModel.getServerList for a fresh list,
 * again on each swipe refresh. After each load, CoreModel.startPing runs, and its IP-keyed result
 * map is assigned to the adapter's pingMapping, which redraws the rows. Picking a server, or smart
 * mode, posts a ServerInfo on LiveDataEventBus channel 0 and closes the page, after a NormalDialog
 * confirmation when the VPN is already connected. A banner ad loader started in initView is
 * stopped in onDestroy, where the shown ad is destroyed too.
 */
package com.master.core.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.master.R
import com.master.core.CoreModel
import com.master.core.VpnServerManager
import com.master.core.ad.ADManager
import com.master.core.bean.NetworkItem
import com.master.core.bean.ServerList
import com.master.core.event.Event
import com.master.core.event.ServerInfo
import com.master.ui.LysTextView
import com.master.ui.NormalDialog
import com.master.utils.LiveDataEventBus

import java.util.HashMap

import sg.bigo.ads.api.BannerAd

class SevListAty : BaseAty() {
    /**
     * Assigned in initView before any listener or network callback can run; performConn and
     * updateFromNetwork both read it.
     */
    lateinit var connServerAdapter: ConnServerAdapter
    /**
     * Builds the page right after the base activity's own creation step.
     */
    override fun onCreateOver(savedInstanceState: Bundle?) {
        super.onCreateOver(savedInstanceState)
        initView()
    }

    fun initView() {
        // Posts the "open_servers_page" event each time the page's views are set up.
        Event.post("open_servers_page")
        findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly)
            .setColorSchemeColors(resources.getColor(R.color.section_select))
        findViewById<ExpandableListView>(R.id.sev_content_view).apply {
            // The default indicator is removed because the group row draws its own up or down
            // arrow from isExpanded in getGroupView.
            this.setGroupIndicator(null)
            // Starts with an empty list so the adapter can be attached before any data is known.
            connServerAdapter = ConnServerAdapter(emptyList())
            setAdapter(connServerAdapter)
            // The stored list is shown at once while the network request below runs; a null result
            // leaves the list empty, and pinging starts only when there is at least one group.
            CoreModel.getServListFromDao()?.let { localServList ->
                connServerAdapter.updateData(localServList)
                if (localServList.isNotEmpty()) {
                    //异步更新ping
                    CoreModel.startPing(localServList.toMutableList()) { mapPing ->
                        connServerAdapter.pingMapping = mapPing
                    }
                }
            }
            // When a VPN connection is up, the user must confirm in a dialog, whose confirm action
            // runs performConn and then dismisses it; otherwise the server is chosen at once.
            setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                if (VpnServerManager.isConnected()) {
                    val dialog = NormalDialog(this@SevListAty)
                    dialog.settleContent(
                        null,
                        getString(R.string.trip_discon),
                        getString(R.string.disconnect)
                    ) {
                        performConn(groupPosition, childPosition)
                        dialog.dismiss()
                    }
                    dialog.show()
                } else {
                    performConn(groupPosition, childPosition)
                }
                // Returning true marks the click as handled.
                true
            }
        }
        // Pull-to-refresh reruns the network fetch, which also clears the spinner when its
        // callback arrives.
        findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).setOnRefreshListener {
            updateFromNetwork()
        }
        // The first network fetch replaces the stored list only if it succeeds with a non-empty
        // result.
        updateFromNetwork()
        // onSetView keeps the loaded ad in adView so onDestroy can destroy it and binds it into
        // the sev_ad frame; cannotShow does nothing, leaving that frame as it was.
        loader = ADManager.BannerADManager(
            ADManager.AD_TYPE_SEV_BANNER,
            onSetView = {
                adView = it.ad
                ADManager.bindBannerView(findViewById<FrameLayout>(R.id.sev_ad), it)
            }, cannotShow = {
            }
        )
        loader?.start()
    }

    /**
     * Kept so onDestroy can stop the loader.
     */
    var loader: ADManager.BannerADManager? = null

    /**
     * Each row view caches its child views in a holder stored in the view's tag, so findViewById
     * runs once per inflated row rather than on every bind.
     */
    class ConnServerAdapter(data: List<ServerList>) : BaseExpandableListAdapter() {
        /**
         * Replaced as a whole by updateData and read by every count and lookup below.
         */
        private var data: List<ServerList> = data

        /**
         * Maps an IP to its ping text; the setter calls notifyDataSetChanged so visible child rows
         * rebind with the new values, and until the first ping result getPing returns "" for every
         * row.
         */
        var pingMapping: Map<String, String> = HashMap<String, String>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * The ping map is left as is, so old ping texts stay for IPs still present until the next
         * startPing result replaces the map.
         */
        fun updateData(newData: List<ServerList>) {
            data = newData
            notifyDataSetChanged()
        }


        override fun getGroup(groupPosition: Int): ServerList {
            return data[groupPosition]
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            viewContent: View?,
            parent: ViewGroup
        ): View {
            // A recycled view is reused; item_group_ex_lis is inflated only when none is passed
            // in.
            var convertView: View? = viewContent
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_group_ex_lis, parent, false)
            }
            // A tag that is already a GroupHolder is reused; otherwise a new holder is built from
            // the row's views and stored in the tag for later binds.
            val holder = convertView!!.tag.let {
                if (it is GroupHolder) {
                    it
                } else {
                    null
                }
            } ?: GroupHolder(
                convertView.findViewById(R.id.item_icon),
                convertView.findViewById(R.id.item_title),
                convertView.findViewById(R.id.item_right)
            ).apply {
                convertView?.tag = this
            }
            holder.apply {
                iconView.setImageResource(getCityResIdByName(getGroup(groupPosition).iconName))
                titleView.setText(getGroup(groupPosition).gpName)
                // Up arrow while the group is open, down arrow while it is closed.
                rightIconView.setImageResource(if (isExpanded) R.mipmap.ic_up_arrow else R.mipmap.ic_down_arrow)
            }
            return convertView
        }

        override fun getGroupCount(): Int {
            return data.size
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // A null itemList counts as zero children, so such a group opens to nothing.
            return getGroup(groupPosition).itemList?.size ?: 0
        }

        override fun getChild(groupPosition: Int, childPosition: Int): NetworkItem {
            return getGroup(groupPosition).itemList!![childPosition]
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return (groupPosition * childPosition).toLong()
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            viewContent: View?,
            parent: ViewGroup
        ): View {
            // Same reuse pattern as getGroupView, with item_group_ex_lis_x and an ItemHolder.
            var convertView: View? = viewContent
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_group_ex_lis_x, parent, false)
            }
            val holder: ItemHolder = convertView!!.tag.let {
                if (it is ItemHolder) {
                    it
                } else {
                    null
                }
            } ?: ItemHolder(
                convertView.findViewById(R.id.g_item_iv),
                convertView.findViewById(R.id.g_item_tv),
                convertView.findViewById(R.id.g_item_ping)
            ).apply {
                convertView?.tag = this
            }
            holder.apply {
                iconView.setImageResource(
                    getCityResIdByName(
                        getChild(
                            groupPosition,
                            childPosition
                        ).iconName
                    )
                )
                titleView.setText(getChild(groupPosition, childPosition).iName)
                // Ping is looked up by the first IP only. A null or empty ipList shows an empty
                // label.
                pingTv.setText(getPing(getChild(groupPosition, childPosition).ipList?.firstOrNull()))
            }
            return convertView
        }

        fun getPing(ip: String?): String {
            if (ip == null) {
                return ""
            }
            return pingMapping[ip] ?: ""
        }


        /**
         * Children must be selectable for the child click listener set in initView to fire.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Layout id for this page.
     */
    override fun createView(savedInstanceState: Bundle?): Int {
        return R.layout.activity_servers
    }

    /**
     * Views of one group row, cached in the row's tag.
     */
    data class GroupHolder(
        val iconView: ImageView,
        val titleView: LysTextView,
        val rightIconView: ImageView,
    )

    /**
     * Views of one server row, cached in the row's tag.
     */
    data class ItemHolder(
        val iconView: ImageView,
        val titleView: LysTextView,
        val pingTv: LysTextView,
    )


    /**
     * Posts a ServerInfo with isSmart false and the chosen NetworkItem to LiveDataEventBus channel
     * 0, so its observer gets the choice, then closes the page.
     */
    fun performConn(groupPosition: Int, childPosition: Int) {
        LiveDataEventBus.setValue(
            0, ServerInfo().apply {
                isSmart = false
                connItem = connServerAdapter.getChild(groupPosition, childPosition)
            }
        )
        finish()
    }


    /**
     * Closes the page; the View argument is not used.
     */
    fun back(view: View) {
        finish()
    }

    /**
     * Same confirm-if-connected flow as a server click, but the posted ServerInfo has isSmart true
     * and no connItem set.
     */
    fun smartConn(view: View) {
        if (VpnServerManager.isConnected()) {
            val dialog = NormalDialog(this@SevListAty)
            dialog.settleContent(
                null,
                getString(R.string.trip_discon),
                getString(R.string.disconnect)
            ) {
                LiveDataEventBus.setValue(
                    0, ServerInfo().apply {
                        isSmart = true
                        finish()
                    }
                )
                dialog.dismiss()
            }
            dialog.show()
        } else {
            LiveDataEventBus.setValue(
                0, ServerInfo().apply {
                    isSmart = true
                    finish()
                }
            )
        }
    }


    fun updateFromNetwork() {
        // The spinner is shown while the request runs, and the callback hides it whatever the
        // outcome.
        findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).isRefreshing = true
        CoreModel.getServerList { handleSuccess, servList ->
            findViewById<SwipeRefreshLayout>(R.id.sev_refresh_ly).isRefreshing = false
            // On failure or an empty list the current rows and pings stay unchanged; on success
            // the list is replaced and a new ping round starts for it.
            if (handleSuccess && !servList.isNullOrEmpty()) {
                connServerAdapter.updateData(servList)
                CoreModel.startPing(servList) { mapPing ->
                    connServerAdapter.pingMapping = mapPing
                }
            }
        }
    }

    /**
     * Set by the banner loader's onSetView; stays null when no ad was shown.
     */
    var adView: BannerAd? = null
    /**
     * Stops the loader and destroys any shown ad before the base class tears the activity down.
     */
    override fun onDestroy() {
        loader?.stop()
        adView?.destroy()
        super.onDestroy()
    }

}
