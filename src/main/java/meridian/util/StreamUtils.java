/*
 * Reads a stream fully into a UTF-8 string and copies streams in 2048-byte chunks.
 */
package meridian.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
    private static final String TAG = StreamUtils.class.getSimpleName();

    public static String readToString(InputStream inputStream) {
        String str = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            copy(inputStream, byteArrayOutputStream);
            str = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // On an IOException the error is logged and null is returned.
            Log.e(TAG, "Error", e);
        }
        return str;
    }

    public static final void copy(InputStream input, OutputStream output) throws IOException
    {
    	byte[] buf = new byte[2048];
    	try {
	    	while (true) {
		    	int read = input.read(buf);
		    	// read() returns -1 at end of stream; a 0-byte read just loops again.
		    	if (read < 0) {
		    		break;
		    	}
		    	output.write(buf, 0, read);
	    	}
    	} finally {
    		// Both streams are closed here, even after a failure, so callers must not reuse them.
    		input.close();
    		output.close();
    	}
    }
}
