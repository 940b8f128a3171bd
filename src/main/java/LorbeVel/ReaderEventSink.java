package LorbeVel;

/**
 * The events a JSON reader sends to the object that owns it (JsonReaderWrapper, which passes them
 * on to its own sink): the OutputSink events.
 */
interface ReaderEventSink extends OutputSink {
}
