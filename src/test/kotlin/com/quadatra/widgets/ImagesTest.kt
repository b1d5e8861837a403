/*
 * Robolectric tests for remote images in widgets. TlsImages runs a throwaway HTTPS server that
 * serves one 1600x800 PNG for every path except those starting with /gone, which get a 404, and it
 * logs each request path. It also swaps the JVM-wide HTTPS defaults so connections reach it, which
 * is why each test builds one in @Before and closes it in @After before the next is made. The
 * first test runs a full widget fetch and draw, checks the drawn bitmap sizes, then fetches again
 * to see that cached images are skipped. The second calls Bitmaps.prefetch directly on a
 * plain-http URL, an empty cache file and a failing URL.
 */
package com.quadatra.widgets

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** An https image server on 127.0.0.1 with a self-signed certificate, which the test trusts. */
private class TlsImages : AutoCloseable {
    /**
     * Request paths in arrival order; copy-on-write because the server's handler thread appends
     * while the test thread sorts, reads and clears it.
     */
    val got = CopyOnWriteArrayList<String>()
    /**
     * Encoded once and served for every successful request; the sizes the tests expect are this
     * image divided down, 1600x800 over 4 giving 400x200 and over 8 giving 200x100.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private val server: HttpsServer
    /**
     * Both JVM-wide defaults are captured before init replaces them, so close can put them back
     * for later tests.
     */
    private val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    init {
        // createTempFile only reserves a unique name; deleting it at once lets keytool create the
        // keystore itself instead of finding an empty file there.
        val ks = File.createTempFile("tls", ".p12").apply { delete() }
        // Uses the keytool of the running JDK, so nothing has to be on the PATH.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // Makes a 2048-bit RSA key pair with a self-signed certificate whose subject and IP
        // alternative name are the loopback address the server binds below, valid for two days.
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048",
            "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", "secret", "-keypass", "secret",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start()
        // Stderr is merged into stdout, so a nonzero exit fails check with keytool's whole
        // message.
        check(p.waitFor() == 0) { p.inputStream.readBytes().decodeToString() }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        // The store now lives only in memory, so the temporary file is removed.
        ks.delete()
        val ssl = SSLContext.getInstance("TLS")
        // The one store gives both the server's key and the client's trust roots, so the
        // self-signed certificate it presents is the one clients accept.
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Each request is logged before it is answered; /gone paths get a 404 with length -1,
        // meaning no body, and all others get the PNG with its exact length.
        server.createContext("/") { ex ->
            got.add(ex.requestURI.path)
            if (ex.requestURI.path.startsWith("/gone")) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
            ex.close()
        }
        // From here on, any HttpsURLConnection opened in this JVM uses this context and accepts
        // only the loopback host name.
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }
    }

    fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    override fun close() {
        // stop(0) does not wait for open exchanges; the defaults are restored afterwards so later
        // tests see the originals.
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier)
    }
}

@RunWith(RobolectricTestRunner::class)
class ImagesTest : Robo() {
    private lateinit var tls: TlsImages

    /**
     * A fresh server per test, so neither its port nor its request log carries over.
     */
    @Before fun startTls() { tls = TlsImages() }
    @After fun stopTls() = tls.close()

    /**
     * The cache path the tests expect: img/ under the cache directory, named by the 40-character
     * lowercase hex SHA-1 of the URL's bytes.
     */
    private fun cacheFile(url: String) = File(ctx.cacheDir, "img/" +
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })

    /**
     * Collects ImageViews depth first; a null view or any other leaf yields nothing.
     */
    private fun images(v: View?): List<ImageView> = when (v) {
        is ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Width x height of each bitmap the slot draws. */
    private fun bitmaps(id: Int) = images(widgets.getViewFor(id))
        .mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap?.let { b -> "${b.width}x${b.height}" } }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the started app draws
    fun fetchPrefetchesOnceAndNodesDrawDownsampledImagesChartsAndGradients() {
        FakeServer().use { s ->
            s.pair(ctx)
            // Five image sources: two direct https URLs, an avatar whose src is a template over
            // the data, a box background and a failing /gone URL, plus a gradient surface and five
            // charts, the sparkline with no values.
            val def = """{"surface":{"background":{"gradient":["#FF0000","#0000FF"],"angle":90}},
                "root":{"type":"column","children":[
                {"type":"image","src":"${tls.url("/a.png")}","height":40},
                {"type":"avatar","src":"{{ data.face }}","text":"Ann"},
                {"type":"box","background":{"image":"${tls.url("/c.png")}"},"children":[{"type":"text","text":"over"}]},
                {"type":"image","src":"${tls.url("/gone.png")}","height":20},
                {"type":"row","children":[{"type":"chart","kind":"line","values":[1,3,2]},
                  {"type":"chart","kind":"bar","values":[1,-2]},{"type":"chart","kind":"donut","values":[1,1]},
                  {"type":"chart","kind":"area","values":[2,2]},{"type":"chart","kind":"sparkline","values":[]}]}]}}"""
            // The /b.png URL appears only in data, so a request for it shows the avatar template
            // was resolved.
            s.on("GET /v1/widgets/w1") { """{"id":"w1","def":$def,"data":{"face":"${tls.url("/b.png")}"}}""" }
            val id = place()
            Store.assign(ctx, id, "w1")
            Actions.background.launch { Sync.fetch(ctx, "w1") }
            drawn(id, "over")
            // Images can appear after the text does, so the test polls until at least three
            // bitmaps are drawn.
            waitFor { bitmaps(id).size >= 3 }
            // Sorting removes any dependence on download order; each of the four URLs is asked for
            // once, the failing one included.
            assertEquals(listOf("/a.png", "/b.png", "/c.png", "/gone.png"), tls.got.sorted())
            val drawnSizes = bitmaps(id)
            assertEquals(2, drawnSizes.count { it == "400x200" }) // image and background: 1600x800 over 4
            assertTrue("200x100" in drawnSizes) // the avatar, at most 256
            assertTrue(drawnSizes.any { it == "256x256" }) // the gradient surface
            // Every chart kind, the empty sparkline included, draws into an ImageView described as
            // chart.
            assertEquals(5, images(widgets.getViewFor(id)).count { it.contentDescription == "chart" })
            // The missing image keeps a placeholder with the image icon.
            assertEquals(1, images(widgets.getViewFor(id)).count { it.contentDescription == "image" })

            // Clearing the log lets the second fetch's check count only new downloads.
            tls.got.clear()
            Actions.background.launch { Sync.fetch(ctx, "w1") }
            // Waiting first for the second document GET and then for any image request makes sure
            // the second fetch has reached its image step before the log is read.
            waitFor { s.got("GET /v1/widgets/w1").size == 2 }
            waitFor { tls.got.isNotEmpty() }
            assertEquals(listOf("/gone.png"), tls.got) // the cached ones are not downloaded again
        }
    }

    @Test
    fun prefetchTakesHttpsOnlyRefetchesEmptyFilesAndKeepsFailuresOut() {
        FakeServer().use { s ->
            val empty = tls.url("/e.png")
            // A zero-byte cache file for an https URL; prefetch is expected to download it again
            // rather than treat it as cached.
            cacheFile(empty).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
            // A plain-http source on the fake server; its empty request log afterwards shows
            // prefetch skips non-https URLs.
            val plain = s.origin + "/p.png"
            val gone = tls.url("/gone.png")
            // The checks right after the call rely on prefetch having finished its downloads when
            // it returns.
            Bitmaps.prefetch(ctx, listOf(plain, empty, gone))
            assertTrue(s.requests.isEmpty())
            assertEquals(listOf("/e.png", "/gone.png"), tls.got)
            assertTrue(cacheFile(empty).length() > 0)
            // The cached bitmap decodes 400 wide, a quarter of the served 1600.
            assertEquals(400, Bitmaps.cached(ctx, empty)!!.width)
            // A failed download leaves neither the final file nor its .tmp sibling.
            assertFalse(cacheFile(gone).exists() || File(cacheFile(gone).path + ".tmp").exists())
            assertFalse(cacheFile(plain).exists())
        }
    }
}
