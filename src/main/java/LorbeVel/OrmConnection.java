package LorbeVel;

/**
 * The execution model over the provider's script connection (SysMetadataConnection): queries are
 * planned by ExecModel and what the scripts can run is pushed down to them.
 */
class OrmConnection extends ExecModel {
    OrmConnection(SchemaAccess config, Connection3 source) {
        super(config, source);
    }
}
