/*
 * Reports whether a jar holds a file entry whose name starts with the prefix. Directory entries
 * are skipped, and the jar is closed in the finally block even on an early return.
 */
package valvadex.agent.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.util.FileUtil;

public class AgentJarUtil {
	public static boolean checkEntryPrefix(String jarPath, String prefix) throws IOException{
		JarFile jf = new JarFile(jarPath);
		try {
			Enumeration<JarEntry> en = jf.entries();
			while(en.hasMoreElements()) {
				JarEntry e = en.nextElement();
				if(e.isDirectory()){
					continue;
				}
				if(e.getName().startsWith(prefix)) {
					return true;
				}
			}
		} finally {
			FileUtil.close(jf);
		}
		return false;
	}
}
