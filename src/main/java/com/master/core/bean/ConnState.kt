package com.master.core.bean

import androidx.annotation.IntDef

/**
 * The values VpnConnState.connState takes.
 */
@IntDef(VpnConnState.NORMAL, VpnConnState.CONNECTED, VpnConnState.CONNECTING, VpnConnState.DISCONNECTING)
@Retention(AnnotationRetention.SOURCE)
annotation class ConnState
