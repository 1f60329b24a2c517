/*
 * Opens PlayerActivity on stub books with a bound AudioService. It walks through chapter display,
 * next chapter, pause with a saved position, repeat mode, and a 10 s step back. It also checks
 * that an unreadable book shows an error toast. The activity is built from the intent that
 * PlayerActivity.tocar records on a throwaway origin activity.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.bloom.reader.oralis.Aparelho.esperar;
import static org.renvaren.bloom.reader.oralis.Aparelho.texto;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.media3.common.Player;

import java.io.File;
import java.nio.file.Files;

import org.conplei.oralisbible.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.bloom.reader.models.BookCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<AudioService> servico = Aparelho.ligarAudio();

	@After
	public void desligar() {
		servico.destroy();
	}

	private PlayerActivity tocar(File livro) {
		// A bare Activity is enough as the origin, because tocar only needs a context to start the
		// player screen from.
		Activity origem = Robolectric.buildActivity(Activity.class).setup().get();
		PlayerActivity.tocar(origem, livro.getPath(), 0, 0);
		Intent pedido = shadowOf(origem).getNextStartedActivity();
		return Robolectric.buildActivity(PlayerActivity.class, pedido).setup().get();
	}

	@Test
	public void tocaOsCapitulosEGuardaOndeParou() throws Exception {
		File livro = Aparelho.livro("estrela");
		PlayerActivity tela = tocar(livro);
		Player player = servico.get().onGetSession(null).getPlayer();

		esperar(() -> texto(tela, R.id.capitulo).equals("A criação") && player.isPlaying());
		assertEquals("A Estrela", texto(tela, R.id.livro));
		assertEquals("Kaiowá", texto(tela, R.id.lingua));
		// Total length of the whole book as minutes:seconds.
		assertEquals("0:20", texto(tela, R.id.total));

		tela.findViewById(R.id.proximo).performClick();
		esperar(() -> texto(tela, R.id.capitulo).equals("A luz"));

		// Tapping while playing pauses. The pause event makes AudioService save, which
		// Progresso.ler then returns.
		tela.findViewById(R.id.tocar).performClick();
		esperar(() -> tela.findViewById(R.id.tocar).getContentDescription().equals("Tocar"));
		Progresso.Ponto ponto = Progresso.ler(app, livro.getPath());
		assertEquals("c2", ponto.capituloId);
		// The position must lie within the second chapter's range allowed by the bounds.
		assertTrue(ponto.posicaoMs >= 0 && ponto.posicaoMs <= 20200);

		tela.findViewById(R.id.repetir).performClick();
		esperar(() -> texto(tela, R.id.repetirTexto).equals("Repetindo"));

		player.seekTo(15000);
		// The step back is 10 s, so 15000 lands near 5000. Below 9000 rules out the default 5 s
		// step, which would land near 10000, and above 1000 rules out a jump to the start.
		tela.findViewById(R.id.menos10).performClick();
		esperar(() -> player.getCurrentPosition() < 9000);
		assertTrue(player.getCurrentPosition() > 1000);
	}

	@Test
	public void livroQuebradoAvisa() throws Exception {
		File quebrado = new File(BookCollection.getLocalBooksDirectory(), "quebrado.bloompub");
		// Three bytes are not a zip, so the book fails to open and the screen shows the book-error
		// toast.
		Files.write(quebrado.toPath(), new byte[] {1, 2, 3});
		tocar(quebrado);
		esperar(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.oralis_erro_livro), ShadowToast.getTextOfLatestToast());
	}
}
