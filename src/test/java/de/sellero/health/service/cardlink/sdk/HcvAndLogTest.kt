/*
 * Checks two SDK features under Robolectric: the bytes that generateHcv makes from the values
 * extractVB and extractStreet pull out of XML, and logging, where Cardlink.debug controls whether
 * Cardlink.logLevel may change and ShadowLog captures what Log writes.
 */
package de.sellero.health.service.cardlink.sdk

import io.ktor.util.encodeBase64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HcvAndLogTest {

    @After
    fun tearDown() {
        // Cardlink.debug is shared by all tests, so it is reset here to keep one test's debug mode
        // out of the next.
        Cardlink.debug = false
    }

    @Test
    fun hcvHashesVbAndTheTrimmedStreetFoundWithOrWithoutPrefixesAndAsAttribute() {
        // The street sits in prefixed elements and is padded with spaces, so the expected hash
        // shows that prefixes are ignored and the value is trimmed.
        val pd = "<v:P xmlns:v=\"x\"><v:Versicherter><v:Person><v:Name>E</v:Name><v:StrassenAdresse>" +
            "<v:Strasse> Musterstraße </v:Strasse><v:Ort>Berlin</v:Ort></v:StrassenAdresse></v:Person></v:Versicherter></v:P>"
        // The VB value comes from the Beginn attribute.
        val vd = "<VD><Versicherter><Versicherungsschutz Beginn='20240101'/></Versicherter></VD>"
        // SHA-256 over "20240101" + "Musterstraße" (ISO-8859-15): its first 5 bytes, top bit cleared
        assertEquals("SEKhZlk=", generateHcv(extractVB(vd)!!, extractStreet(pd)!!).encodeBase64())
        // An empty street still gives a five-byte hash.
        assertEquals("Clv/bZw=", generateHcv("20240101", "").encodeBase64())
        // the street must sit inside Versicherter -> Person -> StrassenAdresse
        assertNull(extractStreet("<Versicherter><StrassenAdresse><Strasse>S</Strasse></StrassenAdresse></Versicherter>"))
    }

    private fun logged() = ShadowLog.getLogsForTag("T").map { it.msg }

    @Test
    fun logLevelChangesOnlyInDebugModeAndFiltersByOrder() {
        // Outside debug mode, setting the level throws IllegalStateException, so the assignment
        // runs inside runCatching.
        assertEquals(IllegalStateException::class.java, runCatching { Cardlink.logLevel = LogLevel.DEBUG }.exceptionOrNull()?.javaClass)
        Log.e("T", "not in debug mode")

        Cardlink.debug = true
        assertEquals("Debug mode is on, app may leak sensitive data!", ShadowLog.getLogsForTag("Log").single().msg)
        // The level is still NONE, so this call leaves no entry.
        Log.e("T", "level still NONE")
        Cardlink.logLevel = LogLevel.WARNING
        Log.debug("T", "debug")
        Log.info("T", "info")
        Log.warning("T", "warning")
        Log.error("T", "error")
        // Only the WARNING and ERROR calls pass the filter, and neither Log.e call left an entry.
        assertEquals(listOf("warning", "error"), logged())

        // leaving debug mode turns logging off again
        Cardlink.debug = false
        // Turning debug mode off puts the level back to NONE.
        assertEquals(LogLevel.NONE, Cardlink.logLevel)
        Log.e("T", "after debug mode")
        assertEquals(listOf("warning", "error"), logged())
    }
}
