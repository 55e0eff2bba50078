/*
 * Pulls fields out of health-card XML with regular expressions and derives an HCV value from them.
 * extractStreet and extractVB each hand findRegex a chain of ancestor elements, a parent element
 * and a target name. findRegex tries the target first as child element content, then as a
 * single-quoted attribute and then as a double-quoted attribute of the parent, and returns the
 * first hit or null. generateHcv hashes VB followed by SAS and keeps five bytes of the hash.
 */
package de.sellero.health.service.cardlink.sdk

import de.sellero.health.service.cardlink.sdk.platform.DOT_MATCHES_ALL
import de.sellero.health.service.cardlink.sdk.platform.encodeIso885915
import de.sellero.health.service.cardlink.sdk.platform.sha256Hash
import io.ktor.util.hex
import java.security.NoSuchAlgorithmException

fun extractStreet(xml: String) = findRegex(xml, arrayOf("Versicherter", "Person"), "StrassenAdresse", "Strasse")
fun extractVB(xml: String) = findRegex(xml, arrayOf("Versicherter"), "Versicherungsschutz", "Beginn")

private fun findRegex(xml: String, path: Array<String>, parentElement: String, elementOrAttribute: String): String? {
    var pathPrefix = ""
    var pathSuffix = ""
    var readablePath = ""
    // Each path element wraps the pattern. The prefix gains an opening tag, and the suffix gets
    // the closing tag put in front, so for the path [A, B] the closing part reads .*</B>.*</A>.
    for (element in path) {
        // <([^:>]*:)? matches an optional XML namespace prefix,
        // \b keeps longer element names from matching
        pathPrefix += "<([^:>]*:)?$element\\b[^>]*>.*"
        pathSuffix = ".*</([^:>]*:)?$element\\b[^>]*>$pathSuffix"
        readablePath += "->$element"
    }
    val readableElementPath = "$readablePath->$parentElement->$elementOrAttribute"
    // value as content of a child element of parentElement
    val elementPrefix = pathPrefix + "<([^:>]*:)?$parentElement\\b[^>]*>.*"
    val elementSuffix = ".*</([^:>]*:)?$parentElement\\b[^>]*>$pathSuffix"
    // The value group takes the text up to the next '<', so a target element containing nested
    // markup does not match here.
    val elementMatch = (elementPrefix + "<([^:>]*:)?$elementOrAttribute\\b[^>]*>(?<value>[^<]*)</([^:>]*:)?$elementOrAttribute\\b[^>]*>" + elementSuffix)
        .toRegex(DOT_MATCHES_ALL)
        .find(xml)
    if (elementMatch != null) {
        val value = elementMatch.groups["value"]!!.value
        Log.d("Utils", "Found XML element $readableElementPath with value: $value")
        return value
    }
    // value as single- or double-quoted attribute of parentElement
    val attributePrefix = pathPrefix + "<([^:>]*:)?$parentElement\\b[^>]*"
    // The attribute patterns stay inside the parent's opening tag, since [^>]* cannot cross '>'.
    val attributeSuffix = "[^>]*>$pathSuffix"
    val singleQuotedMatch = (attributePrefix + "\\b$elementOrAttribute\\s*=\\s*'(?<value>[^']*)'" + attributeSuffix)
        .toRegex(DOT_MATCHES_ALL)
        .find(xml)
    if (singleQuotedMatch != null) {
        val value = singleQuotedMatch.groups["value"]!!.value
        Log.d("Utils", "Found XML attribute $readableElementPath with value: '$value'")
        return value
    }
    val doubleQuotedMatch = (attributePrefix + "\\b$elementOrAttribute\\s*=\\s*\"(?<value>[^\"]*)\"" + attributeSuffix)
        .toRegex(DOT_MATCHES_ALL)
        .find(xml)
    if (doubleQuotedMatch != null) {
        val value = doubleQuotedMatch.groups["value"]!!.value
        Log.d("Utils", "Found XML attribute $readableElementPath with value: \"$value\"")
        return value
    }
    Log.w("Utils", "Could not find XML element or attribute $readableElementPath")
    return null
}

/**
 * Generates the HCV from VB and SAS: the first 5 bytes of the SHA-256 hash
 * over both, with the highest bit cleared.
 */
@Throws(NoSuchAlgorithmException::class)
fun generateHcv(vb: String, sas: String): ByteArray {
    // The checks below only log, and generateHcv carries on and returns a value whatever they
    // find.
    if (vb.contains(" ")) {
        Log.e("generateHcv", "VB must not contain spaces")
    }
    val vbByteArray = vb.encodeIso885915()
    if (vbByteArray.size != 8) {
        Log.w("generateHcv", "VB must be 8 bytes when encoded in ISO-8859-15")
    }
    // Leading and trailing characters at or below space, control characters included, are trimmed
    // from SAS before encoding, while VB is encoded untrimmed.
    val sasByteArray = sas
        .trim { it <= ' ' }
        .encodeIso885915()
    val inputDataByteArray = vbByteArray + sasByteArray
    val hash = sha256Hash(inputDataByteArray)
    if (hash.size != 32) {
        Log.w("generateHcv", "Concatenated length must be 32 bytes")
    }
    Log.d("generateHcv", "Data-to-hashed(hexdump): ${hex(inputDataByteArray)}")
    val hcv = hash.slice(0..4).toByteArray() // h40
    if (hcv.size != 5) {
        Log.w("generateHcv", "h40 length must be 5 bytes")
    }
    // This clears the top bit of the first byte, so 0xC3 becomes 0x43 and 0x12 stays 0x12.
    hcv[0] = (hcv[0].toInt() and 0x7f).toByte()
    Log.i("generateHcv", "Generated HCV  ${hex(hcv)}")
    return hcv
}
