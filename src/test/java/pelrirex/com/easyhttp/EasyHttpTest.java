/*
 * Robolectric tests for the HTTP helper. PostRequest sends JSON built by JSONParameterBuilder to
 * local servers, and the tests check three things: how a failing request ends, what body and
 * content type reach the server, and which parameters the builder accepts. Requests run as tasks
 * that the tests wait on with get. Their callbacks go through a Handler on the main looper, which
 * the tests run by hand.
 */
package pelrirex.com.easyhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelrirex.com.easyhttp.Builder.JSONParameterBuilder;
import pelrirex.com.easyhttp.Exceptions.EmptyStringException;
import pelrirex.com.easyhttp.Exceptions.UnbuildableException;
import pelrirex.com.easyhttp.Exceptions.UnsuportedDataTypeException;
import pelrirex.com.easyhttp.Models.Header;
import pelrirex.com.easyhttp.Models.RequestParameters;
import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class EasyHttpTest {

    @Test
    public void aRequestThatFailsOrGetsTheWrongJsonIsCancelledAndFinishesWithoutAResult() throws Exception {
        // GameServer serves the authorisation endpoints; port 0 lets the system pick a free port.
        HttpServer server = GameServer.start(0);
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it, so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // nothing listens on the first; the second answers an error object where an array is expected
        String[] urls = {"http://127.0.0.1:" + closedPort + "/v1/authorisation/questions?language=1",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/authorisation/questions?language=1"};
        for (String url : urls) {
            final boolean[] finished = {false};
            // Starts as an empty array, not null, so the null assertion below only passes if
            // onFinish really ran and handed over null.
            final JSONArray[] result = {new JSONArray()};
            PostRequest<Void, JSONArray> request = new PostRequest<>(new RequestParameters.Builder(url)
                    .headers(Header.generateInstanceOf(Header.PREBUILT_CONTENTTYPE_JSON))
                    .parameters(new JSONParameterBuilder().addParameter("access_token", "not issued"))
                    .build(), new Handler(Looper.getMainLooper()), JSONArray.class, new EasyHTTPCallback<Void, JSONArray>() {
                @Override
                protected void onFinish(JSONArray response) {
                    finished[0] = true;
                    result[0] = response;
                }
            });
            request.execute();
            try {
                // A cancelled task makes get throw CancellationException; reaching fail means the
                // request returned a result instead.
                request.get(10, TimeUnit.SECONDS);
                fail("not cancelled: " + url);
            } catch (CancellationException expected) {
                // cancelled by doInBackground
            }
            // the cancelled task hands on its result once doInBackground returns
            for (int i = 0; i < 500 && !finished[0]; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The loop above waits up to 500 × 20 ms = 10 s, running the main looper each round so
            // the posted onFinish gets its turn.
            assertTrue(url, finished[0]);
            assertNull(url, result[0]);
        }
        server.stop(0);
    }

    @Test
    public void theBodyIsJsonInUtf8UnderOneContentType() throws Exception {
        // A plain JDK HttpServer on a free loopback port records each request's Content-Type
        // values and body, and replies with the two bytes of an empty JSON object.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> contentTypes = new ArrayList<>();
        String[] body = {null};
        server.createContext("/", exchange -> {
            // Every Content-Type value is collected, so a header sent twice shows up as two
            // entries and fails the singleton check below.
            contentTypes.addAll(exchange.getRequestHeaders().get("Content-Type"));
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The length 2 matches the byte length of the body written on the next line.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        PostRequest<Void, JSONObject> request = new PostRequest<>(new RequestParameters.Builder(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/echo")
                .headers(Header.generateInstanceOf(Header.PREBUILT_CONTENTTYPE_JSON))
                .parameters(new JSONParameterBuilder().addParameter("name", "Łódź 東京"))
                .build(), new Handler(Looper.getMainLooper()), JSONObject.class, new EasyHTTPCallback<Void, JSONObject>());
        // Waits up to ten seconds for the task, so the handler has already run and recorded the
        // request before the server stops and the assertions read it.
        request.execute().get(10, TimeUnit.SECONDS);
        server.stop(0);

        assertEquals(Collections.singletonList("application/json"), contentTypes);
        // The name has non-ASCII letters, so decoding the body as UTF-8 and parsing it gives back
        // the same string only if the request was sent in UTF-8.
        assertEquals("Łódź 東京", new JSONObject(body[0]).getString("name"));
    }

    @Test
    public void parametersNeedANameAndAStringNumberOrBooleanValue() throws Exception {
        JSONParameterBuilder builder = new JSONParameterBuilder();
        try {
            builder.build();
            fail("built without parameters");
        } catch (UnbuildableException expected) {
            // nothing to send
        }
        try {
            builder.addParameter(" ", "value");
            fail("added a parameter without a name");
        } catch (EmptyStringException expected) {
            // a blank name
        }
        try {
            builder.addParameter("list", new ArrayList<String>());
            fail("added a list");
        } catch (UnsuportedDataTypeException expected) {
            // neither string, number nor boolean
        }

        // addParameter returns the builder, so calls chain; the three refused calls above added
        // nothing, as the built object has exactly three keys.
        JSONObject json = builder.addParameter("name", "wet").addParameter("count", 3).addParameter("on", true).build();
        assertEquals("wet", json.getString("name"));
        assertEquals(3, json.getInt("count"));
        assertEquals(true, json.getBoolean("on"));
        assertEquals(3, json.length());
    }
}
