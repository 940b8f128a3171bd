package LorbeVel;

// Stand-ins for the output formats of the API-server feed engine ("json", "jsonp", "atom",
// "console", "dsmetadata", "csv"/"tsv", "odata", "odata_json", "odata_action",
// "odata_action_json", "sharepoint", "swagger", "oas") that ResponseHandler3 selects by feed
// format. This driver hosts no web server and answers no web request, so these formats are not
// served: each stand-in writes what the nearest existing writer writes.

/** Stand-in for the "json" feed format: writes as RssWriter. */
class JsonRssWriter extends RssWriter {
}

/** Stand-in for the "jsonp" feed format: writes as RssWriter. */
class JsonpWriter extends JsonRssWriter {
}

/** Stand-in for the "atom" feed format: writes as RssWriter. */
class AtomWriter extends RssWriter {
}

/** Stand-in for the "console" feed format: writes as HtmlResultWriter. */
class ConsoleWriter extends HtmlResultWriter {
}

/** Stand-in for the "dsmetadata" feed format: writes as Serializer. */
class MetadataWriter extends Serializer {
}

/** Stand-in for the "csv" and "tsv" feed formats: writes as HtmlResultWriter. */
class CsvWriter extends HtmlResultWriter {
}

/** Stand-in for the "odata" feed format: writes as Serializer. */
class ODataWriter extends Serializer {
}

/** Stand-in for the "odata_json" feed format: writes as ODataJsonWriter. */
class ODataJsonFeedWriter extends ODataJsonWriter {
}

/** Stand-in for the "odata_action" feed format: writes as Serializer. */
class ODataActionWriter extends Serializer {
}

/** Stand-in for the "odata_action_json" feed format: writes as ODataJsonWriter. */
class CollectionOutput extends ODataJsonWriter {
}

/** Stand-in for the "sharepoint" feed format: writes as RssWriter. */
class SharePointWriter extends RssWriter {
}

/** Stand-in for the "swagger" feed format: writes as ODataJsonWriter. */
class SwaggerWriter extends ODataJsonWriter {
}

/** Stand-in for the "oas" feed format: writes as ODataJsonWriter. */
class OpenApiWriter extends SwaggerWriter {
}
