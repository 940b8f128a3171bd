package LorbeVel;

/**
 * Query result output context format
 *
 */
public enum ExportFormat {
    /**
     * Output formats for query results.
     */
    JSON,
    JSON_STREAM,
    JSON_STREAM_AGGREGATES,
    JSON_STREAM_FLATTEN,
    JSON_STREAM_INDEXED,
    JSON_STREAM_ROW,
    XML,
    XML_STREAM,
    XML_STREAM_AGGREGATES,
    XML_STREAM_FLATTEN,
    XML_STREAM_INDEXED,
    RAW,
    FILEWRITER,
    CSV
}
