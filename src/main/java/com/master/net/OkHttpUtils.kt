/*
 * Holds one shared OkHttpClient that load() builds with KeyInterceptor and 10-second read and
 * write timeouts. load() must run before cancelAll, normalGet or masterGet, since client is
 * lateinit. Both GET helpers add identifying headers and query parameters and enqueue the call.
 * The two callback classes decode each body the same way: Base64, then a byte swap, then JSON,
 * keeping only "content". Any numeric lv header in a response overwrites countID, which later
 * requests then send.
 */
package com.master.net

import android.util.Base64
import android.util.Log
import com.github.shadowsocks.Core
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.master.core.IManager
import com.master.core.bean.UpdateInfo
import com.master.net.interceptor.KeyInterceptor
import com.master.utils.DeviceUtils
import com.master.utils.LiveDataEventBus
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object OkHttpUtils :IManager{
   lateinit var client:OkHttpClient
   private const val READ_TIMEOUT = 10000L
   private const val WRITE_TIMEOUT = 10000L
   /**
    * Cancels queued and running calls on the shared client, and throws if load() has not yet run.
    */
   fun cancelAll(){
      client.dispatcher.cancelAll()
   }
   
   // 9999 means not yet assigned by the server: a random value is used instead
   var countID:Int = 9999
      get() = if (field == 9999) (1000..9999).random() else field
   
   
   /**
    * A system property can override the base URL, and pkgUrl appends the path directly, so it must
    * carry its own leading separator.
    */
   val BASE_URL=System.getProperty("master.api.url") ?: "https://api.service.example"
   
   override fun load() {
      init()
   }
   private fun init(){
      val builder = OkHttpClient.Builder()
         .addInterceptor(KeyInterceptor())

      builder.readTimeout(READ_TIMEOUT,TimeUnit.MILLISECONDS)
         .writeTimeout(WRITE_TIMEOUT,TimeUnit.MILLISECONDS)
      client = builder.build()
   }
   /**
    * 利用BASE_URL连接组合接口http
    * get方法
    * @param apiName 具体的名称 url -> BASE_URL$apiName
    * @param callback result
    */
   fun normalGet(apiName: String,callback: NormalCallBack):Call{
      // countID is read here and again in pkgUrl, and while it is 9999 each read draws a new
      // random value, so the lv header and the lv query parameter can differ.
      val call = client.newCall(Request.Builder().get().addHeader("pa", Core.app.packageName)
         .addHeader("lv", countID.toString()).addHeader("va", Core.packageInfo.versionName).addHeader("di", DeviceUtils.getUniqueIdentifier()).url(pkgUrl(apiName)).build())
      call.enqueue(callback)
      return call
   }
   fun <T> masterGet(apiName: String,callback: MasterCallBack<T>): Call {
      val call = client.newCall(Request.Builder().get().addHeader("pa", Core.app.packageName)
         .addHeader("lv", countID.toString()).addHeader("va", Core.packageInfo.versionName).addHeader("di", DeviceUtils.getUniqueIdentifier()).url(pkgUrl(apiName)).build())
      call.enqueue(callback)
      return call
   }

   /**
    * For example "list?x=1" becomes BASE_URL+"list?x=1&pa=…&va=…&lv=…", while "list" gets "?pa=…"
    * instead.
    */
   private fun pkgUrl(path: String): String {
      val urlBuild= StringBuilder(BASE_URL+path)
      if (path.contains("?")){
         urlBuild.append("&pa=").append(Core.app.packageName).append("&va=").append(Core.packageInfo.versionName)
            .append("&lv=").append(countID/*最后一次请求成功后记录的那个东西*/)
      }else{
         urlBuild.append("?pa=").append(Core.app.packageName).append("&va=").append(Core.packageInfo.versionName)
            .append("&lv=").append(countID/*最后一次请求成功后记录的那个东西*/)
      }
      return urlBuild.toString()
   }

   /**
    * master 框架下的 返回结构体call
    *
    */
   abstract class NormalCallBack : Callback{
      /**
       * Every IOException, timeouts included, is reported as NetworkError.
       */
      override fun onFailure(call: Call, e: IOException) {
         Log.e("MasterCallBack","Request Failed! url -> \n ${call.request().url} \n $e")
         onFailed(ErrorCode.NetworkError)

      }

      /**
       * The raw content string goes to onSuccess, and the subclass parses it.
       */
      override fun onResponse(call: Call, response: Response) {
         val url = call.request().url
         val head = call.request().headers

         Log.e("MasterCallBack", "Request Success url -> \n $url \n head->$head")

         try {
             // A non-numeric lv header throws NumberFormatException, which the catch below reports
             // as UnKnown.
             response.header("lv")?.toInt()?.let { countID = it }
            val bodyStr = response.body?.string()
            // Within 11..126 odd bytes go up by one and even bytes down by one, so 97 becomes 98
            // and 98 becomes 97. Bytes outside that range pass unchanged, and applying the map
            // twice gives back the input.
            val decodedBytes=ArrayList(Base64.decode(bodyStr, Base64.DEFAULT).map{
               val b=it.toUByte().toInt()
               if (b in 11..126) {
                  if (b % 2 == 1) {
                     return@map (b + 1).toByte()
                  }
                  else{
                     return@map (b - 1).toByte()
                  }
               }else{
                  return@map it
               }
            })
            val bodyJson= String(decodedBytes.toByteArray(), charset = Charsets.UTF_8)
             // The outer JSON must have a "content" string, or a JSONException ends in UnKnown.
             val content = JSONObject(bodyJson).getString("content")
            Log.e("MasterCallBack", "Request Success Data -> $content")
            // Parsed with the raw type only to read status, and d stays untyped here.
            val baseResult = GsonBuilder().create().fromJson(content, BaseResultBean::class.java)


            if (baseResult.isRequestSuccess()) {
               onSuccess(content)
            }else{
               val errorCode = baseResult.handleErrorResult()
               if (errorCode ==  ErrorCode.Update)
               {
                  // Update posts event 1 with the UpdateInfo parsed from d, and BAN posts event 2,
                  // but the caller still gets onFailed in both cases.
                  LiveDataEventBus.postValue(1,Gson().fromJson(JSONObject(content).getString("d"),UpdateInfo::class.java))
               }else if (errorCode == ErrorCode.BAN){
                  LiveDataEventBus.postValue(2,Any())
               }
               onFailed(errorCode)
            }


         } catch (e: Exception) {
            Log.e("MasterCallBack", "Request failed Data -> ${e.message.toString()}")
            // Failures in decoding or parsing, and exceptions thrown from onSuccess or onFailed
            // themselves, end up here as UnKnown.
            onFailed(ErrorCode.UnKnown)
         }
      }
      abstract fun onFailed(code: ErrorCode)
      @Throws(JSONException::class)
      abstract fun onSuccess(json: String)
   }
   /**
    * The anonymous TypeToken subclass keeps the reified T with its generic arguments at the call
    * site.
    */
   inline fun <reified T> fromJson(json:String):T{
      val gson = Gson()
      val type = object : TypeToken<T>() {}.type
      return gson.fromJson(json, type)
   }
   /**
    * master 框架下的 返回结构体call
    *
    */
   abstract class MasterCallBack<T>(var clazz: Class<T>) : Callback {
      override fun onFailure(call: Call, e: IOException) {
         Log.e("MasterCallBack","Request Failed! url -> \n ${call.request().url} \n $e")
         // Checked before the general case, so a read or connect timeout reports TIMEOUT, not
         // NetworkError.
         if (e is SocketTimeoutException) {
            onFailed(ErrorCode.TIMEOUT)
            return
         }
         onFailed(ErrorCode.NetworkError)

      }

      override fun onResponse(call: Call, response: Response) {
         val url = call.request().url
         val head = response.headers
         Log.e("MasterCallBack", "Request Success url -> \n $url \n head->$head")

         try {
            response.header("lv")?.toInt()?.let { countID = it }
            val bodyStr = response.body?.string()
            val decodedBytes=ArrayList(Base64.decode(bodyStr, Base64.DEFAULT).map{
               val b=it.toUByte().toInt()
               if (b in 11..126) {
                  if (b % 2 == 1) {
                     return@map (b + 1).toByte()
                  }
                  else{
                     return@map (b - 1).toByte()
                  }
               }else{
                  return@map it
               }
            })
            val bodyJson= String(decodedBytes.toByteArray(), charset = Charsets.UTF_8)
            val content = JSONObject(bodyJson).getString("content")
            Log.e("MasterCallBack", "Request Success Data -> $content")
            // The content is parsed into the generic envelope, and a status of 0 selects
            // onSuccess.
            val baseResult = fromJson<BaseResultBean<T>>(content)
            if (baseResult.isRequestSuccess()) {
               @Suppress("UNCHECKED_CAST")
               onSuccess(baseResult.d as T)
            }else{
               // Only the mapped ErrorCode reaches the caller, and info is dropped.
               onFailed(baseResult.handleErrorResult())
            }
         } catch (e: Exception) {
            Log.e("MasterCallBack", "Request Success Data Error -> ${e.message}")
            onFailed(ErrorCode.UnKnown)
         }
      }
      abstract fun onFailed(code: ErrorCode)
      abstract fun onSuccess(data: T)
   }

}
