package LorbeVel;

/**
 * Supported serialization formats.
 */
enum SerializationFormat
{
    JSON,
    XML,
    HTTP_HEADER,
    KEY_VALUE,
    PARAMETER,
    CUSTOM_DELIMITER,
}
