/*
 * Carries an optional network item together with an isSmart flag.
 */
package com.master.core.event

import com.master.core.bean.NetworkItem

class ServerInfo {
    public var connItem: NetworkItem? = null
    public var isSmart = false
}
