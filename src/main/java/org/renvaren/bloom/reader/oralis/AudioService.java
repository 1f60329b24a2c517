/*
 * Runs one ExoPlayer inside a media session that every controller binds to, and records the
 * listening position through Progresso. The session is built in onCreate and handed out unchanged
 * by onGetSession. It is released in onDestroy only after a last save. A listener saves the
 * current item's id and position whenever playback is paused or resumed, the position jumps, or
 * the item changes, so the saved point tracks the listener without polling.
 */
package org.renvaren.bloom.reader.oralis;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Toca os capítulos que o PlayerActivity põe na fila e guarda onde a pessoa está
 * ({@link Progresso}).
 */
public class AudioService extends MediaSessionService {

	/**
	 * Built once in onCreate and returned to every controller. salvar reads the player back
	 * through it, so it must exist before any player event arrives.
	 */
	private MediaSession sessao;

	@Override
	public void onCreate() {
		super.onCreate();
		// O botão menos10 chama seekBack(), cujo passo padrão é 5 s.
		ExoPlayer player = new ExoPlayer.Builder(this).setSeekBackIncrementMs(10000).build();
		// onEvents gets the batch of events from one loop iteration, so several matching events in
		// the same batch cause a single save.
		player.addListener(new Player.Listener() {
			public void onEvents(Player p, Player.Events e) {
				// Pausa, busca e troca de capítulo.
				if (e.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED,
						Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_MEDIA_ITEM_TRANSITION)) salvar();
			}
		});
		sessao = new MediaSession.Builder(this, player).build();
	}

	@Override
	public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
		return sessao;
	}

	@Override
	public void onDestroy() {
		// Saves before releasing, because salvar reads the current item and position from the live
		// player.
		salvar();
		sessao.getPlayer().release();
		sessao.release();
		super.onDestroy();
	}

	private void salvar() {
		Player player = sessao.getPlayer();
		MediaItem item = player.getCurrentMediaItem();
		// With an empty queue there is no current item, and nothing is written. The mediaId goes
		// to Progresso as a single key. ProgressoTest shows that it splits the key into book path
		// and chapter id at the last '#'.
		if (item != null) Progresso.salvar(this, item.mediaId, player.getCurrentPosition());
	}
}
