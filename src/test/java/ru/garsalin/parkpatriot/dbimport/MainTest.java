/*
 * Runs Main end to end on change sets written to a temporary folder. Each test builds a JSON
 * document, calls Main.main with its path, a language id and an output path, then checks the SQL
 * lines, the revision file or the usage text on stderr.
 */
package ru.garsalin.parkpatriot.dbimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the program on a change set whose changes are given; returns the lines of out.sql. */
	private String[] run(String langid, String changes) throws Exception {
		File json = tmp.newFile("db.json");
		// The changes text is spliced into a fixed wrapper with revision 42, so an empty string
		// gives an empty changes array.
		Files.write(json.toPath(), ("{\"revision\": 42, \"changes\": [" + changes + "]}").getBytes());
		// Output goes into its own "out" folder so the revision file written beside it can be
		// found at out/revision.
		File out = new File(tmp.newFolder("out"), "out.sql");
		Main.main(new String[] { json.getPath(), langid, out.getPath() });
		return Files.readAllLines(out.toPath()).toArray(new String[0]);
	}

	@Test
	public void plainEntitiesGiveInsertUpdateAndDelete() throws Exception {
		// Expected: the quote in O'Brien is doubled, JSON null becomes NULL, and
		// 1970-01-01T00:00:01.000Z becomes '1000', its epoch milliseconds; the last delete has no
		// data, so its row comes from rowid alone.
		assertArrayEquals(new String[] {
				"INSERT INTO \"parks\"(\"id\", \"name\", \"note\", \"created\") VALUES('5', 'O''Brien', NULL, '1000');",
				"UPDATE \"parks\" SET \"name\" = 'New' WHERE id = 5;",
				"DELETE FROM \"parks\" WHERE id = 6;",
				"DELETE FROM \"parks\" WHERE id = 7;" },
			run("1", "{\"id\": 1, \"entity\": \"parks\", \"changetype\": 0, \"rowid\": 5, \"data\":"
				+ " {\"id\": 5, \"name\": \"O'Brien\", \"note\": null, \"created\": \"1970-01-01T00:00:01.000Z\"}},"
				+ "{\"id\": 2, \"entity\": \"parks\", \"changetype\": 1, \"rowid\": 5, \"data\": {\"id\": 5, \"name\": \"New\"}},"
				+ "{\"id\": 3, \"entity\": \"parks\", \"changetype\": 2, \"rowid\": 6, \"data\": {\"id\": 6}},"
				+ "{\"id\": 4, \"entity\": \"parks\", \"changetype\": 2, \"rowid\": 7}"));
	}

	@Test
	public void translationsOfTheLanguageUpdateTheBaseRow() throws Exception {
		// Only the languageid 1 row matches the langid argument; even its insert becomes an UPDATE
		// of parks row parkid 5, and the languageid 2 row yields nothing.
		assertArrayEquals(new String[] { "UPDATE \"parks\" SET \"name\" = 'Park' WHERE id = 5;" },
			run("1", "{\"id\": 1, \"entity\": \"parks_tr\", \"changetype\": 0, \"rowid\": 9, \"data\":"
				+ " {\"id\": 9, \"parkid\": 5, \"languageid\": 1, \"name\": \"Park\"}},"
				+ "{\"id\": 2, \"entity\": \"parks_tr\", \"changetype\": 1, \"rowid\": 10, \"data\":"
				+ " {\"id\": 10, \"parkid\": 5, \"languageid\": 2, \"name\": \"Parc\"}}"));
	}

	@Test
	public void revisionIsWrittenBesideTheOutput() throws Exception {
		run("1", "");
		assertEquals(Arrays.asList("42"), Files.readAllLines(new File(tmp.getRoot(), "out/revision").toPath()));
	}

	@Test
	public void wrongArgumentCountPrintsUsageAndWritesNothing() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			// The output path is left out, giving two arguments instead of three.
			Main.main(new String[] { new File(tmp.getRoot(), "db.json").getPath(), "1" });
		} finally {
			System.setErr(saved);
		}
		assertEquals("Usage: dbimport <db.json> <langid> <out.sql>" + System.lineSeparator(), err.toString());
		// An empty root shows that no file, not even db.json, was created.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
