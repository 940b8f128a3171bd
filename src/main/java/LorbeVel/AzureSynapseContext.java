package LorbeVel;

/**
 * Data access for Azure Synapse, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class AzureSynapseContext extends DatabaseDialect2 {
	public AzureSynapseContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Azure Synapse driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.azuresynapse.AzureSynapseConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.azuresynapse.AzureSynapseDriver");
	}
}
