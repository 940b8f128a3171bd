package LorbeVel;

/**
 * A link of the connection chain: every call goes on to the connection below it.
 */
class ChainedDelegate extends AbstractMetadata {
    ChainedDelegate(SchemaAccess config, Connection3 next) {
        super(config, next);
    }
}
