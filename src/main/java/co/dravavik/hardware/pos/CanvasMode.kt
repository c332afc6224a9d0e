package co.dravavik.hardware.pos

/** Modo de interacción del canvas: VIEW, SELECT o DRAW_ZONE. */
enum class CanvasMode { VIEW, SELECT, DRAW_ZONE }
