package LorbeVel;

/**
 * A shared metadata store (ReferenceCache hands it out per token): the service names of each
 * metadata kind, the authority it belongs to and the path of its schema files.
 */
class MetaCache2 extends ReferenceCounted
{
	final MetadataNames names;
	final String authority;
	final String schemaPath;

	MetaCache2(MetadataNames names, String authority, String schemaPath)
	{
		this.names = names;
		this.authority = authority;
		this.schemaPath = schemaPath;
	}
}
