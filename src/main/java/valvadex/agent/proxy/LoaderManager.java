/*
 * Caches one URLClassLoader per folder name. The Oshi and Sigar getters share that cache, so one
 * folder name always yields one loader. The folder is looked up beside the jar this class was
 * loaded from, and only its .jar entries go on the class path.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.util.JarUtil;

/**
 * One class loader per unit folder extracted next to the agent jar, over the jars in it, with the
 * agent's own loader as parent.
 */
public class LoaderManager {
	private static Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

	public static ClassLoader getOshiLoader(String dir) throws Exception {
		return getLoader(dir);
	}

	public static ClassLoader getSigarLoader(String dir) throws Exception {
		return getLoader(dir);
	}

	/**
	 * Synchronized so that two threads never build two loaders for one folder. A null result is
	 * not cached, so a later call tries again.
	 */
	private static synchronized ClassLoader getLoader(String dir) throws Exception {
		ClassLoader loader = loaders.get(dir);
		if (loader != null)
			return loader;
		String jar = JarUtil.getThisJarName(LoaderManager.class);
		// Without a jar name there is no folder to search.
		if (jar == null)
			return null;
		// listFiles gives null when the path is missing or is not a directory. An existing folder
		// with no jars still gets a loader, one with no URLs.
		File[] files = new File(new File(jar).getAbsoluteFile().getParentFile(), dir).listFiles();
		if (files == null) {
			Logger.println("LoaderManager", "[" + dir + "] not found next to " + jar);
			return null;
		}
		List<URL> urls = new ArrayList<URL>();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".jar"))
				urls.add(files[i].toURI().toURL());
		}
		loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), LoaderManager.class.getClassLoader());
		loaders.put(dir, loader);
		return loader;
	}
}
