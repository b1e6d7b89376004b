package com.meldenix.czurwma.utils

/**
 * A list that tells its [ListObserver] of each element added or removed; each add or remove
 * is also a change.
 */
class ObservableList<E> : ArrayList<E>() {

    private var listener: ListObserver<E>? = null

    fun setListener(listener: ListObserver<E>) {
        this.listener = listener
    }

    override fun add(element: E): Boolean = super.add(element).also {
        listener?.onAdd(element)
        listener?.onChange(element)
    }

    override fun remove(element: E): Boolean =
        super.remove(element).also {
            if (it) {
                listener?.onRemove(element)
                listener?.onChange(element)
            }
        }

    override fun clear() {
        val removed = toList()
        super.clear()
        removed.forEach {
            listener?.onRemove(it)
            listener?.onChange(it)
        }
    }
}
