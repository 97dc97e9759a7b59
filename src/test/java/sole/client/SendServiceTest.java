/*
 * Runs SendService end to end against TestServer. Moving the configured URL between the live
 * server and a closed port decides whether there is a line. Each test checks both the response and
 * how many rows the MessageDAO buffer holds. Before a send, a test sets TestServer's status, body
 * or delay to choose the answer.
 */
package sole.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;

import sole.client.dao.MessageDAO;

/**
 * Every send goes through SendService and the default SmartcardTransport, which with no reader
 * falls back to HttpTransport, to the helper server.
 */
public class SendServiceTest {

	private static final String MESSAGE = "<m>1</m>";
	/**
	 * A well-formed ACK whose MSA has no MSA.1 code; the tests expect the same result as a non-XML
	 * body: ERROR_RETURN and no ack code.
	 */
	private static final String NO_ACK = "<ACK xmlns=\"urn:hl7-org:v2xml\"><MSA/></ACK>";

	private SendService service;

	/**
	 * ClientConfig is a singleton shared by all tests, so the URL is set back to the live server
	 * here in case the previous test left it closed. The buffer is emptied and the server reset
	 * before startSole runs.
	 */
	@Before
	public void setUp() throws Exception {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(SendService.PARAM_CLIENT_ID, "host");
		parameters.put(SendService.PARAM_CLIENT_VERSION, "1.0");
		service = new SendService(parameters);
		TestServer.reset();
		lineUp();
		dao().cleanArchives();
		assertTrue(service.startSole());
	}

	private static MessageDAO dao() {
		return ClientFactory.getInstance().getMessageDao();
	}

	/**
	 * TestServer.url starts the server on its first call and gives the same URL afterwards.
	 */
	private static void lineUp() throws Exception {
		ClientConfig.getInstance().setWebserviceurl(TestServer.url());
	}

	private static void lineDown() throws Exception {
		ClientConfig.getInstance().setWebserviceurl(TestServer.closedUrl());
	}

	/**
	 * The message fields in the order the server received them, resends included.
	 */
	private static List<String> sentMessages() {
		return TestServer.requests.stream().map(r -> r.get("message")).collect(Collectors.toList());
	}

	/**
	 * The range is inclusive: messages(1, 3) gives <m>1</m>, <m>2</m>, <m>3</m>.
	 */
	private static List<String> messages(int from, int to) {
		return IntStream.rangeClosed(from, to).mapToObj(i -> "<m>" + i + "</m>").collect(Collectors.toList());
	}

	/**
	 * With the URL closed, every sendMessageA buffers its message, so the buffer holds exactly
	 * count rows before the line comes back.
	 */
	private void bufferWithNoLine(int count) throws Exception {
		lineDown();
		for (String message : messages(1, count)) {
			service.sendMessageA("REFERTO", "medico1", message);
		}
		assertEquals(count, dao().count());
		lineUp();
	}

	@Test
	public void startSoleCreatesTheBufferAndStartsAgainOnIt() {
		dao().cleanArchives();
		assertTrue(service.startSole());
		assertEquals(0, dao().count());
		assertTrue(service.startSole());
	}

	@Test
	public void sendMessageAAccepted() {
		SoleClientResponse response = service.sendMessageA("REFERTO", "medico1", MESSAGE);

		assertTrue(response.isSendOk());
		assertEquals("AA", response.getAckCode());
		// Besides the three arguments, the form carries fixed role and invoker values and the
		// client id and version taken from the constructor's parameters. TestServer adds subject
		// from the client certificate.
		Map<String, String> expected = Map.of("service", "REFERTO", "sender", "medico1", "role", "MMG", "invoker", "PD", "message", MESSAGE,
				"clientInfo", "[clientId=host;clientVer=1.0]", "subject", "CN=sole-client-test");
		assertEquals(List.of(expected), TestServer.requests);
		assertEquals(0, dao().count());
	}

	@Test
	public void sendMessageAWithNoLineBuffersAndResendsFirstOnTheNextSend() throws Exception {
		lineDown();
		// the buffer's SENDER column holds 100 characters
		assertEquals(ResponseErrors.NO_BUFFERED.getErrorNumber(), service.sendMessageA("REFERTO", "x".repeat(101), "abc").getErrorNumber());
		// The insert date must fall between these two clock reads, so it is taken when the message
		// is buffered.
		long before = System.currentTimeMillis();
		SoleClientResponse response = service.sendMessageA("REFERTO", "medico1", "abc");
		long after = System.currentTimeMillis();
		assertTrue(response.isStatusOk());
		assertFalse(response.isSendOk());
		List<ClientMessage> buffered = dao().loadUnsent(10, -1);
		assertEquals(1, buffered.size());
		// The digest is the hex SHA-1 of the content "abc".
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", buffered.get(0).getDigest());
		long inserted = buffered.get(0).getInsertDate().getTime();
		assertTrue(before <= inserted && inserted <= after);

		lineUp();
		// With the line back, sendMessageA first resends the buffered "abc" and then sends the new
		// message, leaving the buffer empty.
		assertTrue(service.sendMessageA("REFERTO", "medico1", MESSAGE).isSendOk());
		assertEquals(List.of("abc", MESSAGE), sentMessages());
		assertEquals(0, dao().count());
	}

	@Test
	public void sendMessageSSendsAndNeverBuffers() throws Exception {
		SoleClientResponse response = service.sendMessageS("REFERTO", "medico1", MESSAGE);
		assertTrue(response.isSendOk());
		// getXMLMessage gives the server's body unchanged.
		assertEquals(TestServer.ack("AA"), response.getXMLMessage());

		lineDown();
		// With no line, sendMessageS reports NO_LINE and, unlike sendMessageA, leaves nothing in
		// the buffer.
		assertEquals(ResponseErrors.NO_LINE.getErrorNumber(), service.sendMessageS("REFERTO", "medico1", MESSAGE).getErrorNumber());
		assertEquals(0, dao().count());
	}

	@Test
	public void checkTransport() throws Exception {
		// checkTransport posts service CHECKTRANSPORT and answers with text starting "OK! " or
		// "ERROR " according to the outcome.
		assertTrue(service.checkTransport().startsWith("OK! "));
		assertEquals("CHECKTRANSPORT", TestServer.requests.get(0).get("service"));
		lineDown();
		assertTrue(service.checkTransport().startsWith("ERROR "));
	}

	@Test
	public void acks() {
		// An AE code is returned as is, and the message is not buffered.
		TestServer.body = TestServer.ack("AE");
		assertEquals("AE", service.sendMessageA("REFERTO", "medico1", MESSAGE).getAckCode());
		assertEquals(0, dao().count());

		// Whitespace around the body and inside MSA.1 is trimmed: " AA " gives AA.
		TestServer.body = " " + TestServer.ack(" AA ");
		assertEquals("AA", service.sendMessageA("REFERTO", "medico1", MESSAGE).getAckCode());

		for (String body : new String[] { NO_ACK, "non XML" }) {
			TestServer.body = body;
			SoleClientResponse response = service.sendMessageA("REFERTO", "medico1", MESSAGE);
			assertEquals(ResponseErrors.ERROR_RETURN.getErrorNumber(), response.getErrorNumber());
			assertNull(response.getAckCode());
		}
		assertEquals(0, dao().count());

		// Only AR counts as a rejection: the status stays OK, the send is not OK, and the message
		// goes into the buffer.
		TestServer.body = TestServer.ack("AR");
		SoleClientResponse rejected = service.sendMessageA("REFERTO", "medico1", MESSAGE);
		assertTrue(rejected.isStatusOk());
		assertFalse(rejected.isSendOk());
		assertEquals(1, dao().count());
	}

	@Test
	public void httpStatusAndEmptyBody() {
		// An HTTP 503 is reported as TIMEOUT, not as NO_LINE.
		TestServer.status = 503;
		assertEquals(ResponseErrors.TIMEOUT.getErrorNumber(), service.sendMessageS("REFERTO", "medico1", MESSAGE).getErrorNumber());

		TestServer.status = 200;
		// A 200 with an empty body, sent by TestServer with no content, gives ERROR_RETURN and
		// buffers nothing.
		TestServer.body = "";
		assertEquals(ResponseErrors.ERROR_RETURN.getErrorNumber(), service.sendMessageS("REFERTO", "medico1", MESSAGE).getErrorNumber());
		assertEquals(0, dao().count());

		// A 404 counts as no line, so sendMessageA buffers the message.
		TestServer.status = 404;
		TestServer.body = "not found";
		SoleClientResponse response = service.sendMessageA("REFERTO", "medico1", MESSAGE);
		assertEquals(ResponseErrors.NO_LINE.getErrorNumber(), response.getErrorNumber());
		assertFalse(response.isSendOk());
		assertEquals(1, dao().count());
	}

	@Test
	public void slowAnswerTimesOutOnlyForTheServiceWithAShortTimeout() {
		// A 1500 ms delay exceeds LENTO's 1000 ms timeout but not the 5000 ms that REFERTO gets by
		// default.
		TestServer.delayMs = 1500;
		assertEquals(ResponseErrors.TIMEOUT.getErrorNumber(), service.sendMessageS("LENTO", "medico1", MESSAGE).getErrorNumber());
		assertTrue(service.sendMessageS("REFERTO", "medico1", MESSAGE).isSendOk());
	}

	@Test
	public void missingParameters() {
		// A null service, a blank sender, and an empty or null message each give NO_PARAM from
		// both methods, and no request is ever sent.
		String[][] calls = { { null, "medico1", MESSAGE }, { "REFERTO", " ", MESSAGE }, { "REFERTO", "medico1", "" }, { "REFERTO", "medico1", null } };
		for (String[] call : calls) {
			assertEquals(ResponseErrors.NO_PARAM.getErrorNumber(), service.sendMessageA(call[0], call[1], call[2]).getErrorNumber());
			assertEquals(ResponseErrors.NO_PARAM.getErrorNumber(), service.sendMessageS(call[0], call[1], call[2]).getErrorNumber());
		}
		assertTrue(TestServer.requests.isEmpty());
	}

	@Test
	public void resendGoesThroughEveryPageInOrder() throws Exception {
		// Twelve buffered messages and a thirteenth new one: the server must see 1 to 13 in
		// insertion order, so reading the buffer in pages must keep that order and skip none.
		bufferWithNoLine(12);
		service.sendMessageA("REFERTO", "medico1", "<m>13</m>");
		assertEquals(messages(1, 13), sentMessages());
		assertEquals(0, dao().count());
	}

	@Test
	public void resendKeepsMessagesAnsweredWithoutAckAndSendsEachOnce() throws Exception {
		bufferWithNoLine(12);
		// Every resend answered without a code is ERROR_RETURN. Each buffered message is sent once
		// and stays in the buffer, while the new <m>13</m> is sent but not added, so the buffer
		// still holds 1 to 12.
		TestServer.body = NO_ACK;
		service.sendMessageA("REFERTO", "medico1", "<m>13</m>");
		assertEquals(messages(1, 13), sentMessages());
		assertEquals(messages(1, 12), dao().loadUnsent(20, -1).stream().map(ClientMessage::getContent).collect(Collectors.toList()));
	}

	@Test
	public void resendResetsTheBufferItCantRead() {
		// With the archives cleaned, the resend finds no buffer it can read. The send still
		// succeeds, and no .mv.db file is left at the configured path.
		dao().cleanArchives();
		assertTrue(service.sendMessageA("REFERTO", "medico1", MESSAGE).isSendOk());
		ClientConfig config = ClientConfig.getInstance();
		assertFalse(new File(config.getDatabasePath(), config.getDatabaseName() + ".mv.db").exists());
	}

	@Test
	public void resendStopsAtNoLine() throws Exception {
		bufferWithNoLine(3);
		// A 500 on the first resend counts as no line, so the resend stops after <m>1</m>. The new
		// <m>4</m> is still sent, fails too and is buffered, giving 4 rows.
		TestServer.status = 500;
		service.sendMessageA("REFERTO", "medico1", "<m>4</m>");
		assertEquals(List.of("<m>1</m>", "<m>4</m>"), sentMessages());
		assertEquals(4, dao().count());
	}
}
