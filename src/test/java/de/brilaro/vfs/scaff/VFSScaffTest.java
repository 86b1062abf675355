/*
 * Runs VFSScaff over an in-memory service connection and a login frontend that counts its calls.
 * VFSScaff builds the connection from its class, so static counters let a test force the next
 * session checks or stream reads to fail with AuthException and count downloads. The counters are
 * reset before each test. The tests cover listing, a single download into a cached file, reuse of
 * a stored session, a fresh login after expiry, and a cancelled login surfacing as
 * CancelledByUserException.
 */
package de.brilaro.vfs.scaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.vfs.CancelledByUserException;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.scaff.exceptions.AuthException;
import de.brilaro.vfs.scaff.exceptions.AuthenticationCancelledException;
import de.brilaro.vfs.scaff.exceptions.ResourceNotFoundException;

public class VFSScaffTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final AtomicInteger reads = new AtomicInteger();
	/**
	 * While a counter is above zero, each check uses up one failure and throws AuthException;
	 * getAndDecrement then lets it go negative, which still means no failure.
	 */
	static final AtomicInteger authFailuresLeft = new AtomicInteger();
	static final AtomicInteger readAuthFailuresLeft = new AtomicInteger();

	/**
	 * A service with a root folder holding one file and one empty folder; it wants the session
	 * token "t".
	 */
	public static class MemoryConnection implements ServiceConnection {
		private RSession mSession;

		@Override
		public void open(VFSContext context, RSession session) {
			mSession = session;
		}

		@Override
		public void close() {
		}

		/**
		 * Fails while forced failures remain, or when the session lacks the token t that
		 * Frontend.authenticate stores.
		 */
		private void checkSession() throws AuthException {
			if (authFailuresLeft.getAndDecrement() > 0 || !"t".equals(mSession.get("token"))) {
				throw new AuthException("session expired");
			}
		}

		@Override
		public String getRoot() throws AuthException {
			checkSession();
			return "root";
		}

		@Override
		public REntry getEntry(String id) throws AuthException, ResourceNotFoundException {
			checkSession();
			switch (id) {
				case "root":
					return new RFolderWithChildren("root", "root", Arrays.asList(new RFile("hello.txt", "hello.txt", 5, 1), new RFolder("sub", "sub")));
				case "sub":
					return new RFolderWithChildren("sub", "sub", Collections.<REntry>emptyList());
				case "hello.txt":
					return new RFile("hello.txt", "hello.txt", 5, 1);
				default:
					throw new ResourceNotFoundException(id);
			}
		}

		@Override
		public List<RFolder> getParents(String id) {
			// Every entry other than the root reports the root as its only parent.
			return id.equals("root") ? new ArrayList<RFolder>() : Collections.singletonList(new RFolder("root", "root"));
		}

		@Override
		public RThumb mapThumbnail(RFile file, int max) {
			return null;
		}

		@Override
		public void readStream(RFile file, OutputStream out) throws IOException, AuthException {
			if (readAuthFailuresLeft.getAndDecrement() > 0) {
				throw new AuthException("session expired");
			}
			// The read is counted only after the auth check passes, so a failed attempt does not
			// count as a download.
			reads.incrementAndGet();
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
	}

	static class Frontend implements ServiceFrontend {
		final AtomicInteger logins = new AtomicInteger();
		boolean cancel;

		@Override
		public RSession authenticate(AuthContext context) throws Exception {
			logins.incrementAndGet();
			if (cancel) {
				throw new AuthenticationCancelledException("no");
			}
			RSession s = new RSession();
			s.put("token", "t");
			return s;
		}

		@Override
		public OnError onRetryableError(Exception e) {
			// Retryable errors fail at once instead of asking for a retry.
			return OnError.FAIL;
		}
	}

	@Before
	public void reset() {
		reads.set(0);
		authFailuresLeft.set(0);
		readAuthFailuresLeft.set(0);
	}

	@Test
	public void listsTheServiceAndCachesDownloadedFiles() throws Exception {
		Frontend frontend = new Frontend();
		VFSScaff vfs = VFSScaff.create("mem", MemoryConnection.class, frontend, tmp.getRoot());
		List<VirtualDataObject> children = vfs.getRoot().getChildren();
		assertEquals(2, children.size());
		VirtualDataObject file = children.get(0);
		assertEquals("hello.txt", file.getId());
		assertTrue(children.get(1).isContainer());

		try (InputStream in = file.getAbstraction(OperationStreamRead.class).readStream()) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		VirtualDataObject again = vfs.wrap(VFSURI.create("mem", "hello.txt"));
		// Wrapping the same URI gives a VDOStreamFile whose local file already holds the content,
		// and reads stays at 1, so the content came from the cache.
		assertEquals("hello", new String(Files.readAllBytes(((VDOStreamFile) again).getFile().toPath()), StandardCharsets.UTF_8));
		assertEquals(1, reads.get());
		assertEquals(1, frontend.logins.get());
		// the session was stored, so a new instance needs no login
		Frontend second = new Frontend();
		// Uses the same name and folder as the first instance, so the stored session is found.
		VFSScaff.create("mem", MemoryConnection.class, second, tmp.getRoot()).getRoot();
		assertEquals(0, second.logins.get());
		vfs.destroy();
	}

	@Test
	public void anExpiredSessionLeadsToANewLoginAndACancelEndsIt() throws Exception {
		Frontend frontend = new Frontend();
		VFSScaff vfs = VFSScaff.create("mem", MemoryConnection.class, frontend, tmp.getRoot());
		authFailuresLeft.set(1);
		// One forced failure during listing makes the scaff log in again, so logins reaches 2 and
		// the listing still succeeds.
		assertEquals(2, vfs.getRoot().getChildren().size());
		assertEquals(2, frontend.logins.get());
		// it also expires while a file is read
		VirtualDataObject file = vfs.getRoot().getChildren().get(0);
		readAuthFailuresLeft.set(1);
		try (InputStream in = file.getAbstraction(OperationStreamRead.class).readStream()) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The failed read triggers a third login, and the retried read returns the content.
		assertEquals(3, frontend.logins.get());

		Frontend cancelling = new Frontend();
		cancelling.cancel = true;
		// A new name and a new folder mean no stored session exists, so authenticate runs and
		// cancels.
		VFSScaff other = VFSScaff.create("mem2", MemoryConnection.class, cancelling, tmp.newFolder());
		try {
			other.getRoot();
			fail();
		} catch (CancelledByUserException e) {
			assertEquals(1, cancelling.logins.get());
		}
	}
}
