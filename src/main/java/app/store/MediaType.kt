package app.store

/** Media types with MediaStore's media type codes. */
enum class MediaType(val value: Int) {
    /**
     * Codes 4 and 5 have no entry here.
     */
    Other(0), Image(1), Audio(2), Video(3), PDF(6)
}
