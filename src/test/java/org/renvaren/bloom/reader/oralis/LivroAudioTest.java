/*
 * Builds small .bloompub zips in the cache folder and checks how LivroAudio reads them. It covers
 * which audio sentences become chapters, how titles and total duration come out, rejection of
 * books without a root .htm, the check for listening books, and time formatting with rounding.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LivroAudioTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private File arquivo(String nome) {
		return new File(app.getCacheDir(), nome);
	}

	@Test
	public void capitulosSoComIdEAudio() throws Exception {
		// Four sentence divs: the first has no id, the second has no audio/x.mp3, so only v and t
		// become chapters.
		File livro = Aparelho.zip(arquivo("a.bloompub"),
				"meta.json", "{\"oralisAudio\": true}",
				"a.htm", "<div class=\"audio-sentence\" data-duration=\"3\">sem id</div>"
						+ "<div class=\"audio-sentence\" id=\"x\">sem mp3</div>"
						+ "<div class=\"audio-sentence\" id=\"v\" data-duration=\"1.5\"> <b></b> </div>"
						+ "<div class=\"audio-sentence\" id=\"t\">Tem <i>tudo</i></div>",
				"audio/v.mp3", "1", "audio/t.mp3", "2");
		LivroAudio l = LivroAudio.abrir(app, livro.getPath());
		assertEquals(2, l.capitulos.size());
		// v's text is only whitespace and an empty tag, so its title falls back to the id.
		assertEquals("v", l.capitulos.get(0).titulo);
		// Inner markup is dropped and only the text is kept.
		assertEquals("Tem tudo", l.capitulos.get(1).titulo);
		// Only v has a data-duration, 1.5 s. The first div's 3 s is not counted because it was not
		// a chapter.
		assertEquals(1.5, l.duracaoTotalSeg(), 0);
	}

	@Test
	public void livroSemHtmNaRaizFalha() throws Exception {
		// The .htm sits in a subfolder, not at the zip root, so opening fails.
		File livro = Aparelho.zip(arquivo("b.bloompub"), "meta.json", "{}", "pasta/b.htm", "");
		assertThrows(IOException.class, () -> LivroAudio.abrir(app, livro.getPath()));
	}

	@Test
	public void soZipComMetaEhLivroDeEscuta() throws Exception {
		File texto = arquivo("texto.bloompub");
		Files.write(texto.toPath(), "texto".getBytes());
		// A missing file, a non-zip file and a zip without meta.json are all rejected.
		assertFalse(LivroAudio.ehLivroDeEscuta(arquivo("falta.bloompub").getPath()));
		assertFalse(LivroAudio.ehLivroDeEscuta(texto.getPath()));
		assertFalse(LivroAudio.ehLivroDeEscuta(
				Aparelho.zip(arquivo("c.bloompub"), "c.htm", "").getPath()));
	}

	@Test
	public void formatarTempoArredonda() {
		// Seconds are rounded before formatting: 59.4 rounds to 59, giving "0:59", and 3599.6
		// rounds to 3600, which adds the hours field, "1:00:00".
		assertEquals("0:59", LivroAudio.formatarTempo(59.4));
		assertEquals("1:00:00", LivroAudio.formatarTempo(3599.6));
	}
}
