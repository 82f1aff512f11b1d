/*
 * The runner points the JVM's http proxy at a closed port before any test runs. The rule then
 * starts a StandInServer on a free port before each test and moves the proxy to it. It waits for
 * the gateway's login threads and stops the server afterwards. await polls a condition while
 * running the main looper.
 */
package standin.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * A fresh stand-in server per test, in-process on a free port, with the JVM's http proxy pointed at it:
 * {@code @RunWith(TestServer.Runner.class)} and {@code @Rule public TestServer stand = new TestServer();}, then
 * {@code stand.server}. Before the test runs it waits for the login the app's start began.
 */
public final class TestServer extends ExternalResource {
	public StandInServer server;

	/**
	 * Robolectric with Hessian's classes left to the JVM's class loader: loaded again in the sandbox, Hessian's
	 * serializer factory mixes both loaders' copies and no Hessian call can be made.
	 */
	public static final class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
			// until a test's server runs, the app's requests meet a closed local port
			try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
				System.setProperty("http.proxyHost", "localhost");
				System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			} catch (java.io.IOException e) {
				throw new InitializationError(e);
			}
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// the class too: Robolectric tells sandboxes apart by their classes not to acquire, not by packages
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.caucho.")
					.doNotAcquireClass("com.caucho.hessian.io.Serializer").build();
		}
	}

	@Override
	protected void before() throws Throwable {
		// Port 0 again; server.port() is read only after start.
		server = new StandInServer(0);
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		awaitAutologin();
	}

	@Override
	protected void after() {
		server.stop(); // the proxy keeps pointing at the closed port
	}

	/** Waits for the login thread the gateway starts at the app's start. */
	public static void awaitAutologin() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(UpmoveApiGateway.class.getName() + "$"))
				t.join(20000);
	}

	/** Runs the main looper until the condition holds: the app's background tasks talk to the server on real threads. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Fails after 20 s. Between checks it idles the main looper so that results the background
		// threads posted get handled, then sleeps 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
