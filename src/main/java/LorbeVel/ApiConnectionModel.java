package LorbeVel;

/**
 * The top of the connector's connection chain (Configuration.createResource): the execution model
 * the JDBC side talks to, over the chain of connections below it.
 */
class ApiConnectionModel extends ExecModel {
    ApiConnectionModel(SchemaAccess config, Connection3 chain) {
        super(config, chain);
    }
}
