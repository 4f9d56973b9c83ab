/*
 * Holds the VPN connection phase as one of the four constants below, together with the UsrConn
 * details.
 */
package com.master.core.bean

class VpnConnState {
    @ConnState
    var connState = 0
    var connInfo: UsrConn? = null

    companion object {
        const val NORMAL = 0 //正常状态
        const val CONNECTED = 1 //已经连接的状态
        const val CONNECTING = 2 //连接中的状态
        const val DISCONNECTING = 3 //断开中的状态
    }
}
