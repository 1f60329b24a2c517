/*
 * Gives the one shared folder where books are kept, under the device's external storage, and
 * creates it on every call so callers can list it or write into it directly.
 */
package org.renvaren.bloom.reader.models;

import android.os.Environment;

import java.io.File;

/**
 * Os livros guardados no aparelho.
 */
public abstract class BookCollection {

	/**
	 * A pasta de livros no armazenamento compartilhado do aparelho, criada se faltar.
	 */
	public static File getLocalBooksDirectory() {
		File pasta = new File(Environment.getExternalStorageDirectory(), "OralisLivros");
		pasta.mkdirs();
		return pasta;
	}
}
