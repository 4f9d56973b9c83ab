/*
 * Runs the app's Bigo ads: it keeps the ad config, decides for each display chance whether an ad
 * may be shown, loads ads slot by slot in rank order, caches them by slot ID and binds them to
 * views. InsertADManager, NativeADManager and BannerADManager each pass a chance through a random
 * rate and stored show and click counts. Each then either takes a cached ad at once or starts an
 * ADLoader together with a ticker that polls the cache. ADLoader never reports success directly;
 * it only writes to normalADCache, while inloadCache marks slots with a request in flight. A
 * config must be set through initLocalConfig or setAdConfigs first, because a null config makes
 * every limit 0 and so blocks every placement.
 */
package com.master.core.ad

import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import com.google.gson.Gson
import com.master.R
import com.master.core.CoreModel
import com.master.core.IManager
import com.master.core.dao.ADEvents
import com.master.core.dao.MainDao
import com.master.core.event.Event
import com.master.core.log.L
import com.master.ui.LysTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdConfig
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdIconView
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest
import sg.bigo.ads.api.MediaView
import sg.bigo.ads.api.NativeAd
import sg.bigo.ads.api.NativeAdLoader
import sg.bigo.ads.api.NativeAdRequest
import sg.bigo.ads.api.NativeAdView

object ADManager : IManager{
    /**
     * Config in force. While it is null, every limit read in isUnderCountLimit falls back to 0, so
     * all placements are blocked.
     */
    private var adConfigs: ADConfigs? = null
    /**
     * Stores the config as given; filtering and sorting of sources happen later, in getAdConfigs.
     */
    fun setAdConfigs(configs: ADConfigs?) {
        adConfigs = configs
    }

    /**
     * Each call rewrites every placement's ad_sources in place to the enabled sources sorted by
     * ascending rank, then returns the same object. Repeating it changes nothing more, because
     * filtering and sorting an already filtered, sorted list gives the same list. Example: sources
     * ranked 2 (on), 1 (off), 0 (on) become [rank 0, rank 2]. sortedBy is stable, so sources with
     * equal ranks keep their config order.
     */
    fun getAdConfigs(): ADConfigs? {
        adConfigs?.content?.loading_ads?.ad_sources =
            adConfigs?.content?.loading_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        adConfigs?.content?.connect_ads?.ad_sources =
            adConfigs?.content?.connect_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        adConfigs?.content?.disconnect_ads?.ad_sources =
            adConfigs?.content?.disconnect_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        adConfigs?.content?.result_ads?.ad_sources =
            adConfigs?.content?.result_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        adConfigs?.content?.ms_tspeed_native_ads?.ad_sources =
            adConfigs?.content?.ms_tspeed_native_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        adConfigs?.content?.ms_home_banner_ads?.ad_sources =
            adConfigs?.content?.ms_home_banner_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        adConfigs?.content?.ms_serverlist_banner_ads?.ad_sources =
            adConfigs?.content?.ms_serverlist_banner_ads?.ad_sources?.filter {
                it.ON
            }?.sortedBy { it.rank }
        return adConfigs


    }

    /**
     * Placement codes used as adType or type everywhere below. They select the config block in
     * createAdsByType and isUnderCountLimit, the request kind in ADLoader.startLoad, and the
     * analytics event names.
     */
    const val AD_TYPE_OPEN = 0
    const val AD_TYPE_CONN = 1
    const val AD_TYPE_DIS = 2
    const val AD_TYPE_RST = 3
    const val AD_TYPE_SPEED = 4
    const val AD_TYPE_HOME_BANNER = 5
    const val AD_TYPE_SEV_BANNER = 6

    /**
     * Loaded ads keyed by slot ID, shared by every loader and manager. ADLoader adds entries when
     * a request succeeds, the show paths remove an entry when they hand it out, and
     * checkCacheValid and findCache drop expired interstitials. inloadCache below holds slot IDs
     * whose request is still in flight: an ID is added before each request and removed in both
     * load callbacks.
     */
    var normalADCache = TreeMap<String, Cache<*>>()
    // 正在加载中的Ad
    var inloadCache: MutableSet<String> = Collections.synchronizedSet(HashSet())


    /**
     * Starts the Bigo SDK with the app ID and debug mode off; onSdkInitialized runs when the SDK
     * reports ready and only logs.
     */
    override fun load() {
        BigoAdSdk.initialize(
            Core.app, AdConfig.Builder()
                .setAppId("YOUR_BIGO_APP_ID") // 请替换为申请的appId
                .setDebug(false) // 是否开启debug模式
                .build()
        ) { onSdkInitialized() }
    }

    private fun onSdkInitialized() {
        Log.e("AD_RELEASE", "START false")
    }

    /**
     * Requests one ad for a placement by walking its sources group by rank. Each step takes the
     * next rank group, requests its first source, and on failure moves to the following group.
     * When the groups are used up it rebuilds them and starts over while retryCount lasts, then
     * calls onLoadFailed. Example: ranks {0, 1} with retryCount 1 make at most four requests (0,
     * 1, 0, 1) before onLoadFailed.
     */
    class ADLoader(
        var type: Int,
        var retryCount: Int = 1,
        var dataList: ArrayList<AdSource>,
        var onLoadFailed: () -> Unit
    ) {
        /**
         * Rank to sources. LinkedHashMap keeps insertion order, so groups come out in the order
         * their ranks first appear in dataList, which is ascending when the list comes from
         * createAdsByType. Each group is removed once it has been tried.
         */
        private var rankData = LinkedHashMap<Int, ArrayList<AdSource>>()

        init {
            pkgAD()
        }

        /**
         * Groups dataList by rank into rankData; it runs again on each retry, once rankData is
         * empty. Example: A(rank 1), B(rank 1), C(rank 2) give {1: [A, B], 2: [C]}. Only the first
         * source of each group, A and C here, is ever requested.
         */
        private fun pkgAD() {
            dataList.forEach {
                if (rankData.containsKey(it.rank)) {
                    rankData[it.rank]!!.add(it)
                } else {
                    rankData[it.rank] = arrayListOf(it)
                }
            }
        }

        /**
         * Result, speed and home banner codes use native requests; the server list banner uses
         * banner requests. Every other value, unknown ones included, uses interstitial requests.
         */
        fun startLoad() {
            when (type) {
                AD_TYPE_RST, AD_TYPE_SPEED, AD_TYPE_HOME_BANNER -> {
                    loadNative()
                }
                AD_TYPE_SEV_BANNER -> {
                    loadBanner()
                }
                else -> {
                    loadInsert()
                }
            }
        }

        /**
         * Set by cancel and checked only at the start of each step. A request already in flight
         * still completes and still stores its ad in normalADCache.
         */
        private var isCancel = false
        fun cancel() {
            isCancel = true
        }

        /**
         * Interstitial step. Each call consumes one rank group, and the failure callback calls it
         * again, so the recursion walks the groups in order until one succeeds or all retries are
         * spent.
         */
        private fun loadInsert() {
            if(isCancel)return

            // No groups are left, so either one retry is spent by rebuilding the groups or
            // onLoadFailed ends the load. With an empty dataList the rebuild stays empty, so each
            // retry is spent at once and onLoadFailed follows.
            if (rankData.isEmpty()) {
                if (retryCount > 0) {
                    retryCount--
                    pkgAD()
                    loadInsert()
                } else {
                    onLoadFailed.invoke()
                }
                return
            }

            // Take and remove the first remaining group, so the next call sees the following rank.
            val iter = rankData.iterator()
            val firstEntry: Map.Entry<Int, ArrayList<AdSource>> = iter.next()
            val list = firstEntry.value
            iter.remove()

            // Success needs no action because the ad is already in normalADCache; failure advances
            // to the next rank.
            checkAndLoad(list.first(),
                { }, {
                    loadInsert()
                })

        }

        private fun checkAndLoad(
            adSource: AdSource,
            success: () -> Unit,
            failed: () -> Unit
        ) {
            // 已经加载好了
            if (normalADCache.containsKey(adSource.ID)) {
                // An existing entry blocks a new request when its interstitial reports expired or
                // its id is still in inloadCache. In that case neither success nor failed is
                // called, so the walk through the ranks ends here. Any other existing entry does
                // not block, and the new result replaces it.
                val cachedAd = normalADCache[adSource.ID]!!.ad as? InterstitialAd
                if (cachedAd?.isExpired == true || checkIdIsInloading(normalADCache[adSource.ID]!!.id)) {
                    L.e(
                        "AD",
                        "[AD]  adtype:$type adId:$adSource isLoaded or isLoading"
                    )
                    return
                }
            }
            L.e("AD", "[AD] load adtype:$type adId:${adSource.ID} rank ${adSource.rank}")
            // load ad
            inloadCache.add(adSource.ID)
            // From here on, the slot is marked in flight. A request event is posted for every
            // attempt, and a success event only from onAdLoaded.
            postRequestEvent(type, adSource.platform)

            val loader = InterstitialAdLoader.Builder()
                .withAdLoadListener(object : AdLoadListener<InterstitialAd> {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        inloadCache.remove(adSource.ID)
                        postRequestSuccessEvent(type, adSource.platform)
                        // InsertADManager's ticker looks for this entry. It is keyed by slot ID,
                        // so a later success for the same slot replaces it.
                        normalADCache[adSource.ID] = Cache(ad, adSource.ID, ADPlatform.BIGO, type, true)
                        success.invoke()
                    }

                    // The in-flight mark is cleared first so a later attempt can request this slot
                    // again; failed then moves on to the next rank.
                    override fun onError(adError: AdError) {
                        inloadCache.remove(adSource.ID)
                        failed.invoke()
                    }
                })
                .build()

            val adRequest = InterstitialAdRequest.Builder()
                .withSlotId(adSource.ID)
                .build()
            loader.loadAd(adRequest)
        }

        /**
         * Banner step. It uses the same rank walk as loadInsert, but first stops, with no
         * callback, when findCache reports an entry for this placement.
         */
        private fun loadBanner() {
            if(isCancel) return
            if(findCache()){
                L.e("AD","[AD] Banner AD has cache load interrupt!")
                return
            }
            if (rankData.isEmpty()) {
                if (retryCount > 0) {
                    retryCount--
                    pkgAD()
                    loadBanner()
                } else {
                    onLoadFailed.invoke()
                }
                return
            }

            val iter = rankData.iterator()
            val firstEntry: Map.Entry<Int, ArrayList<AdSource>> = iter.next()
            val list = firstEntry.value
            iter.remove()

            // As on the interstitial and native paths, a failure moves straight to the next rank.
            checkAndLoadBanner(type, list.first(), { }, {
                loadBanner()
            })
        }

        /**
         * Requests one standard-size banner for adSource. A slot still in inloadCache is skipped
         * with no callback, which ends the walk.
         */
        private fun checkAndLoadBanner(
            type: Int,
            adSource: AdSource,
            success: () -> Unit,
            failed: () -> Unit
        ) {
            if (!inloadCache.isEmpty() && inloadCache.contains(adSource.ID)) {
                L.e(
                    "AD",
                    "[AD] type:$type Banner AD is in load!"
                )
                return
            }
            L.e("AD", "[AD] type:$type Banner AD load ${adSource.ID}")
            inloadCache.add(adSource.ID)
            postRequestEvent(type, adSource.platform)

            val bannerAdLoader = BannerAdLoader.Builder()
                .withAdLoadListener(object : AdLoadListener<BannerAd> {
                    override fun onAdLoaded(ad: BannerAd) {
                        inloadCache.remove(adSource.ID)
                        postRequestSuccessEvent(type, adSource.platform)
                        // Stored with this loader's type; bindBannerView counts impressions and
                        // clicks under it.
                        normalADCache[adSource.ID] = Cache(ad, adSource.ID, ADPlatform.BIGO, type, true)
                        success.invoke()
                    }

                    override fun onError(adError: AdError) {
                        inloadCache.remove(adSource.ID)
                        failed.invoke()
                    }
                })
                .build()

            val bannerAdRequest = BannerAdRequest.Builder()
                .withSlotId(adSource.ID)
                .withAdSizes(AdSize.BANNER)
                .build()

            bannerAdLoader.loadAd(bannerAdRequest)
        }

        /**
         * Native step, with the same cache check and rank walk as loadBanner.
         */
        private fun loadNative() {
            if(isCancel)return
            if(findCache()){
                L.e("AD","[AD] Native AD has cache load interrupt!")
                return
            }
            if (rankData.isEmpty()) {
                if (retryCount > 0) {
                    retryCount--
                    pkgAD()
                    loadNative()
                } else {
                    onLoadFailed.invoke()
                }
                return
            }
            val iter = rankData.iterator()

            val firstEntry: Map.Entry<Int, ArrayList<AdSource>> = iter.next()
            val list = firstEntry.value
            iter.remove()

            checkAndLoadNative(  type,     list.first(),
                { }, {
                    loadNative()
                })
        }

        /**
         * 优先查缓存
         */
        private fun findCache () : Boolean {
            // Goes through dataList in order, and the first source with any cache entry decides
            // the result. If that entry is an expired interstitial it is removed and the result is
            // false, without looking further. Any other entry, including every banner and native
            // ad, gives true. Example: for [A, B], where A holds an expired interstitial and B is
            // cached, the result is false and B stays in place.
            dataList.forEach{
                if(normalADCache[it.ID] != null){
                    val ad = normalADCache[it.ID]!!.ad as? InterstitialAd
                    if(ad != null && ad.isExpired){
                        normalADCache.remove(it.ID)
                        return false
                    }
                    return true
                }
            }
            return false
        }

        private fun checkAndLoadNative(
            type: Int,
            adSource: AdSource,
            success: () -> Unit,
            failed: () -> Unit
        ) {
            // A slot whose request is still in flight is skipped; no callback runs, so the walk
            // stops.
            if (!inloadCache.isEmpty() && inloadCache.contains(adSource.ID)) {
                L.e(
                    "AD",
                    "[AD] type:$type Native AD is in load!"
                )
                return
            }
            L.e("AD", "[AD] type:$type Native AD load ${adSource.ID}")
            inloadCache.add(adSource.ID)
            postRequestEvent(type, adSource.platform)

            // NativeLoadListener receives the slot, the placement type and both callbacks, and
            // handles the result.
            val nativeAdLoader: NativeAdLoader = NativeAdLoader.Builder()
                .withAdLoadListener(NativeLoadListener(adSource, type, failed, success))
                .build()

            nativeAdLoader.loadAd(NativeAdRequest.Builder()
                .withSlotId(adSource.ID)
                .build())
        }
    }

    /**
     * True while a request for this slot ID is in flight.
     */
    private fun checkIdIsInloading(adid: String): Boolean {
        return inloadCache.contains(adid)
    }


    /**
     * Returns true only when the stored totals stay under the global limits and the placement's
     * own counts stay under its limits. Every test is strict, and a missing config or field counts
     * as 0, which blocks. Example: showtime 3 with 2 recorded shows passes; at 3 shows the result
     * is false. A code without a branch passes once the global check passes.
     */
    private fun isUnderCountLimit(adType: Int): Boolean {
        // Totals over all placements, read from the ad event store.
        val clickSum = MainDao.adDao.countAll(ADEvents.EVENT_TYPE_CLICK)
        val showSum = MainDao.adDao.countAll(ADEvents.EVENT_TYPE_SHOW)
        L.e("AD", "[AD] AD show($showSum)  click($clickSum) ")
        if (clickSum < (getAdConfigs()?.allclicktimes ?: 0)) {
            if (showSum < (getAdConfigs()?.allshowtimes ?: 0)) {
                // Counts for this placement only; a missing record counts as 0.
                val count = MainDao.adDao.queryByType(adType, ADEvents.EVENT_TYPE_SHOW)?.count ?: 0
                val clickCount = MainDao.adDao.queryByType(adType, ADEvents.EVENT_TYPE_CLICK)?.count ?: 0
                when (adType) {
                    AD_TYPE_OPEN -> {
                        if (count < (getAdConfigs()?.content?.loading_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.loading_ads?.clicktime ?: 0)) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_OPEN")
                        return false
                    }

                    AD_TYPE_CONN -> {
                        if (count < (getAdConfigs()?.content?.connect_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.connect_ads?.clicktime ?: 0)) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_CONN")
                        return false
                    }

                    AD_TYPE_DIS -> {
                        if (count < (getAdConfigs()?.content?.disconnect_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.disconnect_ads?.clicktime
                                    ?: 0)
                            ) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_DIS")
                        return false
                    }

                    AD_TYPE_RST -> {
                        if (count < (getAdConfigs()?.content?.result_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.result_ads?.clicktime ?: 0)) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_RST")
                        return false
                    }

                    AD_TYPE_SPEED -> {
                        if (count < (getAdConfigs()?.content?.ms_tspeed_native_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.ms_tspeed_native_ads?.clicktime
                                    ?: 0)
                            ) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_SPEED")
                        return false
                    }

                    AD_TYPE_HOME_BANNER -> {
                        if (count < (getAdConfigs()?.content?.ms_home_banner_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.ms_home_banner_ads?.clicktime
                                    ?: 0)
                            ) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_HOME_BANNER")
                        return false
                    }

                    AD_TYPE_SEV_BANNER -> {
                        if (count < (getAdConfigs()?.content?.ms_serverlist_banner_ads?.showtime ?: 0)) {
                            if (clickCount < (getAdConfigs()?.content?.ms_serverlist_banner_ads?.clicktime
                                    ?: 0)
                            ) {
                                return true
                            }
                        }
                        L.e("AD", "[AD] AD show($count) or click($clickCount) limit AD_TYPE_SEV_BANNER")
                        return false
                    }
                }
                // Reached only for a code with no branch above.
                return true
            }
        }
        // One of the global totals has reached its limit, or the config gives no limit.
        L.e("AD", "[AD] AD show($showSum) or click($clickSum) all limit ")
        return false
    }

    /**
     * 按百分比随机判断是否需要展示广告
     */
    private fun randomShow(percentage: Int): Boolean {
        // random is uniform over 0..99, so percentage p passes p of the 100 values. Example: 30
        // passes for 0..29. A percentage of 100 or more always passes; 0 or less never does.
        val random = (0..99).random()
        L.e("AD", "[AD] randomShow target:$percentage random:$random")
        return random < percentage
    }

    /**
     * Fills the cache for a placement ahead of a later show. Nothing happens when the limits are
     * reached or a valid interstitial is already cached. The loader gets retryCount 0 and an empty
     * failure callback, so each rank group is tried once and a failure is silent.
     */
    fun preload(adType: Int) {
        // 限制检查
        if (!isUnderCountLimit(adType)) return
        // 缓存检查

        val adsList = createAdsByType(adType)
        if (findCacheAD(adsList) != null) {
            L.e("AD", "[AD] AD has interstitialAdCache type:$adType)")
            return
        }

        //预加载
        ADLoader(adType, 0, adsList, { }).startLoad()
    }

    /**
     * Returns the first source, in rank order, whose entry passes checkCacheValid. Only
     * interstitials pass, so for native and banner placements this returns null and preload goes
     * on to the loader, whose findCache then stops at a cached entry.
     */
    private fun findCacheAD(adSource: List<AdSource>): Cache<*>? {
        adSource.forEach { ad ->
            if (checkCacheValid(normalADCache[ad.ID])) {
                return normalADCache[ad.ID]
            }
        }
        return null
    }

    /**
     * An entry is valid only when it is an unexpired interstitial. An expired one is removed from
     * normalADCache as a side effect. Other ad kinds return false and stay cached.
     */
    private fun checkCacheValid(cache: Cache<*>?): Boolean {
        if (cache == null) return false
        val ad = cache.ad
        if (ad is InterstitialAd) {
            if (ad.isExpired) {
                normalADCache.remove(cache.id)
                return false
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Copies the placement's sources into a new list. Because it reads through getAdConfigs, the
     * list holds only enabled sources in ascending rank. An unknown code or a missing config block
     * gives an empty list.
     */
    private fun createAdsByType(adType: Int): ArrayList<AdSource> {
        val list = ArrayList<AdSource>()
        when (adType) {
            AD_TYPE_OPEN -> {
                getAdConfigs()?.content?.let {
                    it.loading_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }

            AD_TYPE_CONN -> {
                getAdConfigs()?.content?.let {
                    it.connect_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }

            AD_TYPE_DIS -> {
                getAdConfigs()?.content?.let {
                    it.disconnect_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }

            AD_TYPE_RST -> {
                getAdConfigs()?.content?.let {
                    it.result_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }

            AD_TYPE_SPEED -> {
                getAdConfigs()?.content?.let {
                    it.ms_tspeed_native_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }

            AD_TYPE_HOME_BANNER -> {
                getAdConfigs()?.content?.let {
                    it.ms_home_banner_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }

            AD_TYPE_SEV_BANNER -> {
                getAdConfigs()?.content?.let {
                    it.ms_serverlist_banner_ads?.let { it2 ->
                        it2.ad_sources?.let { it3 ->
                            it3.forEach { it4 ->
                                list.add(it4)
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Handles one interstitial display chance. After the checks it either hands over a cached ad
     * at once, or starts an ADLoader and a one-second ticker that polls the cache until an ad
     * appears or timeOut ms pass. The listener hears onADCanShow, onADLimit, onADLoadFailed or
     * onADLoadTimeOut; show is meant to follow onADCanShow.
     */
    class InsertADManager (
        var listener: MasterIntersADListener<Cache<InterstitialAd>>,
        var timeOut: Long = 8000L
    ) {
        /**
         * Ticker subscription. Disposing it also suppresses its completion, so onTimeOut runs only
         * when the time really ran out.
         */
        private var looper: Disposable? = null
        private var loader:ADLoader? = null
        /**
         * Set by interrupt and not cleared in this class; later ticks do nothing once it is set.
         */
        private var isInterrupt: Boolean = false
        /**
         * Ad handed to the listener; show displays it and removes it from the cache.
         */
        private var currentAD: Cache<*>? = null
        private var mAdType = 0
        /**
         * Copy of the placement's sources taken in start; findCacheAD searches it.
         */
        private lateinit var rawData: ArrayList<AdSource>
        private lateinit var retryList: ArrayList<AdSource>
        /**
         * Passed to ADLoader; 1 lets each rank group be tried twice.
         */
        private var retryCount = 1

        /**
         * Order of checks: a show-chance event is always posted, then the random rate (default
         * 100, which always passes), then the count limits. Failing either check, or having no
         * sources, gives onADLimit.
         */
        fun start(adType: Int) {
            // 配置检测
            this.mAdType = adType
            postShowChance(adType) // 上报广告可展览频次
            // 平均展量检测
            if (randomShow(getAdConfigs()?.rate ?: 100)) {
                if (isUnderCountLimit(adType)) { ///限制检测
                    retryList = createAdsByType(adType)
                    rawData = retryList.clone() as ArrayList<AdSource>
                    // 缓存检测
                    if (retryList.isEmpty()) {
                        L.e("AD", "[AD] AD Empty !!")
                        listener.onADLimit()
                        return
                    }

                    // A valid cached ad means both onADCanShow overloads are called at once and no
                    // loader starts.
                    val cachedAd = findCacheAD()
                    if (cachedAd == null) {
                        // 请求超时检测

                        looper = Observable.interval(1000, TimeUnit.MILLISECONDS)
                            .take(timeOut, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()) //回到主线程 去处理请求结果
                            .subscribe({ // 表示收到发射过来的数据
                                    timeCount ->
                                    L.e("AD", "[AD] interval waite")
                                    // Each tick runs on the main thread. The first tick that finds
                                    // a cached ad for rawData stores it, notifies the listener and
                                    // disposes the ticker, which also prevents onTimeOut. With
                                    // timeOut 8000 and a 1000 ms period, about seven or eight
                                    // ticks run.
                                    if (!isInterrupt) {
                                        // 有缓存去展示
                                        val loadedAd = findCacheAD()
                                        if (loadedAd != null) {
                                            L.e("AD", "[AD] ad is ready")
                                            currentAD = loadedAd
                                            listener.onADCanShow(loadedAd)
                                            this.listener.onADCanShow(loadedAd, this)
                                            looper?.dispose()
                                        }
                                    }
                                }, // 处理错误
                                {
                                    error -> L.e("AD", "[AD] Error ${error.message}")
                                }, { // 任务结束 请求超时
                                    L.e("AD", "[AD] interval over")
                                    // Completion comes from take after timeOut ms.
                                    onTimeOut()
                                }
                            )
                        // The loader starts after the ticker, so an ad it stores is noticed on the
                        // next tick, up to one second later. If every rank fails, the listener
                        // hears onADLoadFailed, and interrupt stops the ticker without
                        // onADInterrupt.
                        loader = ADLoader(adType, retryCount, retryList,{
                            listener.onADLoadFailed()
                            interrupt()
                        })
                        loader?.startLoad()
                    } else {
                        currentAD = cachedAd
                        listener.onADCanShow(cachedAd)
                        this.listener.onADCanShow(cachedAd, this)
                    }

                } else {
                    listener.onADLimit()
                }
            } else {
                listener.onADLimit()
                L.e("AD", "[AD] AD BAND !!")
            }
        }

        /**
         * Stops the loader and the ticker before telling the listener. A request still in flight
         * can finish later; its ad then stays in normalADCache for the next start or preload.
         */
        private fun onTimeOut() {
            L.e("AD", "[AD] load time out !")
            interrupt(false)
            listener.onADLoadTimeOut()
        }

        /**
         * 顺序查找缓存
         */
        private fun findCacheAD(): Cache<InterstitialAd>? {
            // rawData is in rank order, so the best-ranked valid interstitial wins; expired ones
            // are removed on the way by checkCacheValid.
            rawData.forEach { ad ->
                if (checkCacheValid(normalADCache[ad.ID])) {
                    return normalADCache[ad.ID] as Cache<InterstitialAd>
                }
            }
            return null
        }

        /**
         * Returns false when no interstitial is held. The entry is removed from the cache before
         * showing, so it cannot be handed out a second time. Show and click counts are recorded
         * from the SDK callbacks, and these feed isUnderCountLimit.
         */
        fun show(): Boolean {
            val ad = currentAD?.ad
            if (ad is InterstitialAd) {
                normalADCache.remove(this.currentAD?.id)
                // The platform falls back to "admob" when the entry has none.
                postShowSuccessEvent(mAdType, currentAD?.platform?.value ?: "admob")
                L.e("AD", " show Bigo")

                ad.setAdInteractionListener(object : AdInteractionListener {
                    override fun onAdOpened() {

                    }

                    // The ad is destroyed right after the listener is told, so this instance
                    // cannot be shown again.
                    override fun onAdClosed() {
                        listener.onAdClose()
                        ad.destroy()
                    }

                    override fun onAdError(adError: AdError) {
                    }

                    override fun onAdImpression() {
                        ADEvents.addShowCount(mAdType)
                    }

                    override fun onAdClicked() {
                        ADEvents.addClickCount(mAdType)
                    }
                })

                ad.show()
                return true
            }
            return false
        }

        /**
         * Stops polling and loading and drops both references. Only isAction true reports
         * onADInterrupt; the failure and timeout paths call it with false. Requests already in
         * flight are not aborted and can still fill the cache.
         */
        fun interrupt(isAction: Boolean = false) {
            isInterrupt = true
            looper?.dispose()
            loader?.cancel()
            looper = null
            loader = null
            if (isAction){
                listener.onADInterrupt()
            }
        }
    }

    /**
     * BigoNative加载器
     */
    class NativeADManager(
        var adType: Int,
        var onSetView: (Cache<NativeAd>) -> Unit,
        var cannotShow: (() -> Unit)?) :
        AdLoadListener<NativeAd> {
        /**
         * Sources are read once, when the manager is built, so later config changes are not seen
         * by this instance.
         */
        private var retryList = createAdsByType(adType)
        /**
         * Read only when checkAndRequestNative builds the loader.
         */
        var retryCount = 1
        private var isStop = false
        private var loader: ADLoader? = null
        private var looper: Disposable? = null
        private var adSetting: ADSetting = ADSetting()
        private var currentID = ""
        /**
         * The empty check runs before the show-chance event, so a placement with no sources posts
         * no event. The random rate defaults to 100 and so passes when the config has none.
         */
        fun start() {
            if(retryList.isEmpty()) {
                cannotShow?.invoke()
                return
            }
            postShowChance(adType) // 上报广告可展览频次

            // 平均展量检测
            if (randomShow(getAdConfigs()?.rate ?: 100)) {
                // Every blocked path calls cannotShow. When a cached entry is found, onSetView is
                // called from checkCacheValid instead.
                if (isUnderCountLimit(adType)) { ///限制检测
                    // 缓存检测
                    val isHaveCache = checkCacheValid()
                    if(!isHaveCache){
                        checkAndRequestNative()
                    }
                }else{
                    // 不能展示-调回调
                    cannotShow?.invoke()
                }
            } else {
                L.e("AD", "[AD][$adType] Native AD BAND !!")
                // 不能展示-调回调
                cannotShow?.invoke()
            }
        }

        /**
         * Gives the first cached native ad among the sources, in rank order, to onSetView and
         * removes it from normalADCache, so each entry is handed out only once. No expiry check is
         * made for native ads. Returns false when nothing matches.
         */
        private fun checkCacheValid (): Boolean {
            retryList.forEach {
                if(normalADCache[it.ID] != null){
                    if(normalADCache[it.ID]!!.ad is NativeAd){
                        onSetView.invoke(normalADCache[it.ID] as Cache<NativeAd>)
                        normalADCache.remove(it.ID)
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Polls the cache once a second for up to 30 s while the loader runs. Errors and
         * completion are ignored, so when the window ends without an ad nothing is reported unless
         * the loader itself fails into cannotShow.
         */
        private fun checkAndRequestNative () {
            looper = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .take(30000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) //回到主线程 去处理请求结果
                .subscribe({ // 表示收到发射过来的数据
                        timerCount ->
                    if (!isStop) {
                        val isHaveCache = checkCacheValid()
                        if (isHaveCache) {
                            looper?.let {
                                it.dispose()
                            }
                        }
                    }
                },{

                }, {

                })


            // cannotShow runs once every rank has failed retryCount + 1 times. ADLoader picks the
            // request kind from adType, so the result, speed and home banner codes get native
            // requests here.
            loader = ADLoader(adType, retryCount, retryList,{
                cannotShow?.invoke()
            })
            loader?.startLoad()

        }

        /**
         * Stops polling and further rank steps; a request already in flight still finishes.
         */
        fun stop (){
            isStop = true
            loader?.cancel()
            looper?.dispose()
        }

        /**
         * Callback used when this manager is registered as an AdLoadListener. When the manager is
         * not stopped, the ad goes straight to onSetView with adSetting attached and a
         * show-success event is posted. After stop, it is stored in normalADCache under currentID
         * instead.
         */
        override fun onAdLoaded(nativeAd: NativeAd) {
            inloadCache.remove(currentID)
            postRequestSuccessEvent(type = adType, "admob")
            L.e("AD", "[AD][$adType] load AD  type: $adType success")
            if(!isStop){
                postShowSuccessEvent(adType,  "admob")
                onSetView.invoke(Cache(nativeAd, currentID, ADPlatform.BIGO,adType,true).apply {
                    this.settings = adSetting
                })
            }else{
                normalADCache[currentID] = Cache(nativeAd, currentID,ADPlatform.BIGO,adType,true).apply {
                    this.settings = adSetting
                }
            }
        }

        override fun onError(adError: AdError) {

        }
    }

    /**
     * Banner Ads 加载器
     */
    class BannerADManager(var adType: Int,
                          var onSetView: (Cache<BannerAd>) -> Unit,
                          var cannotShow: (() -> Unit)?) {
        /**
         * Follows the same flow as NativeADManager, but for BannerAd entries. Sources are read
         * once at construction; a cached banner is handed over and removed, otherwise a 30 s cache
         * poll runs alongside an ADLoader.
         */
        private var retryList = createAdsByType(adType)
        var retryCount = 1
        private var loader: ADLoader? = null
        private var looper: Disposable? = null
        private var isStop = false
        /**
         * ADLoader makes banner requests only for AD_TYPE_SEV_BANNER. With AD_TYPE_HOME_BANNER it
         * makes native requests, whose entries checkCacheValid here does not accept.
         */
        fun start() {
            if(retryList.isEmpty()) {
                L.e("AD", "[AD][$adType] Banner empty!!")
                cannotShow?.invoke()
                return
            }

            // postShowChance has no event for AD_TYPE_SEV_BANNER, so nothing is posted for that
            // code.
            postShowChance(adType) // 上报广告可展览频次

            // 平均展量检测
            if (randomShow(getAdConfigs()?.rate ?: 100)) {
                if (isUnderCountLimit(adType)) { ///限制检测
                    // 缓存检测
                    val isHaveCache = checkCacheValid()
                    if(!isHaveCache){
                        checkAndRequestBanner()
                    }
                }else{
                    // 不能展示-调回调
                    cannotShow?.invoke()
                }
            } else {
                L.e("AD", "[AD][$adType] Banner AD BAND !!")
                // 不能展示-调回调
                cannotShow?.invoke()
            }
        }

        /**
         * Gives the first cached BannerAd among the sources to onSetView and removes it from the
         * cache; banners get no expiry check.
         */
        private fun checkCacheValid (): Boolean {
            retryList.forEach {
                if(normalADCache[it.ID] != null){
                    if(normalADCache[it.ID]!!.ad is BannerAd){
                        onSetView.invoke(normalADCache[it.ID] as Cache<BannerAd>)
                        normalADCache.remove(it.ID)
                        return true
                    }
                }
            }
            return false
        }


        /**
         * Same one-second poll over 30 s as the native manager; timeout and errors report nothing.
         */
        private fun checkAndRequestBanner () {
            looper = Observable.interval(1000, TimeUnit.MILLISECONDS)
                .take(30000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) //回到主线程 去处理请求结果
                .subscribe({ // 表示收到发射过来的数据
                        timerCount ->
                    if (!isStop) {
                        val isHaveCache = checkCacheValid()
                        if (isHaveCache) {
                            looper?.let {
                                it.dispose()
                            }
                        }
                    }
                },{

                }, {

                })


            // cannotShow runs once every rank has failed retryCount + 1 times.
            loader = ADLoader(adType, retryCount, retryList){
                cannotShow?.invoke()
            }
            loader?.startLoad()

        }

        /**
         * Stops polling and further rank steps; a request already in flight still finishes and
         * fills the cache.
         */
        fun stop (){
            isStop = true
            loader?.cancel()
            looper?.dispose()
        }

    }
    /**
     * 从网络拉取广告配置
     */
    fun loadADConfigFromNet(){
        // Posts a fetch event, then asks CoreModel for the config, with AdConfigCallback receiving
        // the result.
        Event.post("adminad_total")
        CoreModel.getADConfig(AdConfigCallback)
    }

    /**
     * 初始化展示广告插屏数据
     */
    fun initLocalConfig() {
        // Uses the JSON saved in DataStore.adCacheConfig when there is any. An empty value or any
        // parse exception falls through to the built-in default. A parsed object is used as it is,
        // even if Gson left some of its fields null.
        var localConfig: ADConfigs? = null
        try {
            if (!TextUtils.isEmpty(DataStore.adCacheConfig)) {
                localConfig =
                    Gson().fromJson(DataStore.adCacheConfig, ADConfigs::class.java)
            }
        } catch (e: Exception) {
            localConfig = null
        }
        if (localConfig != null) {
            L.e("AD", "Use AD CONFIG CACHE -> $localConfig")
            adConfigs = localConfig
            return
        } else {
            // Built-in default: seven placements passed to Content in its constructor order, each
            // with one always-enabled BIGO source and expiretime 0. The first four allow 999 shows
            // and 999 clicks; the last three allow 3 shows and 10 clicks.
            localConfig = ADConfigs(
                60, 30, Content(
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_1",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 1,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 999,
                        clicktime = 999
                    ),
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_2",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 1,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 999,
                        clicktime = 999
                    ),
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_3",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 1,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 999,
                        clicktime = 999
                    ),
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_4",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 0,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 999,
                        clicktime = 999
                    ),
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_5",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 0,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 3,
                        clicktime = 10
                    ),
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_6",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 0,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 3,
                        clicktime = 10
                    ),
                    ADInfo(
                        listOf(
                            AdSource(
                                ID = "YOUR_BIGO_SLOT_ID_7",
                                ON = true,
                                expiretime = 0,
                                platform = ADPlatform.BIGO.value,
                                rank = 0,
                                type = "",
                                moreSettings = ADSetting()
                            ),
                        ),
                        showtime = 3,
                        clicktime = 10
                    ),
                )
            )
            adConfigs = localConfig
        }
    }


    /**
     * Only five of the seven codes have a show-chance event; the result and server list banner
     * codes post nothing.
     */
    private fun postShowChance(adType: Int) {
        when (adType) {
            ADManager.AD_TYPE_OPEN -> Event.post("ms_loading_ads_show_chance")
            ADManager.AD_TYPE_CONN -> Event.post("ms_connect_ads_show_chance")
            ADManager.AD_TYPE_DIS -> Event.post("ms_disconnect_ads_show_chance")
            ADManager.AD_TYPE_SPEED -> Event.post("ms_tspeed_ads_show_chance")
            ADManager.AD_TYPE_HOME_BANNER -> Event.post("ms_home_banner_ads_show_chance")
        }
    }
    /**
     * Six codes have request events; the server list banner posts none. The platform string is
     * sent as the "platform" parameter.
     */
    private fun postRequestEvent(type: Int, platform: String) {
        when (type) {
            ADManager.AD_TYPE_OPEN -> Event.post("ms_loading_ads_request", "platform", platform)
            ADManager.AD_TYPE_CONN -> Event.post("ms_connect_ads_request", "platform", platform)
            ADManager.AD_TYPE_DIS -> Event.post("ms_disconnect_ads_request", "platform", platform)
            ADManager.AD_TYPE_RST -> Event.post("ms_result_ads_request", "platform", platform)
            ADManager.AD_TYPE_SPEED -> Event.post("ms_tspeed_ads_request", "platform", platform)
            ADManager.AD_TYPE_HOME_BANNER -> Event.post("ms_home_banner_ads_request", "platform", platform)
        }
    }

    /**
     * Covers the same codes as postRequestEvent; it is public, unlike the other event helpers
     * here.
     */
    fun postRequestSuccessEvent(type: Int,
                                platform: String) {
        when(type) {
            ADManager.AD_TYPE_OPEN -> Event.post("ms_loading_ads_request_success", "platform", platform)
            ADManager.AD_TYPE_CONN -> Event.post("ms_connect_ads_request_success", "platform", platform)
            ADManager.AD_TYPE_DIS -> Event.post("ms_disconnect_ads_request_success", "platform", platform)
            ADManager.AD_TYPE_RST -> Event.post("ms_result_ads_request_success", "platform", platform)
            ADManager.AD_TYPE_SPEED -> Event.post("ms_tspeed_ads_request_success", "platform", platform)
            ADManager.AD_TYPE_HOME_BANNER -> Event.post("ms_home_banner_ads_request_success", "platform", platform)
        }
    }


    /**
     * Covers the same five codes as postShowChance; shows for the result and server list banner
     * codes post no event.
     */
    private fun postShowSuccessEvent(type: Int,
                                     platform: String) {
        when(type) {
            ADManager.AD_TYPE_OPEN -> Event.post("ms_loading_ads_show_success", "platform", platform)
            ADManager.AD_TYPE_CONN -> Event.post("ms_connect_ads_show_success", "platform", platform)
            ADManager.AD_TYPE_DIS -> Event.post("ms_disconnect_ads_show_success", "platform", platform)
            ADManager.AD_TYPE_SPEED -> Event.post("ms_tspeed_ads_show_success", "platform", platform)
            ADManager.AD_TYPE_HOME_BANNER -> Event.post("ms_home_banner_ads_show_success", "platform", platform)
        }

    }

    /**
     * 从本地配置挨个匹配 CTA 等 View
     */
    fun settleBigoNativeView(nativeAd: Cache<NativeAd>, nativeAdView: NativeAdView) {
        // Fills a NativeAdView from the ad and registers it with the SDK. The entry's settings
        // choose which views go into clickViewList; with no settings the list stays empty.
        val ad = nativeAd.ad
        val clickViewList = ArrayList<View>()
        nativeAd.settings?.let {
            if (it.cta_enable) {
                clickViewList.add(nativeAdView.findViewById<View>(R.id.cta_button))
            }
            if (it.icon_enable) {
                clickViewList.add(nativeAdView.findViewById<View>(R.id.ad_icon_view))

            }
            if (it.desc_enable) {
                clickViewList.add(nativeAdView.findViewById<View>(R.id.ad_content))
            }
            if (it.img_enable) {
                clickViewList.add(nativeAdView.findViewById<View>(R.id.media_view))
            }
            if (it.title_enable) {
                clickViewList.add(nativeAdView.findViewById<View>(R.id.ad_headline))
            }
        }



        // The three text views are filled only when the layout has them, through the safe calls;
        // each gets the ad's text, a numeric tag and visibility.
        val adHeadline = nativeAdView.findViewById<LysTextView>(R.id.ad_headline)
        adHeadline?.let {
            it.text = ad.title
            it.tag = 2
            it.visibility = View.VISIBLE
        }

        /* 2. Set ad body.*/
        val adBody = nativeAdView.findViewById<LysTextView>(R.id.ad_content)
        adBody?.let {
            it.text = ad.description
            it.tag = 6
            it.visibility = View.VISIBLE
        }

        val adCta = nativeAdView.findViewById<LysTextView>(R.id.cta_button)
        adCta?.let {
            it.text = ad.callToAction
            it.tag = 7
            it.visibility = View.VISIBLE
        }

        ad.setAdInteractionListener(NativeInteractionListener(nativeAd))

        // Registers the whole view along with its media and icon views, passing only the views
        // collected in clickViewList as click targets.
        ad.registerViewForInteraction(
            nativeAdView,
            nativeAdView.findViewById<MediaView>(R.id.media_view),
            nativeAdView.findViewById<AdIconView>(R.id.ad_icon_view),
            null,
            clickViewList
        )
    }

    /**
     * Replaces whatever the parent holds with the banner's view. Impressions and clicks are
     * counted under the entry's adType, which ADLoader set from its own type, so they count toward
     * that placement's limits.
     */
    fun bindBannerView(parent: ViewGroup, cache: Cache<BannerAd>) {
        parent.removeAllViews()
        cache.ad.setAdInteractionListener(object : AdInteractionListener {
            override fun onAdOpened() {
            }

            override fun onAdClosed() {
            }

            override fun onAdError(adError: AdError) {
            }

            override fun onAdImpression() {
                ADEvents.addShowCount(cache.adType)
            }

            override fun onAdClicked() {
                ADEvents.addClickCount(cache.adType)
            }
        })
        parent.addView(cache.ad.adView())
    }



}
