// Stand-in for the VPN engine's service binder interface (com.github.shadowsocks.aidl); the project
// only receives it.
package com.github.shadowsocks.aidl

interface IShadowsocksService
