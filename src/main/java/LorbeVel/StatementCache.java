package LorbeVel;

/**
 * The statements a connection keeps for reuse ({@link SettingsProvider2#getStatementCache()}).
 * No caller reads anything from it yet, so it carries no members.
 */
class StatementCache {
}
