package LorbeVel;

/**
 * Stands in a content field for data streamed later: it encodes as an open constructed OCTET
 * STRING and marks the content offset of the EncodedData (see EncodedData.write).
 */
class ContentPlaceholder extends Asn1Element {
}
