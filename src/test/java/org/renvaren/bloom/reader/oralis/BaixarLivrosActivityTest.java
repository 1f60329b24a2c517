/*
 * Drives the download screen against the local stub server. A helper opens the screen, waits for
 * the catalogue rows, and taps the first. The tests then check a byte-identical saved book, a
 * rejected download that leaves no final or partial file, and a catalogue that cannot be parsed.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.renvaren.bloom.reader.oralis.Aparelho.esperar;
import static org.renvaren.bloom.reader.oralis.Aparelho.texto;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.conplei.oralisbible.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.bloom.reader.models.BookCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaixarLivrosActivityTest {

	/** Abre a tela, espera o catálogo e toca no primeiro livro. */
	private static BaixarLivrosActivity baixarOPrimeiro() throws Exception {
		// setup() runs the lifecycle up to resume, which starts the catalogue thread.
		BaixarLivrosActivity tela = Robolectric.buildActivity(BaixarLivrosActivity.class).setup().get();
		LinearLayout lista = tela.findViewById(R.id.livros);
		// The stub catalogue has three entries, and the third is titled "O Sol".
		esperar(() -> lista.getChildCount() == 3);
		assertEquals("O Sol", ((TextView) lista.getChildAt(2).findViewById(R.id.titulo)).getText().toString());
		// Row 0 is the entry for estrela.bloompub, "A Estrela".
		lista.getChildAt(0).performClick();
		return tela;
	}

	@Test
	public void listaOCatalogoEBaixaOLivro() throws Exception {
		// Must run first so the catalogue URL property points at the local server before the
		// screen fetches it.
		File servido = Aparelho.servir();
		BaixarLivrosActivity tela = baixarOPrimeiro();
		esperar(() -> texto(tela, R.id.estado).equals("Livro guardado: A Estrela"));
		// Compares the saved file against the served one byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(servido, "estrela.bloompub").toPath()),
				Files.readAllBytes(new File(BookCollection.getLocalBooksDirectory(), "estrela.bloompub").toPath()));
	}

	@Test
	public void shaErradoAvisaENaoGuardaNada() throws Exception {
		Path catalogo = new File(Aparelho.servir(), "catalogo.json").toPath();
		Files.write(catalogo, new String(Files.readAllBytes(catalogo), StandardCharsets.UTF_8)
				.replace("4163aed9", "00000000").getBytes(StandardCharsets.UTF_8));
		BaixarLivrosActivity tela = baixarOPrimeiro();
		esperar(() -> texto(tela, R.id.estado).startsWith("O download falhou: O arquivo chegou diferente"));
		File pasta = BookCollection.getLocalBooksDirectory();
		assertFalse(new File(pasta, "estrela.bloompub").exists());
		// Neither the final name nor the ".baixando" partial file may remain after the failure.
		assertFalse(new File(pasta, "estrela.bloompub.baixando").exists());
	}

	@Test
	public void catalogoIlegivelAvisa() throws Exception {
		// HTML instead of JSON makes Catalogo.buscar throw, which the screen reports with the
		// catalogue-error template.
		Files.write(new File(Aparelho.servir(), "catalogo.json").toPath(), "<html>".getBytes());
		BaixarLivrosActivity tela = Robolectric.buildActivity(BaixarLivrosActivity.class).setup().get();
		esperar(() -> texto(tela, R.id.estado).startsWith("Não consegui ler o catálogo"));
	}
}
