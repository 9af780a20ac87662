package com.bravelin.tools;

import com.bravelin.junit.ProgramRun;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class ReplaceTest {

	/** Two arguments: standard input is read; a backslash in either argument stands for itself. */
	@Test public void testStandardInput() throws Exception {
		InputStream saved = System.in;
		System.setIn(new ByteArrayInputStream("copy C:\\dir\\a.txt\nnothing here\n".getBytes(StandardCharsets.UTF_8)));
		try {
			String out = ProgramRun.capturingOut(() -> Replace.main(new String[] { "C:\\dir", "D:\\new" }));
			Assert.assertEquals(Arrays.asList("copy D:\\new\\a.txt", "nothing here"), out.lines().toList());
		}
		finally {
			System.setIn(saved);
		}
	}

	/** Three arguments: the file is read and the search string is a regular expression. */
	@Test public void testFile() throws Exception {
		File file = File.createTempFile("replace", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "order 123 of 45\n".getBytes(StandardCharsets.UTF_8));
		String out = ProgramRun.capturingOut(() -> Replace.main(new String[] { file.getPath(), "[0-9]+", "#" }));
		Assert.assertEquals("order # of #", out.trim());
	}
}
