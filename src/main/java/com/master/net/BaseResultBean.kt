/*
 * Envelope for a decoded response: status 0 means success, d holds the payload, and
 * handleErrorResult maps status codes onto ErrorCode.
 */
package com.master.net

class BaseResultBean<T>{
    var d:T? = null
    /**
     * Defaults to -1, so a body with no status counts as a failure.
     */
    var status = -1
    var info = ""
    /**
     * 是否请求成功
     */
    fun isRequestSuccess():Boolean{
        return status == 0
    }

    /**
     * 处理特定的错误
     */
    fun handleErrorResult() = when(status){
        0 -> ErrorCode.Success
        31004 -> ErrorCode.Update
        31070 -> ErrorCode.BAN
        else -> ErrorCode.UnKnown
    }
}
