package co.dravavik.hardware.pos

/** Versión de formato del catálogo cacheado. */
const val CATALOG_FORMAT = "4"
