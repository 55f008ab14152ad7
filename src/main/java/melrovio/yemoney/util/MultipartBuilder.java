/*
 * Writes a multipart/form-data POST body straight into an HttpURLConnection. The constructor opens
 * the connection and its output stream, addField and addFile append parts, and build writes the
 * closing boundary, checks for status 200 and returns the reply lines. Calls must follow that
 * order. One instance serves only one request, because build closes the writer and disconnects.
 */
package melrovio.yemoney.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartBuilder {

    /**
     * Multipart headers and boundaries must end with CRLF.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartBuilder(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Built from the current time. It marks where each part ends, so it must not occur inside
        // any field value or file.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Opening the output stream connects, so every request property has to be set before this
        // line. setDoOutput makes the request a POST.
        outputStream = httpConn.getOutputStream();
        // Autoflush only acts on println and not on append, which is why each method calls flush
        // itself.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * For example, name "text" and value "hi" write the boundary line, the Content-Disposition
     * line, the Content-Type line, a blank line, then "hi" and CRLF.
     */
    public void addField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    public void addFile(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers must be flushed before raw bytes go to outputStream, or they would land
        // after the file data.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        // CRLF ends the file part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
    }

    public List<String> build() throws IOException {
        List<String> response = new ArrayList<String>();
        // The closing boundary is the only one with a trailing "--".
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes the output stream and ends the body before the response
        // is read.
        writer.close();

        // Any status other than 200 throws, including other 2xx codes, and the body is then not
        // read.
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned non-OK status: " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }
}
