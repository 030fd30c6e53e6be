/*
 * Stand-in for the PDF viewer library (not served, and its renderer is native code): a view a
 * layout can hold; fromAsset(name).load() opens and reads that asset. It draws no pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

	private byte[] document;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromAsset(String assetName) {
		return new Configurator(assetName);
	}

	public class Configurator {
		private final String assetName;

		Configurator(String assetName) {
			this.assetName = assetName;
		}

		public void load() {
			try (InputStream in = getContext().getAssets().open(assetName)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				document = out.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot open " + assetName, e);
			}
			invalidate();
		}
	}
}
