package LorbeVel;

/**
 * The configured service name of each kind of metadata (CachingMetadata.buildMetadataNames);
 * null where none is configured.
 */
class MetadataNames
{
	String catalogs;
	String schemas;
	String tables;
	String views;
	String columns;
	String procedures;
	String procedureParameters;
	String indexes;
}
