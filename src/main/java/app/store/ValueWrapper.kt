package app.store

/** A value that Codec writes as the value it wraps. */
interface ValueWrapper<T> {
    /**
     * Codec encodes what this returns, so a wrapped Int decodes as a Long, e.g. 9 comes back as
     * 9L.
     */
    fun value(): T
}
