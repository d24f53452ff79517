/*
 * Copies an input stream to a file path in 1 KB chunks through a buffered output, closing the file
 * when done. The constructor only stores the stream and path, and copyToFile does the copying.
 */
package global.smartalbum.ui.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier
{
    String outputPath;
    InputStream input;
    public FileCopier(InputStream input, String outputPath) {
        this.input = input;
        this.outputPath = outputPath;
    }

    public void copyToFile() throws IOException {
        File outputFile = new File(this.outputPath);
        // The input stream is read to its end but is not closed here; the caller remains
        // responsible for it.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            byte[] data = new byte[1024];
            int count = 0;
            while( (count = input.read(data)) >= 0 )
                output.write(data, 0, count);

            output.flush();
        }
    }
}
