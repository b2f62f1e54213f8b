/*
 * Sends HTTP POST requests and downloads files, and gives back the server's reply as text, as a
 * parsed JSON object or as a local file Uri. Each request method prefixes a relative path with
 * KONST.BASE_URL, and it logs failures and returns null instead of throwing. Form posts go through
 * tuma(String,String), which encodes the data= field and passes raw bytes to the private
 * byte-array overload; the async variants run the same call on a new thread. Multipart uploads use
 * tuma(String,Map), which sets the stream fields that writeString, writeBytes and writeDataUri
 * write parts into.
 */
package tz.co.ewallet.hedhi.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.common.interfaces.Result;

public class Tuma {
    /**
     * Multipart header lines and part delimiters are separated by CRLF.
     */
    private final String LF = "\r\n";
    /**
     * Both stream fields are assigned anew by each tuma(url, map) call, and the part-writing
     * helpers rely on them being set.
     */
    private OutputStream outPutStream;
    private PrintWriter writer;
    /**
     * Fixed once per instance from the creation time in milliseconds; the same text goes into the
     * Content-Type header and every part delimiter, so the two must match.
     */
    private final String boundary = "__________" + System.currentTimeMillis() + "_________";
    private Context context;
    /**
     * The context is used only by writeDataUri, which needs its ContentResolver to open content
     * Uris.
     */
    public Tuma(Context context) {
        this.context = context;
    }
    /**
     * Returns null at once for null data; data that does not start with data= is sent unchanged.
     */
    public String tuma(String url, String postData) {

        if(postData == null)
            return null;
        // The body is the form field data=<JSON>; its value is URL-encoded so that text with &, +
        // or % reaches the server whole.
        if(postData.startsWith("data="))
            postData = "data=" + Uri.encode(postData.substring(5));

        // getBytes uses the platform default charset, and the resulting byte count becomes the
        // Content-length.
        return tuma(url,postData.getBytes());

    }

    /**
     * Empty or null bytes return null without opening a connection; otherwise the reply lines are
     * trimmed and joined with newlines.
     */
    private String tuma(String url, byte[] mydata) {

        if(mydata == null || mydata.length == 0) {return null;}

        // Any url without "http" in it is treated as a path, so "/users.php" becomes
        // KONST.BASE_URL + "/users.php"; full http or https URLs are used as given.
        url=(!url.contains("http"))?KONST.BASE_URL+url :url;

        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("POST");
            // Only connecting is bounded by 15 seconds; reading uses the connection's default
            // timeout.
            connection.setConnectTimeout(15*1000);
            // The header carries the byte count, not the character count.
            connection.setRequestProperty("Content-length", "" + mydata.length);
            connection.setDoOutput(true);
            BufferedOutputStream writer = new BufferedOutputStream(connection.getOutputStream());
            writer.write(mydata);
            writer.flush();
            writer.close();
            // HttpURLConnection throws from getInputStream on status 400 and above, which ends in
            // the IOException branch and a null result.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Each line is trimmed and given "\n", so leading and trailing spaces in the reply
                // are lost.
                sb.append(line.trim()+"\n");
            }
            br.close();
            // Drops the final newline: a reply "ok" is built as "ok\n" and returned as "ok".
            if(sb.length()>1)
                sb.deleteCharAt(sb.length()-1);
            return sb.toString();
        }
        catch(IOException e) {
            // IOExceptions are logged without a stack trace; other exceptions, such as a
            // NullPointerException from a null url at contains, go to the next branch.
            Log.e("Tuma.tuma", e.toString());
            return null;
        }
        catch(Exception e) {
            Log.e("Tuma.tuma", e.toString(),e);
            return null;
        }

    }

    /**
     * After trimming and lower-casing, null, blank, "false", "null" and "undefined" all count as
     * no value, so " NULL " returns true.
     */
    public boolean isNone(String value) {
        if(value==null) value="";
        value = value.trim().toLowerCase();
        return value.isEmpty()|| value.equals("false") || value.equals("null") || value.equals("undefined");
    }

    /**
     * The blocking call runs on a new thread, so the callback runs on that background thread and
     * gets null on failure.
     */
    public void tumaAsync(String url,String data,Result<String> returnResult)
    {
        new Thread(()->{
            String result=tuma(url,data);
            returnResult.run(result);
        }
        ).start();

    }
    /**
     * Blocking network call, so Android forbids it on the main thread; returns null on failure, on
     * a reply isNone rejects, or on a reply that is not a JSON object.
     */
    public JSONObject getJSON(String url,String data) {
        String result=tuma(url,data);
        if(isNone(result)) return null;
        try {
            return new JSONObject(result);
        }catch (JSONException e) {
            Log.e("Tuma.getJSON","\n data="+data,e);
            Log.e("Tuma.getJSON","error while parsing url-data url="+url+"\n data="+result);
        }
        return null;
    }
    /**
     * The callback runs on the new thread and gets null for failed, empty or unparsable replies.
     */
    public void getJSONAsync(String url,String data,Result<JSONObject> returnResult)
    {
            new Thread(()->{
                String result=tuma(url,data);
                if(isNone(result)) {
                    returnResult.run(null);
                    return;
                }
                try {
                    returnResult.run(new JSONObject(result));
                }catch (JSONException e) {
                    Log.e("Tuma.getJSONAsync",e+url+"\n"+result);
                    returnResult.run(null);
                }
            }
            ).start();

    }

    /**
     * byte[] values become binary file parts, String values text fields and Uri values streamed
     * file parts; values of any other type are skipped. Returns the reply text, or null on
     * failure.
     */
    public String tuma(String url, Map<String,Object> map) {

        try {
            url=(!url.contains("http"))?KONST.BASE_URL+url :url;
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15*1000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary );

            this.outPutStream = connection.getOutputStream();

            // Auto-flush fires only on println, printf and format, not append, so the explicit
            // flushes are what keep header text ahead of raw bytes written to the same stream.
            this.writer = new PrintWriter(new OutputStreamWriter(this.outPutStream, "UTF-8"),true);

            for (Map.Entry<String, Object> parameter : map.entrySet()) {
                String name = parameter.getKey();
                Object value = parameter.getValue();
                if (value instanceof byte[]) {
                    writeBytes(name, (byte[])value);
                }
                else if (value instanceof String) {
                    writeString(name, (String) value);
                    writer.flush();
                }
                else if (value instanceof Uri)
                    writeDataUri(name, (Uri) value);
            }
            // The closing delimiter --boundary-- ends the body; the server uses it to find the end
            // of the last part.
            this.writer.append("--").append(this.boundary).append("--").append(LF);
            this.writer.flush();

            this.outPutStream.flush();
            // Closing the output completes the request body before the response is read.
            this.outPutStream.close();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line.trim()+"\n");
            }
            br.close();
            // Here the trailing newline is dropped whenever the builder is non-empty.
            if(sb.length()>0)
                sb.deleteCharAt(sb.length()-1);
            return sb.toString();
        }
        catch(IOException e) {
            Log.e("Tuma.tumaMap", e.toString());
            return null;
        }
        catch(Exception e) {
            Log.e("Tuma.tumaMap", e.toString(),e);
            return null;
        }

    }

    /**
     * For name "what" and text "login" this writes the delimiter, a Content-Disposition with
     * name="what", the text/plain header, an empty line, then "login" and CRLF.
     */
    private void writeString(String name, String text) {
        this.writer.append("--").append(boundary).append(LF);
        this.writer.append("Content-Disposition: form-data; name=\"").append(name + "\"").append(LF);
        this.writer.append("Content-Type: text/plain; charset=").append("UTF-8").append(LF);
        this.writer.append(LF);
        this.writer.append(text).append(LF);
        this.writer.flush();
    }

    /**
     * Headers go through the writer and are flushed first; the bytes then go straight to
     * outPutStream so they bypass the UTF-8 encoder. The field name doubles as the filename.
     */
    private void writeBytes(String name,byte[] data) throws IOException {
        this.writer.append("--").append(this.boundary).append(LF);
        this.writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(name).append("\"").append(LF);
        this.writer.append("Content-Type: application/octet-stream").append(LF);
        this.writer.append("Content-Transfer-Encoding: binary").append(LF);
        this.writer.append(LF);
        this.writer.flush();
        this.outPutStream.write(data);
        this.outPutStream.flush();
        this.writer.append(LF);
        this.writer.flush();
    }

    /**
     * Copies the content in 4 KB chunks. IOExceptions are logged and rethrown so that tuma(url,
     * map) returns null.
     */
    private void writeDataUri(String name,Uri dataUri) throws IOException {
        if(dataUri==null)return;
        try {
            ContentResolver cr=context.getContentResolver();
            InputStream is =cr.openInputStream(dataUri);
            // A null Uri or a null stream from the resolver leaves the field out, and the check
            // comes before any header is written.
            if(is==null)return;
            this.writer.append("--").append(this.boundary).append(LF);
            this.writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(name).append("\"").append(LF);
            this.writer.append("Content-Type: application/octet-stream").append(LF);
            this.writer.append("Content-Transfer-Encoding: binary").append(LF);
            this.writer.append(LF);
            this.writer.flush();
            byte[] buffer = new byte[1024*4];
            int n = - 1;
            while ((n = is.read(buffer)) !=-1)
                this.outPutStream.write(buffer, 0, n);

            is.close();
            this.outPutStream.flush();
            this.writer.append(LF);
            this.writer.flush();
        } catch (IOException e) {
            Log.e("Tuma.writeData", e.toString());
            throw e;
        }
    }

    /**
     * Issues a GET, since no method is set, copies the body into the file in 4 KB chunks and
     * returns a file Uri, or null on any failure.
     */
    public Uri download(String url,File fileName) {
        try {
            url=(!url.contains("http"))?KONST.BASE_URL+url :url;

            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new FileOutputStream(fileName);
            byte data[] = new byte[1024*4];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
                out.flush();
            }
            out.close();
            in.close();
            return  Uri.fromFile(fileName);
        }
        catch(IOException e) {
            Log.e("Tuma.download", e.toString());
            return null;
        }
        catch(Exception e) {
            Log.e("Tuma.download", e.toString(),e);
            return null;
        }

    }

}
