package LorbeVel;

/**
 * How completely a cursor or query step was served: not at all, in part, or completely.
 */
public enum CompletionStatus {
    None,
    Partial,
    Complete
}
