/*
 * Test helpers that play the Android system and the book server. They bind AudioService the way a
 * MediaController connection would, copy or build .bloompub files in the books folder, start one
 * local HTTP server per JVM that serves a fresh copy of stubs/, and step the main looper until a
 * condition holds. Tests call servir before anything reads the catalogue, and ligarAudio before
 * any screen connects to the player.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.renvaren.bloom.reader.models.BookCollection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** O papel do sistema Android e do servidor nos testes e no exemplo de início. */
public class Aparelho {

	/**
	 * Relative path, so tests must run from the project root.
	 */
	static final File STUBS = new File("stubs/livros");
	/**
	 * Shared across all tests in the JVM, so the server process is started only once.
	 */
	private static File servido;

	/** Liga o AudioService como o sistema faria ao conectar um MediaController. */
	public static ServiceController<AudioService> ligarAudio() {
		Application app = RuntimeEnvironment.getApplication();
		// create() runs AudioService.onCreate, which builds the player and session.
		ServiceController<AudioService> servico = Robolectric.buildService(AudioService.class).create();
		ComponentName nome = new ComponentName(app, AudioService.class);
		// Binding with the media session service action makes the service return its session
		// binder.
		IBinder binder = servico.get().onBind(
				new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(nome));
		// Registers that binder so any later bindService for this component inside the app gets it
		// directly. Without this, screens' controllers would never connect.
		shadowOf(app).setComponentNameAndServiceForBindService(nome, binder);
		return servico;
	}

	/** Copia um livro de stubs/livros para a pasta de livros do aparelho. */
	static File livro(String nome) throws IOException {
		// REPLACE_EXISTING lets tests call this repeatedly without failing on a leftover copy.
		File destino = new File(BookCollection.getLocalBooksDirectory(), nome + ".bloompub");
		Files.copy(new File(STUBS, nome + ".bloompub").toPath(), destino.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return destino;
	}

	/** Um zip com as entradas dadas em pares nome, conteúdo. */
	static File zip(File arquivo, String... entradas) throws IOException {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(arquivo))) {
			// Walks name/content pairs two at a time, so entradas must have an even length.
			for (int i = 0; i < entradas.length; i += 2) {
				z.putNextEntry(new ZipEntry(entradas[i]));
				z.write(entradas[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return arquivo;
	}

	/**
	 * Serve uma cópia nova de stubs/ em 127.0.0.1 com python3 -m http.server e aponta o Catalogo
	 * para ela. Devolve a pasta servida.
	 */
	static synchronized File servir() throws Exception {
		if (servido == null) {
			servido = Files.createTempDirectory("stubs").toFile();
			int porta;
			// Opens port 0 to let the OS pick a free port, then closes the socket so the server
			// can take it.
			try (ServerSocket s = new ServerSocket(0)) { porta = s.getLocalPort(); }
			Process p = new ProcessBuilder("python3", "-m", "http.server", "" + porta,
					"--bind", "127.0.0.1", "--directory", servido.getPath()).start();
			// Kills the Python server when the JVM exits, since nothing else stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			System.setProperty("oralis.catalogo", "http://127.0.0.1:" + porta + "/livros/catalogo.json");
			// Polls until the server accepts a connection. That is up to about 102 attempts 50 ms
			// apart, roughly five seconds, after which the last connection error is thrown.
			for (int i = 0; ; i++) {
				try (Socket s = new Socket("127.0.0.1", porta)) { break; } catch (IOException e) {
					if (i > 100) throw e;
					Thread.sleep(50);
				}
			}
		}
		// Runs on every call, so each test starts from untouched stub files even if an earlier
		// test rewrote catalogo.json.
		File livros = new File(servido, "livros");
		livros.mkdirs();
		for (File f : STUBS.listFiles())
			Files.copy(f.toPath(), new File(livros, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return livros;
	}

	/** Roda a fila da tela (e o relógio) aos poucos até que a condição valha. */
	static void esperar(BooleanSupplier pronto) throws InterruptedException {
		// Each round advances the main looper's clock by 10 ms and sleeps 2 ms of real time so
		// worker threads can progress. At most 2000 rounds gives about 20 s of simulated time.
		for (int i = 0; i < 2000 && !pronto.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
		assertTrue("a condição não chegou", pronto.getAsBoolean());
	}

	static String texto(Activity tela, int id) {
		return ((TextView) tela.findViewById(id)).getText().toString();
	}
}
