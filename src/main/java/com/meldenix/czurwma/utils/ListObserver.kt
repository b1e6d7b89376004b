package com.meldenix.czurwma.utils

/**
 * 类:       ListObserver
 *
 * 描述:        list集合添加、删除、修改监听
 */

interface ListObserver<E> {
    /**
     * Called once per element, with the element that was added, removed or changed.
     */
    fun onAdd(element: E)
    fun onRemove(element: E)

    fun onChange(element: E)
}
