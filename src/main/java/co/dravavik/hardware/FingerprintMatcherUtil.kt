package co.dravavik.hardware

import com.machinezoo.sourceafis.FingerprintImage
import com.machinezoo.sourceafis.FingerprintImageOptions
import com.machinezoo.sourceafis.FingerprintMatcher
import com.machinezoo.sourceafis.FingerprintTemplate

/** Matcheo 1:1 de templates vía SourceAFIS. */
object FingerprintMatcherUtil {
    /** Umbral de score para considerar un match. */
    const val MATCH_THRESHOLD = 40.0

    /** Score mínimo usado al enrolar una huella. */
    const val ENROLL_SELF_MIN = 30.0

    /** Resolución de las imágenes capturadas. */
    private const val DPI = 750.0

    /** Template de una imagen capturada en el Sample. */
    fun extract(sample: Sample): FingerprintTemplate = FingerprintTemplate(
        FingerprintImage(
            sample.width,
            sample.height,
            sample.pixels,
            FingerprintImageOptions().dpi(DPI)
        )
    )

    /**
     * Builds a new matcher on every call, so scoring one probe against many candidates repeats the
     * probe's preparation each time. A higher score means a closer match.
     */
    fun score(probe: FingerprintTemplate, candidate: FingerprintTemplate): Double =
        FingerprintMatcher(probe).match(candidate)

    /**
     * The bytes are meant to be read back only through deserialize.
     */
    fun serialize(template: FingerprintTemplate): ByteArray = template.toByteArray()

    /**
     * Expects bytes produced by serialize.
     */
    fun deserialize(bytes: ByteArray): FingerprintTemplate = FingerprintTemplate(bytes)
}
