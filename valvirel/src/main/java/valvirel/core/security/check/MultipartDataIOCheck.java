/*
 * Parses multipart form data one line at a time, using only the byte-based checkLine hook, into a
 * MultiPartData that carries state between lines. After each line it sanitizes the current part's
 * parameter values, and for file parts its file name, throwing IOException when the sanitizer
 * reports ATTACK. Every other hook ignores its input. Nothing runs while sanitization is disabled,
 * and the check also needs a non-blank current request URI.
 */
package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public class MultipartDataIOCheck extends IOCheck {

    /**
     * Replaced by whatever the parser returns for each line, so the part state persists only
     * through that return value.
     */
    private MultiPartData mpd = new MultiPartData();

    public MultipartDataIOCheck() {
    }

    @Override
    public void performSecurityCheck() throws IOException {
        if (!StringSanitizer.isSanitizationEnabled()) {
            return;
        }
        // The request URI is passed to the sanitizer, and a blank one skips the check entirely.
        String httpEndpoint = ServletServiceEvent.getCurrentHttpRequestURI();
        if (StringUtils.isBlank(httpEndpoint)) {
            return;
        }
        // File parts pass this test as well, so their values are sanitized here and their file
        // name again below.
        if (mpd.isParamOrFileType()) {
            String name = mpd.getName();
            for (String val : mpd.getParamValues()) {
                LoggingDetails loggingDetails = new LoggingDetails(LoggingDetails.multipartFormDataParameter(name));
                SanitizerResult sanResult = StringSanitizer.logAndSanitize(val, loggingDetails, httpEndpoint);
                if (SanitizerResult.ATTACK.equals(sanResult)) {
                    // The message names the formatted attribute, never the value itself.
                    throw new IOException("A potentially malicious payload was detected related to '" + loggingDetails.getFormattedAttribute() + "'");
                }
            }
        }
        if (mpd.isFileType()) {
            String filename = mpd.getFilename();
            // The file name is logged under the literal label "filename", not under the part's
            // name.
            LoggingDetails loggingDetails = new LoggingDetails(LoggingDetails.multipartFormDataFile("filename"));
            SanitizerResult sanResult = StringSanitizer.logAndSanitize(filename, loggingDetails, httpEndpoint);
            if (SanitizerResult.ATTACK.equals(sanResult)) {
                throw new IOException("A potentially malicious payload was detected related to '" + loggingDetails.getFormattedAttribute() + "'");
            }
        }
    }

    /**
     * All char-based and plain byte-based hooks do nothing for this check.
     */
    @Override
    public void check(int c) throws IOException {

    }

    @Override
    public void check(int n, char[] cbuf) throws IOException {

    }

    @Override
    public void check(int n, CharBuffer cbuf) throws IOException {

    }

    @Override
    public void check(int n, char[] cbuf, int arrayOffset, int arrayLen) throws IOException {

    }

    @Override
    public void checkLine(String line) throws IOException {

    }

    @Override
    public void checkLines(Object o) throws IOException {

    }

    @Override
    public void check(int n, byte[] buffer) throws IOException {

    }

    @Override
    public void check(int n, byte[] buffer, int offset, int length) throws IOException {

    }

    @Override
    public void checkLine(int n, byte[] buffer, int offset, int length) throws IOException {
        // Tested before any copying, so no parsing happens while sanitization is disabled.
        if (!StringSanitizer.isSanitizationEnabled()) {
            return;
        }
        // At END_OF_STREAM this is null, and it is still passed to the parser.
        byte[] data = readLineData(n, buffer, offset);
        mpd = MultiPartDataParser.parse(mpd, data);
        // The check runs after every line, on whatever state the parser returned.
        performSecurityCheck();
    }

    static byte[] readLineData(int n, byte[] buffer, int offset) {
        // Copies the n bytes read at the offset given to checkLine. For example, n=4 and offset=2
        // copy buffer[2..5].
        if (END_OF_STREAM != n) {
            byte[] ret = new byte[n];
            System.arraycopy(buffer, offset, ret, 0, n);
            return ret;
        }
        // A null result signals end of stream to the parser.
        return null;
    }
}
