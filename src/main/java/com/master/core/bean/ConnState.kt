package com.master.core.bean

import androidx.annotation.IntDef

/**
 * The values VpnConnState.connState takes.
 */
@IntDef(VpnConnState.NORMAL, VpnConnState.CONNTED, VpnConnState.CONNING, VpnConnState.DISCONNTING)
@Retention(AnnotationRetention.SOURCE)
annotation class ConnState
