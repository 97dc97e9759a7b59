/*
 * Runs SoleDllUtils.main on a temporary file of one setting per line and reads the file back.
 * change replaces every line starting with the prefix and remove drops those lines, while -Dkeep=1
 * is left alone. classpath replaces the first line. A missing argument or an unknown command
 * throws IllegalArgumentException.
 */
package sole.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoleDllUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File config(String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), List.of(lines));
		return file;
	}

	/**
	 * The file path goes first, then the command and its arguments.
	 */
	private static List<String> run(File file, String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = file.getPath();
		System.arraycopy(args, 0, all, 1, args.length);
		SoleDllUtils.main(all);
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void changeRemoveAndClasspathRewriteTheFile() throws Exception {
		File file = config("lib/a.jar", "-Xmx1m", "-Dkeep=1", "-Xmx2m");
		assertEquals(List.of("lib/a.jar", "-Xmx256m", "-Dkeep=1", "-Xmx256m"), run(file, "change", "-Xmx", "-Xmx256m"));
		assertEquals(List.of("lib/a.jar", "-Dkeep=1"), run(file, "remove", "-Xmx"));
		assertEquals(List.of("lib/b.jar", "-Dkeep=1"), run(file, "classpath", "lib/b.jar"));
	}

	@Test
	public void wrongArgumentsAreRefused() throws Exception {
		File file = config("lib/a.jar");
		assertThrows(IllegalArgumentException.class, () -> run(file, "remove"));
		assertThrows(IllegalArgumentException.class, () -> run(file, "change", "-Xmx"));
		assertThrows(IllegalArgumentException.class, () -> run(file, "rename", "-Xmx"));
	}
}
