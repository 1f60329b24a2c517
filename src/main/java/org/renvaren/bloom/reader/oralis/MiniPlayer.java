/*
 * Shows a strip with the current track and a play/pause button, both driven by a MediaController
 * that connects asynchronously to the AudioService session. iniciar wires the clicks and starts
 * the connection. When the connection completes on the main thread, the controller gets a listener
 * that calls atualizar on every player event. parar removes that listener and releases the
 * connection. controle stays null before the connection completes and after parar.
 */
package org.renvaren.bloom.reader.oralis;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.conplei.oralisbible.R;

/**
 * A faixa do mini player: mostra o que esta tocando e tem um botao para pausar
 * e tocar. Quem toca e o {@link AudioService}.
 */
public class MiniPlayer {

  private final Activity tela;

  private ListenableFuture<MediaController> futuro;

  private MediaController controle;

  public MiniPlayer(Activity tela) {
    this.tela = tela;
  }

  /** Liga a faixa e o botao ao servico de audio. */
  public void iniciar() {
    View barra = tela.findViewById(R.id.miniPlayer);
    // On a screen without the strip nothing is wired and futuro stays null, so a later parar only
    // clears controle.
    if (barra == null)
      return;
    barra.setOnClickListener(v -> tela.startActivity(
      new Intent(tela, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)));
    tela.findViewById(R.id.miniTocar).setOnClickListener(v -> {
      // Taps before the connection completes, or after parar, do nothing.
      if (controle == null)
        return;
      if (controle.isPlaying())
        controle.pause();
      else
        controle.play();
    });
    futuro = new MediaController.Builder(tela,
      new SessionToken(tela, new ComponentName(tela, AudioService.class)))
      .buildAsync();
    // The main executor keeps atualizar's view changes on the UI thread.
    futuro.addListener(() -> {
      try {
        controle = futuro.get();
        controle.addListener(ouvinte);
        // Refreshes once right away, because the listener only reacts to later events.
        atualizar();
      } catch (Exception e) {
        // servico indisponivel; o botao so fica sem efeito
      }
    }, ContextCompat.getMainExecutor(tela));
  }

  /** Solta o controle do servico de audio. */
  public void parar() {
    if (controle != null)
      controle.removeListener(ouvinte);
    if (futuro != null)
      MediaController.releaseFuture(futuro);
    controle = null;
  }

  private void atualizar() {
    View barra = tela.findViewById(R.id.miniPlayer);
    if (barra == null)
      return;
    // With nothing loaded the strip is hidden rather than showing stale text.
    if (controle == null || controle.getCurrentMediaItem() == null) {
      barra.setVisibility(View.GONE);
      return;
    }
    barra.setVisibility(View.VISIBLE);
    MediaMetadata meta = controle.getMediaMetadata();
    ((TextView) tela.findViewById(R.id.miniTitulo)).setText(meta.title);
    ((TextView) tela.findViewById(R.id.miniLivro)).setText(
      meta.albumTitle + " · " + meta.artist);
    ((ImageView) tela.findViewById(R.id.miniArte)).setImageURI(meta.artworkUri);
    // The icon follows playWhenReady, so it already shows pause while audio is still buffering.
    boolean tocando = controle.getPlayWhenReady();
    ImageButton botao = tela.findViewById(R.id.miniTocar);
    botao.setImageResource(tocando ? R.drawable.oralis_pause : R.drawable.oralis_play);
    botao.setContentDescription(tela.getString(
      tocando ? R.string.oralis_pausar : R.string.oralis_tocar));
  }

  private final Player.Listener ouvinte = new Player.Listener() {
    @Override
    public void onEvents(Player player, Player.Events events) {
      atualizar();
    }
  };
}
