/*
 * Drives the synchronizer end to end under Robolectric. A local SyncServiceStub is seeded with one
 * text file, then the platform and synchronizer are initialized against its URL, and four requests
 * run one after another. Each request gets its own Printer, and the test waits on that Printer's
 * latch before going on. That lets the URI returned by the post feed the read, and it keeps the
 * printed lines in request order.
 */
package oracle.mobile.cloud.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.stub.SyncServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sync client end to end, against the service stand-in: post a JSON object, read it back,
 * read its collection and download a file. Run it with: mvn -B test -Dtest=SyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    /** Prints what a request gives back and lets the caller wait for it. */
    static class Printer extends SynchronizerRequestCallback {
        /**
         * A count of one: the first outcome, success or error, releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final String label;
        /**
         * Stays null when the request ends in onError.
         */
        Object response;

        Printer(String label) {
            this.label = label;
        }

        public void onSuccess(Object response, int statusCode) {
            this.response = response;
            String text = String.valueOf(response);
            // A JSON object prints its URI and JSON, a collection its object count, a file its
            // content type and saved path; anything else, such as a body string, goes through
            // String.valueOf.
            if (response instanceof JsonResourceObject) {
                text = ((JsonResourceObject) response).getUri() + " " + ((JsonResourceObject) response).getJson();
            } else if (response instanceof ResourceCollection) {
                text = ((ResourceCollection) response).getObjects().size() + " objects";
            } else if (response instanceof ResourceFile) {
                text = ((ResourceFile) response).getContentType() + " saved in " + ((ResourceFile) response).getFilePath();
            }
            System.out.println(label + ": " + statusCode + " " + text);
            // Counted down after printing, so the line is out before await returns.
            done.countDown();
        }

        public void onError(SyncError error) {
            System.out.println(label + ": error " + error.getStatusCode() + " " + error.getMessage());
            done.countDown();
        }

        Object await() throws InterruptedException {
            // The timed wait's result is ignored: after 10 seconds without an outcome this returns
            // as if done, with response still null.
            done.await(10, TimeUnit.SECONDS);
            return response;
        }
    }

    @Test
    public void run() throws Exception {
        SyncServiceStub service = new SyncServiceStub(0, null, null);
        // Stored under /api because the settings below give a base URL ending in /api, against
        // which the getFile path /files/hello.txt is requested.
        service.put("/api/files/hello.txt", "text/plain", "Hello from the service");

        // The platform is initialized with the Robolectric application before the synchronizer is
        // obtained and initialized.
        Platform.getInstance().init(RuntimeEnvironment.getApplication());
        SynchronizerSettings settings = new SynchronizerSettings(service.getUrl() + "/api", "example");
        Synchronizer sync = SynchronizerFactory.getSynchronizer();
        sync.initialize(settings);

        JsonResourceObject task = new JsonResourceObject();
        task.setJson("{\"title\":\"Buy milk\",\"done\":false}");
        Printer posted = new Printer("postObject /tasks");
        sync.postObject(task, "/tasks", null, posted);
        // This wait is needed because the read below uses the URI that only the post's response
        // carries.
        String uri = ((JsonResourceObject) posted.await()).getUri();

        Printer read = new Printer("getJsonObject " + uri);
        sync.getJsonObject(uri, null, read);
        read.await();

        Printer collection = new Printer("getCollectionOfJsonObjects /tasks");
        sync.getCollectionOfJsonObjects("/tasks", null, collection);
        collection.await();

        Printer file = new Printer("getFile /files/hello.txt");
        sync.getFile("/files/hello.txt", null, file);
        ResourceFile downloaded = (ResourceFile) file.await();
        // getInputStream opens the saved file when the resource carries no stream; the bytes are
        // decoded as UTF-8.
        System.out.println("file content: " + new String(downloaded.getInputStream().readAllBytes(), "UTF-8"));

        service.stop();
    }
}
