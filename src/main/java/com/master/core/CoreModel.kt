/*
 * Fetches the server catalogue, connection details and ad settings over HTTP and hands each result
 * to a caller callback posted through the inherited main-looper handler. getServerList parses a
 * nested positional JSON array into ServerList groups with NetworkItem children, keeps only groups
 * whose isFree is 0, stores them with saveServerList and then reports them. getServListFromDao
 * rebuilds the same shape from storage. startPing takes one address per node, and getPingMap
 * gathers latency text keyed by address and publishes it to cachedPing. The inPing flag allows
 * only one ping round at a time.
 */
package com.master.core

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.master.core.ad.ADConfigs
import com.master.core.bean.NetworkItem
import com.master.core.bean.ServerList
import com.master.core.bean.UsrConn
import com.master.core.dao.MainDao
import com.master.core.log.L
import com.master.net.ErrorCode
import com.master.net.OkHttpUtils
import com.master.utils.Ping
import com.master.utils.PingNetUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Call
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

object CoreModel: BaseModel() {

    /**
     * Makes getPingMap drop calls while a round is running; it is cleared only in the delayed
     * completion block.
     */
    private var inPing = false
    /**
     * Map from address to latency text from the last completed round; it stays null until a round
     * finishes.
     */
    var cachedPing:MutableMap<String,String>?=null
        private set

    /**
     * The callback runs on the main looper. On a parse error it gets false plus the groups
     * collected before the error; on a network failure it gets false and null.
     */
    fun getServerList(sevRst:(success:Boolean,rawData:MutableList<ServerList>?)->Unit){
        OkHttpUtils.normalGet("/api/m1/serveurs/",object :OkHttpUtils.NormalCallBack(){
            override fun onSuccess(result: String) {

                var rawData:java.util.ArrayList<ServerList> = java.util.ArrayList()
                try {
                    var json = JSONObject(result)
                    var dArray = json.getJSONArray("d")
                    // Each element of d is read by position: 0 and 1 as strings, 2 as a long, 3
                    // and 5 as ints and 4 as the node array, so a different layout throws and
                    // lands in the catch.
                    0.until(dArray.length()).forEach {
                        var serverArray = dArray.getJSONArray(it)
                        var serItem = ServerList(serverArray.getLong(2),serverArray.getInt(3),serverArray.getInt(5),serverArray.getString(0),serverArray.getString(1))
                        serItem.itemList = java.util.ArrayList()
                        var itemArray = serverArray.getJSONArray(4)
                        0.until(itemArray.length()).forEach {
                            // Each node is also positional (icon name, name, id, rank, address
                            // array) and copies the parent's gID so getServListFromDao can find it
                            // by group.
                            var thisItem = itemArray.getJSONArray(it)
                            (serItem.itemList!! as java.util.ArrayList<NetworkItem>).add(NetworkItem().apply {
                                iconName = thisItem.getString(0)
                                iName = thisItem.getString(1)
                                iId = thisItem.getLong(2)
                                gId = serItem.gID
                                iRank = thisItem.getInt(3)
                                ipList = java.util.ArrayList()
                                var ipArray = thisItem.getJSONArray(4)
                                0.until(ipArray.length()).forEach {inc->
                                    (ipList!! as java.util.ArrayList<String>).add(ipArray.getString(inc))
                                }
                            })

                        }

                        // Groups with any other isFree value are parsed but dropped; for example,
                        // groups with isFree 0, 1, 0 give a list of two, and only those two are
                        // saved and reported.
                        if (serItem.isFree==0){
                            rawData.add(serItem)
                        }

                    }


                    // Storage is replaced before the main-thread post, so it already matches the
                    // list the caller receives; an exception here also goes to the false branch.
                    saveServerList(rawData)

                    mHandler.post {
                        sevRst(true,rawData)
                    }
                }catch (e:Exception){

                    mHandler.post {
                        sevRst(false,rawData)
                    }


                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                mHandler.post {
                    sevRst(false,null)
                }
            }

        })


    }

    /**
     * Loads the stored groups and attaches each group's nodes by querying with its gID; it returns
     * null when the group query does.
     */
    fun getServListFromDao():List<ServerList>?{

        var data =  MainDao.serListDao.queryALL()
        data?.forEach{
            it.itemList = MainDao.serListItemDao.queryAll(it.gID)
        }

        return data

    }

    /**
     * Builds one Ping per node from only the first entry of its ipList, tagged with the node's
     * iId, then starts a round; groups whose itemList is null add nothing.
     */
    fun startPing(rawData:MutableList<ServerList>,pingMap:(map:MutableMap<String,String>)->Unit){
        var pingList = java.util.ArrayList<Ping>()
        rawData.forEach{
            if (it.itemList!=null)
                it.itemList?.forEach{
                    // A null or empty ipList still yields a Ping with an empty address rather than
                    // skipping the node.
                    var ip = it.ipList?.let {
                        if (it.isNullOrEmpty()){
                            null
                        }else{
                            it[0]
                        }
                    }?:""

                    pingList.add(Ping(ip,
                        nodeId = it.iId))
                }
        }

        getPingMap(pingList,pingMap)



    }


    /**
     * Each result arrives through phaseAction. A finished ping stores its tms with "ms" appended,
     * so 42 becomes "42ms", and an unfinished one stores an empty value. When PingNetUtil invokes
     * action, the map is published three seconds later on the main thread.
     */
    fun getPingMap(pingList:MutableList<Ping>,pingMap:(map:MutableMap<String,String>)->Unit){

        // A call made during a running round returns at once, and its pingMap callback is never
        // invoked.
        if (inPing)return

        inPing = true
        // There is one fresh map per round, keyed by address, so two nodes that share an address
        // keep only the later result.
        val mapData = HashMap<String,String>()

        PingNetUtil.startPing(pingList,phaseAction = {
            mapData.put(it.address!!, if (it.isFinish) it.tms.toString()+"ms"
                else ""
                )
        },action = {

            Observable.just(1).delay(3000,TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {


                    // cachedPing is replaced by this round's map before the caller is notified,
                    // and only then is the guard released for the next round.
                    mapData.forEach{(k, v) ->
                        L.e("TEST","Ping test -> "+k+"  "+v)
                    }
                    cachedPing = mapData
                    pingMap(mapData)

                    inPing = false


                }
        })
    }


    /**
     * Deletes all stored groups first, then saves the groups and each non-null item list, so
     * groups from an earlier fetch do not remain.
     */
    fun saveServerList(list:List<ServerList>){
        MainDao.serListDao.deleteAll()
        MainDao.serListDao.saveAll(list)
        list.forEach{
            if (it.itemList!=null)
            MainDao.serListItemDao.saveALL(it.itemList!!)
        }
    }

    /**
     * Requests connection details for node nid and decodes the text of field d into a UsrConn with
     * Gson. The returned OkHttp Call lets the caller cancel the request.
     */
    fun postConn(nid:String,connInfo:(success:Boolean,info:UsrConn?)->Unit):Call{
        return OkHttpUtils.normalGet("/api/m1/choix/?n_i=$nid",object:OkHttpUtils.NormalCallBack(){

            override fun onSuccess(result: String) {
                mHandler.post {
                    // Parsing happens inside the posted block, so a malformed body is reported as
                    // false on the main thread.
                    try {
                        connInfo(true,Gson().fromJson(JSONObject(result).getString("d"),object :TypeToken<UsrConn>(){}.type))
                    }catch (e:Exception){
                        connInfo(false,null)
                    }
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                mHandler.post {
                    connInfo(false,null)
                }
            }

        })

    }

    /**
     * Follows the same flow as postConn, but decodes d into a list of UsrConn entries.
     */
    fun smartConn(connInfo:(success:Boolean,info:java.util.ArrayList<UsrConn>?)->Unit):Call{
        return OkHttpUtils.normalGet("/api/m1/intelligent/",object :OkHttpUtils.NormalCallBack(){
            override fun onSuccess(result: String) {
                mHandler.post {
                    try {
                        connInfo(true,Gson().fromJson(JSONObject(result).getString("d"),object :TypeToken<java.util.ArrayList<UsrConn>>(){}.type))
                    }catch (e:Exception){
                        connInfo(false,null)
                    }
                }
            }

            override fun onFailed(errorCode: ErrorCode) {
                mHandler.post {
                    connInfo(false,null)
                }
            }

        })
    }

    /**
     * Fetches ad settings and decodes d into ADConfigs; the raw body is passed to L.e before
     * parsing.
     */
    fun getADConfig(adRequest:(success:Boolean,adConfigs: ADConfigs?)->Unit):Call{
        return OkHttpUtils.normalGet("/api/m1/bc/",object :OkHttpUtils.NormalCallBack(){

            override fun onSuccess(result: String) {

                mHandler.post {
                    try {
                        L.e("AD","RAW DATA -> "+result)
                        adRequest(true,Gson().fromJson(JSONObject(result).getString("d"),object :TypeToken<ADConfigs>(){}.type))
                    }catch (e:Exception){
                        adRequest(false,null)
                    }
                }
            }

            override fun onFailed(errorCode: ErrorCode) {

                mHandler.post {
                    adRequest(false,null)
                }


            }

        })
    }


}
