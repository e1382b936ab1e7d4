package nl.evlavel.docstore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.junit.Test;

/**
 * The filter as web.xml deploys it in Jetty, before the application stand-in at /upload, which
 * answers a line per parameter and the size of the body it read.
 */
public class DocstoreFilterIT {
    /**
     * Every request goes to a server already listening on port 8080; nothing in this class starts
     * it.
     */
    private static final String BASE = "http://localhost:8080";

    private final HttpClient iClient = new HttpClient(new MultiThreadedHttpConnectionManager());

    public DocstoreFilterIT() {
        // a body that never ends fails the test instead of hanging it
        iClient.getHttpConnectionManager().getParams().setSoTimeout(10000);
        // Lets the ten concurrent uploads below each hold their own connection to the one host.
        iClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(10);
    }

    /** The status and the body of the answer to lMethod, on one line and the next. */
    private String execute(HttpMethod lMethod) throws IOException {
        // Releasing in finally returns the pooled connection even when reading the body throws;
        // otherwise the pool would run dry.
        try {
            int lStatus = iClient.executeMethod(lMethod);
            // Status 200 with body "hello" gives "200\nhello".
            return lStatus + "\n" + lMethod.getResponseBodyAsString();
        } finally {
            lMethod.releaseConnection();
        }
    }

    private String upload(String lQuery, Part... lParts) throws IOException {
        PostMethod lPost = new PostMethod(BASE + "/upload" + lQuery);
        // The entity picks the boundary and supplies the multipart Content-Type header.
        lPost.setRequestEntity(new MultipartRequestEntity(lParts, lPost.getParams()));
        return execute(lPost);
    }

    private static Part file(String lName, String lContent) {
        // Every file part is sent under the field name "file"; lName travels as its filename.
        return new FilePart("file", new ByteArrayPartSource(lName, lContent.getBytes()));
    }

    @Test
    public void forwardsAnUploadToDocstore() throws Exception {
        assertEquals("200\nfile=a b.txt\nlang=nl\ntitle=Report\nbody: 0 bytes\n",
                upload("?lang=nl", file("a b.txt", "hello"), new StringPart("title", "Report")));
        // The space in "a b.txt" is percent-encoded in the Docstore path.
        assertEquals("200\nhello", execute(new GetMethod(BASE + "/docstore/a%20b.txt")));

        // two files of the same name keep their own content
        upload("", file("c.txt", "one"), file("c.txt", "two"));
        // Of the two parts both named c.txt, the one holding "one" is what Docstore serves.
        assertEquals("200\none", execute(new GetMethod(BASE + "/docstore/c.txt")));

        // concurrent uploads each reach Docstore
        ExecutorService lExecutor = Executors.newFixedThreadPool(10);
        List<Future<String>> lAnswers = new ArrayList<Future<String>>();
        for (int i = 0; i < 10; i++) {
            String lName = "p" + i + ".txt";
            // Each task captures its own lName, so every file's content equals its own name.
            lAnswers.add(lExecutor.submit(() -> upload("", file(lName, lName))));
        }
        for (int i = 0; i < 10; i++) {
            // Futures are checked in submit order; get waits until that upload has answered.
            assertEquals("200\nfile=p" + i + ".txt\nbody: 0 bytes\n", lAnswers.get(i).get());
            assertEquals("200\np" + i + ".txt", execute(new GetMethod(BASE + "/docstore/p" + i + ".txt")));
        }
        lExecutor.shutdown();

        // the filter's temp files, beside the Docstore stand-in's folder, are gone
        assertEquals(0, new File("target/tmp").list((lDir, lName) -> lName.endsWith(".tmp")).length);
    }

    @Test
    public void handsOnQueryValuesFirstAndAnEmptyBody() throws Exception {
        assertEquals("200\nfile=b.txt\ntitle=Query,Form\nbody: 0 bytes\n",
                upload("?title=Query", file("b.txt", "b"), new StringPart("title", "Form")));

        // a form field with no charset of its own is decoded with the request's
        PostMethod lPost = new PostMethod(BASE + "/upload");
        // The body is written by hand so the title part carries no Content-Type, and é goes out as
        // UTF-8 bytes.
        lPost.setRequestEntity(new StringRequestEntity("--b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n"
                + "Caf\u00e9\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"e.txt\"\r\n\r\ne\r\n--b--\r\n",
                "multipart/form-data; boundary=b; charset=UTF-8", "UTF-8"));
        assertEquals("200\nfile=e.txt\ntitle=Caf\u00e9\nbody: 0 bytes\n", execute(lPost));
    }

    @Test
    public void passesOtherRequestsThroughUntouched() throws Exception {
        assertEquals("200\nlang=nl\nbody: 0 bytes\n", execute(new GetMethod(BASE + "/upload?lang=nl")));
        PostMethod lPost = new PostMethod(BASE + "/upload");
        lPost.addParameter("a", "1");
        assertEquals("200\na=1\nbody: 0 bytes\n", execute(lPost));
    }

    @Test
    public void answers500WhenDocstoreRefusesOrTheBodyIsUnreadable() throws Exception {
        // A form field alone gives Docstore no file part to store.
        assertTrue(upload("", new StringPart("title", "Report")).startsWith("500\n"));
        PostMethod lPost = new PostMethod(BASE + "/upload");
        // The content type names no boundary, so the body cannot be split into parts.
        lPost.setRequestEntity(new StringRequestEntity("junk", "multipart/form-data", null));
        assertTrue(execute(lPost).startsWith("500\n"));
    }
}
