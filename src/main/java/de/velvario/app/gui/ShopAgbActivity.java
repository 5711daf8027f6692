/*
 * Shows the terms in a WebView loaded from a string-resource URL and offers a share action for the
 * same terms as a PDF. Sharing first copies the PDF from the app assets to a fixed name in the
 * public Downloads folder, only if that file is absent, then sends its file Uri through an
 * ACTION_SEND chooser.
 */
package de.velvario.app.gui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import de.velvario.app.DebugVelvario;
import de.velvario.app.R;
import de.velvario.app.gui.utils.IOUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShopAgbActivity extends ActionBarActivity {

	private static final String INTENT_TYPE = "application/pdf";
	private static final String INTERNAL_VELVARIO_AGB_FILENAME = "agbMai16.PDF";
	private File targetFile;
	private File externalStoragePath;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {

			case android.R.id.home: {
				onBackPressed();
				result = true;
				break;
			}

			case R.id.menu_item_share:{
				// A copy already in Downloads is reused; only an absent file triggers copying from
				// assets.
				if (!targetFile.exists()) {
					copyFromAssetsToDownload();
				}
				startSharing();

			}

			default:{
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.agb_share_button, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setLogo(R.drawable.ic_menu_logo);
		setContentView(R.layout.agb);
		WebView wv = ((WebView) findViewById(R.id.webView));
		wv.loadUrl(getString(R.string.agb_agb_shop));
		// Sets the target path used by the share action, so it has to run in onCreate before the
		// menu can be used.
		initTargetFile();

	}

	private void initTargetFile() {
		externalStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		targetFile = new File(externalStoragePath, getString(R.string.agb_sharing_file_name));
	}

	/**
	 * copy agb to the external file directory.
	 */
	private void copyFromAssetsToDownload() {
		AssetManager am = getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			makeSureDirectoryExists();
			in = am.open(INTERNAL_VELVARIO_AGB_FILENAME);
			// Opening the output creates the file or truncates an existing one.
			out = new BufferedOutputStream(new FileOutputStream(targetFile));
			copyFile(in, out);
		} catch (IOException e) {
			DebugVelvario.elog("External Storage", e);
			// A partial copy is removed, so the next share copies again.
			targetFile.delete();
		} finally {
			IOUtil.closeQuietly(in, out);
		}
	}

	private boolean makeSureDirectoryExists() {
		// mkdirs returns false both when the folder already exists and when it cannot be made, so
		// a real failure only shows as an IOException when the file is opened.
		return externalStoragePath.mkdirs();
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte file goes as
		// 1024, 1024 and 452.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Pushes bytes still held by the buffered stream to the file before it is closed.
		out.flush();
	}

	private void startSharing() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType(INTENT_TYPE);
		Uri uri = Uri.fromFile(targetFile);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.agb_share_description)));
	}
}
