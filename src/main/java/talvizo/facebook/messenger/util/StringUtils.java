package talvizo.facebook.messenger.util;

import android.content.Context;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	/**
	 * The text of a raw resource, or of the downloaded copy of the same file name in the files dir
	 * once the remote css download has succeeded.
	 */
	public static String readRawFile(int id, Context context) throws IOException {
		TypedValue value = new TypedValue();
		context.getResources().getValue(id, value, true);
		File downloaded = new File(context.getFilesDir(), new File(value.string.toString()).getName());
		InputStream in = AppPreferences.INSTANCE.isDownloadRemoteCssSuccess() && downloaded.isFile()
			? new FileInputStream(downloaded) : context.getResources().openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8").trim();
		} finally {
			in.close();
		}
	}
}
