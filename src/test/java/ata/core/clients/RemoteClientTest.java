/*
 * Runs the remote client against a local HTTPS server started before each test and stopped after
 * it, with one handler per tested path. The server's TLS context is built once, kept in a static
 * field and reused by the reset test's own raw TLS listener. Each call reports to a Result
 * callback that records the value or the failure. Asynchronous calls are waited for by idling the
 * main looper, while calls made after setAsync(false) are checked straight after they return.
 */
package ata.core.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import ata.core.TestApplication;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelTest.Prize;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The remote client against a loopback HTTPS server with a self-signed certificate, which the
 * development realm's client accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RemoteClientTest {
	/**
	 * Static, so keytool runs only once per JVM rather than before every test.
	 */
	private static SSLContext serverContext;
	private HttpsServer server;
	private RemoteClient client;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which the client reads back from the server's
		// address.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		if (serverContext == null) {
			serverContext = selfSignedContext();
		}
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/game/prizes/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				// The request body must carry the call's parameters: kind=minor from the first
				// test gives the name Minor, and any other body gives Other.
				String name = body.contains("kind=minor") ? "Minor" : "Other";
				respond(exchange, 200, ("[{\"id\":1,\"name\":\"" + name + "\"}]").getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/game/expired/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// A 403 whose JSON carries an exception field, from which the client's friendly
				// message is expected to be taken.
				respond(exchange, 403, "{\"exception\":\"Session expired\"}".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/media/logo.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				respond(exchange, 200, new byte[] { 1, 2, 3 });
			}
		});
		server.start();
		// Made after start, so the port the server was bound to is known.
		client = new RemoteClient("127.0.0.1", server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// A delay of zero closes the server at once, so the next test can start its own.
		server.stop(0);
	}

	@Test
	public void aCallParsesTheServersAnswerOffTheMainThread() throws Exception {
		Bundle params = new Bundle();
		params.putString("kind", "minor");
		final Result<ImmutableList<Prize>> result = new Result<ImmutableList<Prize>>();

		client.performRemoteCall("game/prizes/", params,
				new BaseRemoteManager.ModelListCallback<Prize>(result, Prize.class));

		// await fails the test if no prize list arrives within its deadline.
		assertEquals("Minor", result.await().get(0).name);
	}

	@Test
	public void anExceptionFromTheServerIsAServerFailure() throws Exception {
		// With async off, the result fields are read right after the call, so the call must finish
		// before it returns.
		client.setAsync(false);
		Result<JSONObject> result = new Result<JSONObject>();

		client.performRemoteCall("game/expired/", result);

		RemoteClient.ServerFailure failure = (RemoteClient.ServerFailure) result.failure.get();
		assertEquals(403, failure.statusCode);
		assertEquals("Session expired", failure.friendlyMessage.toString());
		assertEquals("Session expired", failure.response.getString("exception"));
	}

	@Test
	public void aBinaryCallHandsOverTheBytes() throws Exception {
		client.setAsync(false);
		Result<byte[]> result = new Result<byte[]>();

		client.performBinaryRemoteCall("media/logo.png", new BaseRemoteManager.ByteArrayCallback(result));

		assertArrayEquals(new byte[] { 1, 2, 3 }, result.value.get());
	}

	@Test
	public void anUnreachableServerIsAConnectionFailure() throws Exception {
		// Binding to port 0 and closing again gives a port that nothing is listening on.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		RemoteClient unreachable = new RemoteClient("127.0.0.1", closedPort);
		unreachable.setAsync(false);
		Result<JSONObject> result = new Result<JSONObject>();

		unreachable.performRemoteCall("game/prizes/", result);

		RemoteClient.Failure failure = result.failure.get();
		// A refused connection has no HTTP status, so it must be a plain Failure and not a
		// ServerFailure.
		assertFalse(failure instanceof RemoteClient.ServerFailure);
		assertEquals(ErrorMessage.CONNECTION.getMessage().toString(), failure.friendlyMessage.toString());
	}

	@Test
	public void aPostWhoseConnectionIsResetAfterItWentOutIsNotSentAgain() throws Exception {
		// a server that reads each request whole, then resets the connection without answering
		final ServerSocket resetting = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		// Counts only requests read up to the end of their headers.
		final AtomicInteger requests = new AtomicInteger();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = resetting.accept();
						// Wraps the accepted plain socket in server-mode TLS with the shared
						// self-signed context, so the client's handshake succeeds.
						SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
						tls.setUseClientMode(false);
						String head = "";
						byte[] buffer = new byte[8192];
						// Reads until the blank line that ends the HTTP headers.
						while (!head.contains("\r\n\r\n")) {
							head += new String(buffer, 0, tls.getInputStream().read(buffer), StandardCharsets.UTF_8);
						}
						requests.incrementAndGet();
						// A linger time of zero makes close send a reset instead of an orderly
						// end, after the request has already been read.
						socket.setSoLinger(true, 0);
						socket.close();
					}
				} catch (java.io.IOException closed) {
					// the test has ended
				}
			}
		});
		thread.start();
		RemoteClient client = new RemoteClient("127.0.0.1", resetting.getLocalPort());
		client.setAsync(false);
		Result<JSONObject> result = new Result<JSONObject>();

		client.performRemoteCall("game/prizes/", result);
		// Closing the listener makes accept throw, which ends the thread's loop.
		resetting.close();

		assertTrue(result.failure.get() != null);
		// Exactly one request means the client did not send the POST again after the reset.
		assertEquals(1, requests.get());
	}

	private static class Result<T> implements RemoteClient.Callback<T> {
		final AtomicReference<T> value = new AtomicReference<T>();
		final AtomicReference<RemoteClient.Failure> failure = new AtomicReference<RemoteClient.Failure>();

		@Override
		public void onSuccess(T t) {
			value.set(t);
		}

		@Override
		public void onFailure(RemoteClient.Failure f) {
			failure.set(f);
		}

		/** Runs the main looper until the call has finished on its background thread. */
		T await() throws InterruptedException {
			// A 20-second deadline. A success that delivers null would keep the loop running until
			// this deadline.
			long end = System.currentTimeMillis() + 20000;
			while (value.get() == null && failure.get() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("call failed: " + failure.get(), value.get() != null);
			return value.get();
		}
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
		// The length is given up front; every body here is non-empty, so each is sent with a fixed
		// length.
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies until read returns -1 at the end of the stream.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
	private static SSLContext selfSignedContext() throws Exception {
		File store = File.createTempFile("loopback", ".p12");
		// createTempFile only reserves a unique name; deleting the empty file leaves keytool to
		// create the PKCS12 store there.
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "loopback",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "loopback")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A nonzero keytool exit fails the test before the store is loaded.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		keys.load(in, "loopback".toCharArray());
		in.close();
		store.delete();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "loopback".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are needed to serve the certificate; null selects the default trust
		// managers and random source.
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}
}
