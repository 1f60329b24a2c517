/*
 * Drives audio playback of a book's chapters through a MediaController connected to the
 * AudioService session. onStart connects asynchronously. When the connection is ready, the
 * controller gets a listener, the book named in the intent extras is loaded, the screen is
 * refreshed and a 500 ms tick starts. onStop undoes all of this. The extras for book path, chapter
 * index and start position are consumed once. Every control checks for a null controller, because
 * there is none before the connection completes or after onStop.
 */
package org.renvaren.bloom.reader.oralis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.conplei.oralisbible.R;

public class PlayerActivity extends AppCompatActivity {

	/**
	 * Null until the connection future completes and again after onStop.
	 */
	private MediaController controle;
	/**
	 * Kept so onStop can release the connection, even one that is still pending.
	 */
	private ListenableFuture<MediaController> futuro;
	private SeekBar progresso;
	private TextView tempo, total, repetirTexto;
	private ImageButton botaoTocar;
	/**
	 * Main-looper handler that runs the progress tick and also brings the loader thread's results
	 * back to the UI thread.
	 */
	private final Handler relogio = new Handler(Looper.getMainLooper());
	/**
	 * True while the user drags the seek bar, so atualizarTempo leaves the thumb and elapsed text
	 * alone and the drag is not overwritten.
	 */
	private boolean arrastando = false;

	/**
	 * With FLAG_ACTIVITY_SINGLE_TOP, an instance already on top receives onNewIntent instead of a
	 * second player being created.
	 */
	public static void tocar(Context context, String caminho, int indice, long posicaoMs) {
		context.startActivity(new Intent(context, PlayerActivity.class)
				.putExtra("caminho", caminho)
				.putExtra("indice", indice)
				.putExtra("posicao", posicaoMs)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oralis_player);
		botaoTocar = findViewById(R.id.tocar);
		progresso = findViewById(R.id.progresso);
		tempo = findViewById(R.id.tempo);
		total = findViewById(R.id.total);
		repetirTexto = findViewById(R.id.repetirTexto);

		findViewById(R.id.voltar).setOnClickListener(v -> finish());
		botaoTocar.setOnClickListener(v -> {
			if (controle == null) return;
			if (controle.isPlaying()) controle.pause(); else controle.play();
		});
		findViewById(R.id.menos10).setOnClickListener(v -> {
			if (controle != null) controle.seekBack();
		});
		findViewById(R.id.proximo).setOnClickListener(v -> {
			if (controle != null && controle.hasNextMediaItem()) controle.seekToNextMediaItem();
		});
		findViewById(R.id.repetir).setOnClickListener(v -> {
			if (controle == null) return;
			// Any mode other than REPEAT_MODE_ONE becomes ONE, and ONE becomes OFF.
			controle.setRepeatMode(controle.getRepeatMode() == Player.REPEAT_MODE_ONE
					? Player.REPEAT_MODE_OFF : Player.REPEAT_MODE_ONE);
		});
		progresso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int p, boolean f) {
				// Only user drags update the text here. Progress is in milliseconds, so 90500
				// shows as 90.5 seconds.
				if (f) tempo.setText(LivroAudio.formatarTempo(p / 1000.0));
			}
			public void onStartTrackingTouch(SeekBar s) { arrastando = true; }
			public void onStopTrackingTouch(SeekBar s) {
				arrastando = false;
				// The seek happens only on release, so a whole drag produces one seek.
				if (controle != null) controle.seekTo(s.getProgress());
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so carregarDoIntent reads the new extras. If the controller
		// isn't connected yet, the connection listener in onStart loads them instead.
		setIntent(intent);
		if (controle != null) carregarDoIntent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SessionToken token = new SessionToken(this,
				new ComponentName(this, AudioService.class));
		// A new connection is built on every start, because onStop releases the previous one.
		futuro = new MediaController.Builder(this, token).buildAsync();
		// Runs on the main executor, so controle is assigned on the UI thread. If the connection
		// fails, the screen closes; a future cancelled by onStop leaves it open.
		futuro.addListener(() -> {
			try { controle = futuro.get(); } catch (Exception e) {
				if (!(e instanceof CancellationException)) finish();
				return;
			}
			controle.addListener(ouvinte);
			// Load first, then refresh the screen, then start the tick, which keeps rescheduling
			// itself.
			carregarDoIntent();
			atualizarTudo();
			relogio.post(tique);
		}, ContextCompat.getMainExecutor(this));
	}

	@Override
	protected void onStop() {
		// Stopping the tick, dropping the listener and nulling controle turn any later button tap
		// or loader post into a no-op.
		relogio.removeCallbacks(tique);
		if (controle != null) controle.removeListener(ouvinte);
		MediaController.releaseFuture(futuro);
		controle = null;
		super.onStop();
	}

	private final Player.Listener ouvinte = new Player.Listener() {
		// onEvents delivers several changes together, so the screen is redrawn once per batch.
		public void onEvents(Player p, Player.Events e) { atualizarTudo(); }
	};

	private final Runnable tique = new Runnable() {
		public void run() {
			atualizarTempo();
			// Reschedules itself every 500 ms until onStop removes it.
			relogio.postDelayed(this, 500);
		}
	};

	// Carrega o livro do intent numa thread, porque abrir o livro pode
	// demorar; depois monta a fila de capítulos no controle.
	private void carregarDoIntent() {
		final String caminho = getIntent().getStringExtra("caminho");
		// Null when the extras were never set or were already consumed below.
		if (caminho == null) return;

		// The defaults mean the first chapter, played from its start.
		final int indice = getIntent().getIntExtra("indice", 0);
		final long posicaoMs = getIntent().getLongExtra("posicao", 0);

		// não carregar o mesmo pedido de novo
		getIntent().removeExtra("caminho");

		new Thread(() -> {
			try {
				LivroAudio livro = LivroAudio.abrir(this, caminho);
				List<MediaItem> fila = new ArrayList<>();
				for (LivroAudio.Capitulo c : livro.capitulos) {
					fila.add(new MediaItem.Builder()
							// o id guarda de qual livro é o capítulo
							.setMediaId(caminho + "#" + c.id)
							.setUri(Uri.fromFile(c.audio))
							.setMediaMetadata(new MediaMetadata.Builder()
									.setTitle(c.titulo)
									.setAlbumTitle(livro.titulo)
									.setArtist(livro.lingua)
									.setArtworkUri(livro.capa == null ? null : Uri.fromFile(livro.capa))
									.build())
							.build());
				}

				// Back on the UI thread. onStop may have run while the book was loading, so
				// controle must be checked again.
				relogio.post(() -> {
					if (controle == null) return;

					// Se o capítulo pedido já é o atual, só continuar tocando.
					MediaItem atual = controle.getCurrentMediaItem();
					// The index check guards fila.get. When the requested chapter is already
					// current, the queue and position are kept and posicaoMs is ignored.
					if (atual != null && indice < fila.size() && atual.mediaId.equals(fila.get(indice).mediaId)) {
						controle.play();
						return;
					}

					// Replaces the whole queue, starts at chapter indice and posicaoMs, and turns
					// repeat off for the new book.
					controle.setMediaItems(fila, indice, posicaoMs);
					controle.setRepeatMode(Player.REPEAT_MODE_OFF);
					controle.prepare();
					controle.play();
				});
			} catch (Exception e) {
				// If opening the book fails, a toast reports it on the UI thread and the screen
				// stays open.
				relogio.post(() -> {
					Toast.makeText(this, R.string.oralis_erro_livro, Toast.LENGTH_LONG).show();
				});
			}
		}).start();
	}

	private void atualizarTudo() {
		if (controle == null) return;
		MediaMetadata m = controle.getMediaMetadata();
		((TextView) findViewById(R.id.capitulo)).setText(m.title);
		((TextView) findViewById(R.id.livro)).setText(m.albumTitle);
		((TextView) findViewById(R.id.lingua)).setText(m.artist);
		ImageView arte = findViewById(R.id.arte);
		arte.setImageURI(m.artworkUri);

		// Tocando ou pronto para tocar: mostrar o botão de pausa.
		boolean tocando = controle.isPlaying() || controle.getPlayWhenReady();
		botaoTocar.setImageResource(tocando
				? R.drawable.oralis_pause : R.drawable.oralis_play);
		botaoTocar.setContentDescription(getString(
				tocando ? R.string.oralis_pausar : R.string.oralis_tocar));
		repetirTexto.setText(controle.getRepeatMode() == Player.REPEAT_MODE_ONE
				? R.string.oralis_repetindo : R.string.oralis_repetir);
		// Dims the next button on the last chapter; its click handler checks hasNextMediaItem as
		// well.
		findViewById(R.id.proximo).setAlpha(controle.hasNextMediaItem() ? 1f : 0.4f);
		atualizarTempo();
	}

	private void atualizarTempo() {
		if (controle == null) return;
		// getDuration is negative while the length is unknown, so it is clamped to 0.
		long duracao = Math.max(0, controle.getDuration());
		// The seek bar works in milliseconds, so its progress maps directly to a seekTo position.
		progresso.setMax((int) duracao);
		total.setText(LivroAudio.formatarTempo(duracao / 1000.0));
		if (!arrastando) {
			progresso.setProgress((int) controle.getCurrentPosition());
			tempo.setText(LivroAudio.formatarTempo(controle.getCurrentPosition() / 1000.0));
		}
	}
}
