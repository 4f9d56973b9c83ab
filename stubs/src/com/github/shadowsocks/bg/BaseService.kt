// Stand-in for the VPN engine's service states (com.github.shadowsocks.bg.BaseService.State).
package com.github.shadowsocks.bg

object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}
