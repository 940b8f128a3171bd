package LorbeVel;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Registry of the class loaders created for class paths, so that a loader
 * is created only once for each path and then reused.
 */
class ClassLoaderRegistry {

    /** The single unique instance of the loader registry. */
    private static final ClassLoaderRegistry INSTANCE = new ClassLoaderRegistry();

	/** The registered class loaders by path. */
	private Hashtable loaders = new Hashtable();

	/** A lock for the table. */
	private Object lock = new Object();

	/**
	 * Retrieve the instance of this singleton instance.
	 */
	public static ClassLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * A short hand method for capturing the registry and getting
	 * the desired class loader.
	 *
	 * @param path The path that can be used to load classes from.
	 * @return A class loader instance if possible for the given path.
	 * @throws IOException If the class loader cannot be created.
	 */
	public static ClassLoader forName(String path) throws IOException {
		return getInstance().getOrCreateLoader(path);
	}

	/**
	 * Create the single instance of the class loader registry.
	 */
	private ClassLoaderRegistry() {

	}

	/**
	 * Register a loader for the path, with synchronized access to the table.
	 *
	 * @param path The path of the loader.
	 * @param loader The loader to register.
	 */
	public void register(String path, ClassLoader loader) {

		synchronized (this.lock) {
			loaders.put(path, loader);
		}

	}

	/**
	 * Try to get or create the loader if not registered yet.
	 *
	 * @param path The path that can be used to load classes from.
	 * @return A class loader instance if possible for the given path.
	 * @throws IOException If the class loader cannot be created.
	 */
	public ClassLoader getOrCreateLoader(String path) throws IOException {

		// The lookup and the creation happen under one lock, so two threads asking for the same
		// path get the same loader.
		synchronized (this.lock) {

			ClassLoader cl = (ClassLoader) loaders.get(path);

			if (cl == null) {

				// New loaders take this registry's own loader as parent.
				cl = new ConfiguredClassLoader(path, this.getClass().getClassLoader());

				// register takes the same lock again; Java monitors are reentrant, so this does
				// not deadlock.
				register(path, cl);

			}

			return cl;

		}

	}

}
