/*
 * Chainable add keeps managers in insertion order, and load calls each manager's load in that
 * order.
 */
package com.master.core

import java.util.LinkedList

class ManagerLoader {

    private val managers = LinkedList<IManager>()

    fun add(manager:IManager): ManagerLoader {
        managers.add(manager)
        return this
    }

    fun load(){
        managers.forEach{
            it.load()
        }
    }
}
