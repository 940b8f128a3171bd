package LorbeVel;

import java.util.Hashtable;

	/**
	 * Represents a set of MetaCache2 objects, each of which is reference counted.
	 */
/* internal */	class ReferenceCache
	{
		/**
		 * Acquires a metadata object from the cache and increments its reference count.
		 */

		public ReferenceCounted acquire(String token, MetadataNames names, String authority, String schemaPath)
		{
			ReferenceCounted metaDB;

			// The lookup, create and increment run under one lock so two callers cannot create two
			// entries for one token.
			synchronized (references)
			{
				metaDB = references.get(token);
				if (metaDB == null)
				{
					metaDB = new MetaCache2(names, authority, schemaPath);
					references.put(token, metaDB);
				}
				metaDB.acquire();
			}

			return metaDB;
		}

		public ReferenceCounted acquireTransient (String token)
		{
			ReferenceCounted metaDB;

			synchronized (transientRefs)
			{
				metaDB = transientRefs.get(token);
				if (metaDB == null)
				{
					metaDB = new TransientReference();
					transientRefs.put(token, metaDB);
				}
				metaDB.acquire();
			}

			return metaDB;
		}

		/**
		 * Releases a metadata object reference from the cache.
		 */
		public void release(String token)
		{
			release (token, references);
		}

		/**
		 * Releases a metadata object reference from the cache.
		 */
		public void releaseTransient(String token)
		{
			release (token, transientRefs);
		}

		/**
		 * Releases a metadata object reference from the cache.
		 */
		static private void release (String token, Hashtable<String, ReferenceCounted> map)
		{
			synchronized (map)
			{
				ReferenceCounted metaDB = map.get(token);
				if (metaDB != null)
				{
					// The entry is removed when its count reaches zero; releasing an unknown token
					// does nothing.
					if (metaDB.release() == 0)
					{
						map.remove(token);
					}
				}
			}
		}

		/**
		 * A list of objects to reference count metadata objects.
		 */
		private final Hashtable<String, ReferenceCounted> references  = new Hashtable<>();

		/**
		 * A list of transient references.
		 */
		private final Hashtable<String, ReferenceCounted> transientRefs  = new Hashtable<>();
}
