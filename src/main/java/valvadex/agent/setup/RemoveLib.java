/*
 * Command-line tool that writes a copy of the agent jar without one or more native-lib units:
 * sigar under lib3/ and oshi under lib5/. run parses flags and unit tokens, and resolve turns the
 * tokens into jar entry prefixes. checkAnyEmbedded stops early when none of the selected units is
 * present. copyWithout then streams every other entry into a temp file in an out directory beside
 * the jar, and that file is renamed to the jar's name only on success. printSummary and printList
 * report each unit's state, including directories extracted by earlier agent starts. Every step
 * reads the UNITS table.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.agent.logo.Logo;
import valvadex.agent.util.AgentJarUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.StringUtil;

public class RemoveLib {

	/**
	 * The files prefixes are read only by hint, to point a file-name token at its unit.
	 */
	private static class Unit {
		final String name; // short name : sigar / oshi
		final String dir; // resource dir = prefix without trailing '/' : lib3 / lib5
		final String prefix; // jar entry prefix : lib3/ / lib5/
		final String[] files; // file name prefixes that belong to this unit
		Unit(String name, String dir, String[] files) {
			this.name = name;
			this.dir = dir;
			this.prefix = dir + "/";
			this.files = files;
		}
	}

	/**
	 * This order sets the output order and the prefix order that all selects.
	 */
	private static final Unit[] UNITS = new Unit[] {
			new Unit("sigar", "lib3", new String[] { "sigar", "libsigar" }),
			new Unit("oshi", "lib5", new String[] { "jna", "oshi", "slf4j" }), };

	public static void main(String[] args) {
		Logo.printForUtil();
		String self = JarUtil.getThisJarName(RemoveLib.class);
		// getThisJarName gives null when the class was not loaded from a jar, and the tool then
		// exits with 1.
		if (self == null) {
			System.out.println("RemoveLib must be run with -cp <valvadex.agent-X.Y.Z.jar>");
			System.exit(1);
		}

		System.exit(run(new File(self), args));
	}

	/**
	 * Returns the process exit code: 0 for help, list or a successful removal, and 1 otherwise.
	 * Flags may come in any order. Other arguments are split on commas, so "sigar,oshi" and "sigar
	 * oshi" give the same tokens.
	 */
	static int run(File jar, String[] args) {
		boolean list = false;
		boolean debug = false;
		boolean removeSeen = false;
		List<String> tokens = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// -help returns at once, so flags after it are never checked.
			if ("-h".equals(arg) || "-help".equals(arg)) {
				printHelp(jar.getName());
				return 0;
			} else if ("-l".equals(arg) || "-list".equals(arg)) {
				list = true;
			} else if ("-d".equals(arg) || "-debug".equals(arg)) {
				debug = true;
			} else if ("-r".equals(arg) || "-remove".equals(arg)) {
				removeSeen = true;
			} else if (arg.startsWith("-")) {
				System.out.println("Unknown option " + arg);
				printHelp(jar.getName());
				return 1;
			} else {
				String[] parts = StringUtil.tokenizer(arg, ",");
				if (parts != null) {
					for (int k = 0; k < parts.length; k++)
						tokens.add(parts[k]);
				}
			}
		}

		if (list && removeSeen) {
			System.out.println("-list and -remove cannot be used together");
			printHelp(jar.getName());
			return 1;
		}
		if (list) {
			printList(jar);
			return 0;
		}
		// With neither -list nor -remove, for example only -debug, help is printed and 1 is
		// returned.
		if (!removeSeen) {
			printHelp(jar.getName());
			return 1;
		}

		Set<String> prefixes = resolve(tokens);
		// null means resolve already printed the reason.
		if (prefixes == null)
			return 1;

		File dir = jar.getAbsoluteFile().getParentFile();

		if (!checkAnyEmbedded(jar, prefixes)) {
			System.out.println("Nothing to remove: " + StringUtil.join(", ", prefixes.iterator())
					+ " not in " + jar.getName() + " (already removed)");
			// When nothing selected is still embedded, this lists leftover extracted directories
			// of the selected units only.
			for (int u = 0; u < UNITS.length; u++) {
				File extracted = new File(dir, UNITS[u].dir);
				if (prefixes.contains(UNITS[u].prefix) && extracted.exists()) {
					System.out.println("NOTE: " + extracted.getAbsolutePath()
							+ " exists but is not used by this jar. Delete it.");
				}
			}
			return 1;
		}

		File outDir = new File(dir, "out");
		// The mkdir result is ignored. If out cannot be made, createTempFile throws and the catch
		// below reports it.
		outDir.mkdir();
		File target = new File(outDir, jar.getName());
		// An existing output is never overwritten.
		if (target.exists()) {
			System.out.println("Agent file " + target.getName() + " already exists in " + outDir.getPath());
			return 1;
		}

		File tmp;
		try {
			// The temp file sits in out itself, so the final rename stays within one directory.
			tmp = File.createTempFile(jar.getName() + ".", ".tmp", outDir);
		} catch (IOException e) {
			System.out.println("Failed to write " + target.getPath() + ": " + e);
			return 1;
		}

		StringIntLinkedMap removed = null;
		// removed stays null on any failure, which makes the finally block delete the partial temp
		// file.
		try {
			removed = copyWithout(jar, tmp, prefixes, debug);
		} catch (Exception e) {
			System.out.println("Failed to write " + target.getPath() + ": " + e);
		} finally {
			if (removed == null) {
				tmp.delete();
			}
		}
		if (removed == null) {
			return 1;
		}
		// target is checked again just before the rename. If it exists or the rename fails, the
		// temp file is deleted.
		if (target.exists() || !tmp.renameTo(target)) {
			tmp.delete();
			System.out.println("Failed to rename " + tmp.getName() + " to " + target.getName());
			return 1;
		}

		printSummary(jar, target, prefixes, removed);
		return 0;
	}

	// "all" or aliases -> every unit; lib3/lib5/native are accepted as aliases
	private static Set<String> resolve(List<String> tokens) {
		// Tokens are lowercased with the English locale and a trailing slash is dropped, so
		// "LIB3/" becomes lib3, which maps to lib3/. The LinkedHashSet removes duplicates and
		// keeps first order: "oshi,all" gives lib5/ then lib3/. The first unknown token ends
		// resolution with a hint and null.
		if (tokens.isEmpty()) {
			System.out.println("No lib unit given. Valid: sigar, oshi, all"
					+ "  (aliases: lib3=sigar, lib5=oshi, native=all)");
			return null;
		}
		Set<String> out = new LinkedHashSet<String>();
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i).toLowerCase(Locale.ENGLISH);
			if (token.endsWith("/"))
				token = token.substring(0, token.length() - 1);
			if ("all".equals(token) || "native".equals(token)) {
				for (int u = 0; u < UNITS.length; u++)
					out.add(UNITS[u].prefix);
				continue;
			}
			String prefix = prefixOf(token);
			if (prefix == null) {
				System.out.println(hint(token));
				return null;
			}
			out.add(prefix);
		}
		return out;
	}

	private static String prefixOf(String token) {
		for (int u = 0; u < UNITS.length; u++) {
			// A unit matches by its short name or by its directory name.
			if (UNITS[u].name.equals(token) || UNITS[u].dir.equals(token))
				return UNITS[u].prefix;
		}
		return null;
	}

	// file-name tokens point at their enclosing unit - a unit is not split
	private static String hint(String token) {
		// Only the text after the last slash is compared against the file prefixes. For example,
		// lib5/jna-x.jar gives jna-x.jar, which starts with jna and so names unit oshi. A token
		// that matches nothing gets the generic message.
		String name = token.substring(token.lastIndexOf('/') + 1);
		for (int u = 0; u < UNITS.length; u++) {
			for (int f = 0; f < UNITS[u].files.length; f++) {
				if (name.startsWith(UNITS[u].files[f])) {
					return "'" + token + "' belongs to unit '" + UNITS[u].name
							+ "'. A unit is removed as a whole. Run: -remove " + UNITS[u].name;
				}
			}
		}
		return "Unknown lib unit '" + token + "'. Valid: sigar, oshi, all"
				+ "  (weaving jars: valvadex.agent.setup.RemoveWeaving)";
	}

	// true if at least one selected unit is still embedded
	// (read errors count as present)
	private static boolean checkAnyEmbedded(File jar, Set<String> prefixes) {
		for (String p : prefixes) {
			Boolean found = findEmbedded(jar, p);
			// A null from findEmbedded also returns true, so an unreadable jar still goes on to
			// the copy step.
			if (found == null || found)
				return true;
		}
		return false;
	}

	// null = could not read the jar (already reported)
	private static Boolean findEmbedded(File jar, String prefix) {
		try {
			// checkEntryPrefix is given the jar path and one prefix, and any Throwable from it
			// becomes null.
			return AgentJarUtil.checkEntryPrefix(jar.getPath(), prefix);
		} catch (Throwable t) {
			System.out.println("Failed to read " + jar.getName() + ": " + t);
			return null;
		}
	}

	// one pass over the original jar: entries under a selected prefix
	// are dropped, everything else is copied into a new entry.
	// returns matched prefix -> removed regular file count
	private static StringIntLinkedMap copyWithout(File from, File to, Set<String> prefixes, boolean debug)
			throws IOException {
		// Only regular files are counted; dropped directory entries are not. For example, lib3/
		// plus four files under it maps lib3/ to 4.
		StringIntLinkedMap removed = new StringIntLinkedMap();
		// jf is opened before the try, so if the output file cannot be created, the finally below
		// still closes it.
		JarFile jf = new JarFile(from);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(to);
			JarOutputStream os = new JarOutputStream(fos);
			try {
				Enumeration<JarEntry> en = jf.entries();
				while (en.hasMoreElements()) {
					JarEntry entry = en.nextElement();
					String p = matchedPrefix(entry.getName(), prefixes);
					if (p != null) {
						if (!entry.isDirectory())
							removed.add(p, 1);
						if (debug)
							System.out.println("  drop " + entry.getName());
						continue;
					}
					// copy into a fresh entry keeping only name and time
					JarEntry newEntry = new JarEntry(entry.getName());
					newEntry.setTime(entry.getTime());
					os.putNextEntry(newEntry);
					// no data is written for directory entries; closeEntry still required
					if (!entry.isDirectory()) {
						InputStream is = jf.getInputStream(entry);
						try {
							os.write(FileUtil.readAll(is));
						} finally {
							FileUtil.close(is);
						}
					}
					os.closeEntry();
				}
			} finally {
				// Closing the jar stream finishes the archive before the outer finally closes the
				// file and the source jar.
				os.close();
			}
		} finally {
			FileUtil.close(fos);
			FileUtil.close(jf);
		}
		return removed;
	}

	private static String matchedPrefix(String name, Set<String> prefixes) {
		// The first matching prefix in set order wins. The lib3/ and lib5/ prefixes never match
		// the same name, so at most one applies.
		for (String p : prefixes) {
			if (name.startsWith(p))
				return p;
		}
		return null;
	}

	/**
	 * Reports only the selected units. A count of 0 prints "not in" the original jar. keys
	 * collects the config names, for example "sigar_enabled / oshi_enabled" when both units are
	 * selected.
	 */
	private static void printSummary(File org, File neu, Set<String> prefixes, StringIntLinkedMap removed) {
		StringBuilder keys = new StringBuilder();
		StringBuilder notHere = new StringBuilder();
		List<String> notes = new ArrayList<String>();
		File dir = org.getAbsoluteFile().getParentFile();
		for (int u = 0; u < UNITS.length; u++) {
			if (!prefixes.contains(UNITS[u].prefix))
				continue;
			int count = removed.get(UNITS[u].prefix);
			System.out.printf("Removed %-8s %s %s%n", "[" + UNITS[u].name + "]", UNITS[u].prefix,
					count == 0 ? "not in " + org.getName() : count + " files");
			keys.append(keys.length() > 0 ? " / " : "").append(UNITS[u].name).append("_enabled");

			File extracted = new File(dir, UNITS[u].dir);
			// A leftover extracted directory gets a note to delete it. Otherwise the unit goes
			// into notHere for the closing reminder about copies next to the deployed jar.
			if (extracted.exists()) {
				notes.add("NOTE: " + extracted.getAbsolutePath()
						+ " exists (extracted by a previous start). Stop the app and"
						+ " delete it before switching the jar.");
			} else {
				notHere.append(notHere.length() > 0 ? ", " : "").append(UNITS[u].prefix);
			}
		}

		System.out.println("  Org Agent: " + org.getName() + " "
				+ FormatUtil.print(org.length(), "#,##0") + " bytes");
		System.out.println("  New Agent: " + neu.getName() + " "
				+ FormatUtil.print(neu.length(), "#,##0") + " bytes");
		System.out.println("             created successfully in " + neu.getParent());
		for (int i = 0; i < notes.size(); i++)
			System.out.println(notes.get(i));
		if (notHere.length() > 0) {
			System.out.println("NOTE: the new agent does not use " + notHere
					+ ". Delete any copy next to the deployed agent jar.");
		}
		System.out.println("NOTE: " + keys + " in valvadex.conf is ignored by the new agent"
				+ " (JMX is used instead).");
		System.out.println("Verify: java -cp " + neu.getPath() + " "
				+ RemoveLib.class.getName() + " -list");
	}

	private static void printList(File jar) {
		File dir = jar.getAbsoluteFile().getParentFile();
		// Each unit's embed check is read once and reused for both tables.
		Boolean[] found = new Boolean[UNITS.length];
		for (int u = 0; u < UNITS.length; u++)
			found[u] = findEmbedded(jar, UNITS[u].prefix);

		System.out.println("[native libs in " + jar.getName() + "]");
		for (int u = 0; u < UNITS.length; u++) {
			System.out.printf("%-1s %-6s %-6s %s%n", "", UNITS[u].name, UNITS[u].prefix,
					embeddedStatus(UNITS[u], found[u]));
		}
		System.out.println("[extracted copies in " + dir.getPath()
				+ "] (the agent extracts them next to the agent jar it runs from)");
		for (int u = 0; u < UNITS.length; u++) {
			File extracted = new File(dir, UNITS[u].dir);
			System.out.printf("%-1s %-13s %s%n", "", UNITS[u].prefix,
					extractedStatus(extracted, found[u]));
		}
	}

	private static String embeddedStatus(Unit unit, Boolean found) {
		if (found == null)
			return "unknown";
		return found ? "embedded (used when " + unit.name + "_enabled=true)" : "removed";
	}

	private static String extractedStatus(File extracted, Boolean found) {
		if (!extracted.exists())
			return "not found";
		// Only a definite false says to delete the directory. An unreadable jar (null) or an
		// embedded unit shows plain "exists".
		return Boolean.FALSE.equals(found)
				? "exists -> not used by this jar, delete it" : "exists";
	}

	/**
	 * This method only prints. Callers choose the exit code: 0 after -help and 1 after an error.
	 */
	private static void printHelp(String jarName) {
		System.out.printf("%n");
		System.out.printf("%6s java -cp %s %s %s %s%n%n", "Usage:",
				"[valvadex java agent]", RemoveLib.class.getName(), "[arguments]", "[sigar | oshi | all]");
		System.out.printf("%6s java -cp %s %s %s %s%n%n", "", jarName, RemoveLib.class.getName(),
				"-remove", "all");
		System.out.printf("%s%n", "Arguments:");
		System.out.printf("%-1s %-23s %7s%n", "", "-r  or  -remove",
				"Remove lib unit(s) and create a new java agent in <agent jar dir>/out");
		System.out.printf("%-1s %-23s %7s%n", "", "-l  or  -list",
				"Print native lib units and extracted copies next to the jar");
		System.out.printf("%-1s %-23s %7s%n", "", "-d  or  -debug", "Print each dropped entry");
		System.out.printf("%-1s %-23s %7s%n", "", "-h  or  -help", "Print Help (this message) and exit");
		System.out.printf("%n");
	}
}
