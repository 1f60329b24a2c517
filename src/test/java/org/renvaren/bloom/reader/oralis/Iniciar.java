/*
 * Launches the app as a device would, for a screenshot rather than a check. It optionally seeds
 * the books folder from -Dlivros, binds AudioService so screens can connect to the player, builds
 * whatever activity the manifest marks as launcher, and lets the looper run for a while. It then
 * renders the window's decor view into a PNG.
 */
package org.renvaren.bloom.reader.oralis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.bloom.reader.models.BookCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * O início do app aqui, onde o Robolectric faz o papel do Android: só a parte do sistema. Com
 * -Dlivros=PASTA copia os .bloompub dela para a pasta de livros do aparelho, liga o AudioService,
 * abre a atividade que o manifest dá como launcher e guarda a tela em target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

	@Test
	public void iniciar() throws Exception {
		String livros = System.getProperty("livros");
		// Without -Dlivros, the launcher opens on whatever the books folder already holds.
		if (livros != null)
			for (File f : new File(livros).listFiles((d, nome) -> nome.endsWith(".bloompub")))
				Files.copy(f.toPath(), new File(BookCollection.getLocalBooksDirectory(), f.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
		// Bound before the launcher starts, so a mini player there can connect.
		Aparelho.ligarAudio();

		Application app = RuntimeEnvironment.getApplication();
		// Asks the package manager for the manifest's launcher intent instead of naming a class,
		// so the screenshot follows manifest changes.
		Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity tela = Robolectric.buildActivity(
				Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class), inicio)
				.setup().get();
		// About one simulated second in 10 ms steps, with short real sleeps, so the background
		// book scan can post its rows before the capture.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}

		View raiz = tela.getWindow().getDecorView();
		// Uses the decor view's laid-out size from setup(), so the bitmap matches the whole
		// window.
		Bitmap foto = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(foto));
		// Writes relative to the working directory, so the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/inicio.png")) {
			foto.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Tela inicial guardada em target/inicio.png");
	}
}
