/*
 * Contract for components that ManagerLoader starts by calling load.
 */
package com.master.core

interface IManager {

    /**
     * 加载
     */
    fun load()
}
