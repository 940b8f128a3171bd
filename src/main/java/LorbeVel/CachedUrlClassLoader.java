package LorbeVel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Class loaders are shared per normalized path, so repeated calls for one path reuse one loader.
 */
public class CachedUrlClassLoader
	extends URLClassLoader
{

	private static Hashtable cache = new Hashtable( );

	public CachedUrlClassLoader( URL[] urls,
								 ClassLoader parent )
	{
		super( urls,
			   parent );
	}

	public static CachedUrlClassLoader forPath( final String path )
		throws Exception
	{
		final String key = TextHelper.toKey( TextHelper.normalize( path ) );
		CachedUrlClassLoader loader;
		// Lookup, creation and URL registration happen under one lock, so two threads cannot
		// create two loaders for the same key.
		synchronized ( cache )
		{
			URL url = new File( path ).toURL( );
			if ( cache.containsKey( key ) )
			{
				loader = (CachedUrlClassLoader)cache.get( key );
			}
			else
			{
				loader = create( new URL[] {
					url
				},
								 Thread.currentThread( )
									   .getContextClassLoader( ) );
				cache.put( 	key,
							loader );
			}
			// Runs for cached loaders too; the addURL override skips a URL that is already
			// present.
			loader.addURL( url );
		}
		return loader;
	}

	@Override
	public void addURL( URL url )
	{
		if ( !Arrays.asList( getURLs( ) )
					.contains( url ) )
		{
			super.addURL( url );
		}
	}

	public static CachedUrlClassLoader create( final URL [ ] urls,
											   final ClassLoader parent )
	{
		// The loader actually created is child-first and is built inside a privileged block.
		return (CachedUrlClassLoader)AccessController.doPrivileged( new PrivilegedAction( ) {
			public CachedUrlClassLoader createLoader( )
			{
				return new ChildFirstClassLoader( urls,
												  parent );
			}

			@Override
			public Object run( )
			{
				return createLoader( );
			}
		} );
	}

}
