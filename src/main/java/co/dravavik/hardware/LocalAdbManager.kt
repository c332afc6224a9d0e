package co.dravavik.hardware

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator

// LocalAdbManager
//
// Persistent AbsAdbConnectionManager that loads its RSA private key + self-signed certificate from
// filesDir, generating them and writing them there on first use.
//
// The minimal self-signed X509 certificate is built directly via Bouncy Castle's
// V3TBSCertificateGenerator.
//
// Singleton: we use one shared instance across the app.

class LocalAdbManager private constructor (context: Context) : AbsAdbConnectionManager() {

    private val privateKey: PrivateKey
    private val certificate: Certificate

    init {
        // Report the device's SDK level to the ADB library.
        setApi(Build.VERSION.SDK_INT)

        val filesDir: File = context.filesDir
        val keyFile = File(filesDir, "adb_key.pk8")
        val certFile = File(filesDir, "adb_cert.der")

        // Both files must exist. If either is missing, a new keypair is generated and both files
        // are overwritten, so the stored key and certificate always match.
        if (keyFile.exists() && certFile.exists()) {
            val keySpec = PKCS8EncodedKeySpec(keyFile.readBytes())
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec)
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                ByteArrayInputStream(certFile.readBytes())
            )
        } else {
            // First run: generate a fresh RSA-2048 keypair and a hand-built self-signed cert.
            val generator: KeyPairGenerator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048, SecureRandom())
            val pair: KeyPair = generator.generateKeyPair()
            privateKey = pair.private
            certificate = selfSigned(pair)
            // For RSA, PrivateKey.encoded is PKCS#8, which is the form the load branch reads back
            // with PKCS8EncodedKeySpec.
            keyFile.writeBytes(privateKey.encoded)
            certFile.writeBytes(certificate.encoded)
        }
    }

    override fun getPrivateKey(): PrivateKey = privateKey

    override fun getCertificate(): Certificate = certificate

    override fun getDeviceName(): String = "DravavikHardware"

    // Hand-construct a minimal self-signed X509 certificate from a keypair. Serial taken from the
    // current time, validity from one day ago to ten years ahead, SHA256withRSA signature.
    private fun selfSigned (pair: KeyPair): Certificate {
        val subject = X500Name("CN=DravavikHardware")
        // The same identifier goes into the TBS signature field and the outer signatureAlgorithm,
        // and X.509 requires the two to match.
        val sigAlg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)

        val tbs = V3TBSCertificateGenerator()
        tbs.setSerialNumber(ASN1Integer(BigInteger.valueOf(System.currentTimeMillis())))
        tbs.setIssuer(subject)
        tbs.setSubject(subject)
        // 86400000 ms is one day. Backdating the start keeps the certificate valid if the device
        // clock runs slightly behind.
        tbs.setStartDate(Time(Date(System.currentTimeMillis() - 86400000L)))
        // 10 * 365 * 86400000 = 315,360,000,000 ms, ignoring leap days. The L suffixes keep this
        // in Long, because it overflows Int.
        tbs.setEndDate(Time(Date(System.currentTimeMillis() + 10L * 365L * 86400000L)))
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
        // The signature algorithm has to be set before generateTBSCertificate, which rejects an
        // incomplete structure.
        tbs.setSignature(sigAlg)
        val tbsCert = tbs.generateTBSCertificate()

        // Sign TBSCertificate with the matching private key.
        val sig: Signature = Signature.getInstance("SHA256withRSA")
        sig.initSign(pair.private)
        sig.update(tbsCert.encoded)
        val sigBytes = sig.sign()

        // Final framed Certificate: ASN1Sequence(tbs, alg, bitstring(sig)).
        val v = ASN1EncodableVector()
        v.add(tbsCert)
        v.add(sigAlg)
        v.add(DERBitString(sigBytes))
        val der = DERSequence(v)

        // Parsing the DER bytes turns them into a platform Certificate whose encoded bytes are
        // persisted to certFile.
        return CertificateFactory.getInstance("X.509").generateCertificate(
            ByteArrayInputStream(der.encoded)
        )
    }

    companion object {

        @Volatile private var instance: LocalAdbManager? = null

        /**
         * Double-checked locking, so only one instance is ever built. The context is used on the
         * first call only and ignored later.
         */
        fun get (context: Context): LocalAdbManager = instance ?: synchronized(this) {
            // applicationContext keeps the singleton from holding an Activity.
            instance ?: LocalAdbManager(context.applicationContext).also {
                instance = it
            }
        }

    }

}
