package jcc.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MyZipToolTest {
	@Test
	public void zipAndUnzipKeepsFiles() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File src = new File(dir, "LogDB");
		src.mkdirs();
		Files.write(new File(src, "a.txt").toPath(), "device log".getBytes("UTF-8"));
		File zip = new File(dir, "a.zip");
		assertTrue(MyZipTool.Compresskillpath(zip.getPath(), new String[] { src.getPath() }));
		File out = new File(dir, "out");
		assertTrue(MyZipTool.Uncompress(zip.getPath(), out.getPath()));
		File found = new File(out, "a.txt");
		assertEquals("device log", new String(Files.readAllBytes(found.toPath()), "UTF-8"));
	}
}
