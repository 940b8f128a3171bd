package LorbeVel;

/**
 * Takes the log lines a SerializerWrapper passes on from its encoding component.
 */
public interface EncoderLogListener extends EncoderLogSink {
}
