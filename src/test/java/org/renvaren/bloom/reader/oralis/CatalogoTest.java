/*
 * Runs Catalogo's download and fetch against the local stub server. It checks that a download
 * lands inside the target folder, that non-book or missing files are rejected with IOException,
 * and that an empty JSON catalogue gives no entries.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

	private static Catalogo.Livro livro(String arquivo) throws Exception {
		// Builds a catalogue entry straight from JSON, so any served file name can be requested
		// without a catalogue file.
		return new Catalogo.Livro(new JSONObject().put("arquivo", arquivo).put("sha256", ""));
	}

	@Test
	public void shaVazioNaoConfere() throws Exception {
		Aparelho.servir();
		File pai = Files.createTempDirectory("pai").toFile();
		File pasta = new File(pai, "livros");
		pasta.mkdirs();
		// The partial file is written inside the book folder, never beside it.
		assertTrue(Catalogo.baixar(livro("sol.bloompub"), pasta,
				(feito, total) -> assertArrayEquals(new String[] {"livros"}, pai.list())).isFile());
	}

	@Test
	public void recusaOQueNaoELivroOuNaoVem() throws Exception {
		File servido = Aparelho.servir();
		File pasta = Files.createTempDirectory("livros").toFile();
		// A served file that is not a .bloompub book is refused.
		assertThrows(IOException.class, () -> Catalogo.baixar(livro("catalogo.json"), pasta, null));
		// A name the server does not have also ends in IOException.
		assertThrows(IOException.class, () -> Catalogo.baixar(livro("falta.bloompub"), pasta, null));

		Files.write(new File(servido, "catalogo.json").toPath(), "{}".getBytes());
		// An object with no entries gives an empty list, not an error.
		assertEquals(0, Catalogo.buscar().size());
	}
}
