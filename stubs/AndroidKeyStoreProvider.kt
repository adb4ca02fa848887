// Stand-in for the device's AndroidKeyStore, which Robolectric (the host here) lacks: a security provider named
// "AndroidKeyStore" with a KeyStore and an AES KeyGenerator over an in-memory map of random keys, so that
// MasterKey and EncryptedSharedPreferences can make, find and use their master key. Not a real keystore.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineDeleteEntry(alias: String) = no()
        override fun engineIsKeyEntry(alias: String): Boolean = no()
        override fun engineSize(): Int = no()
        override fun engineAliases(): Enumeration<String> = no()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = no()
        override fun engineGetCertificate(alias: String): Certificate = no()
        override fun engineGetCreationDate(alias: String): Date = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineIsCertificateEntry(alias: String): Boolean = no()
        override fun engineGetCertificateAlias(cert: Certificate): String = no()
        override fun engineStore(stream: OutputStream, password: CharArray?) = no()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = no()
        override fun engineInit(keysize: Int, random: SecureRandom?) = no()
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        private val keys = HashMap<String, SecretKey>()

        private fun no(): Nothing = throw UnsupportedOperationException("not in this stand-in")

        /** Puts this provider in place of any earlier one, as the device has its keystore before the app starts. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
