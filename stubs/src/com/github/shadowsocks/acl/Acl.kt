// Stand-in for the VPN engine's routing rules (com.github.shadowsocks.acl.Acl): the custom rule set
// with its bypass flag and bypassed host names, kept in memory.
package com.github.shadowsocks.acl

class Acl {
    var bypass = false
    val bypassHostnames = ArrayList<String>()

    override fun toString() = "bypass=$bypass bypassHostnames=$bypassHostnames"

    companion object {
        var customRules = Acl()
    }
}
