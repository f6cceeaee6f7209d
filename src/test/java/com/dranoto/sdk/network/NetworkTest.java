/*
 * Sends the SDK's request classes over real HTTP to SdkServer and checks both what the server
 * received and how the answers map onto response fields. run executes a request with a Result
 * listener and waits in TestEnv.await until onSuccess or onError has stored the request object.
 * The failure cases point the SdkServer.PROPERTY system property at a bad base URL and always
 * restore server.address() in finally, so later requests reach the server again. setUp clears
 * recorded requests and the token, and tearDown clears the token and the push token.
 */
package com.dranoto.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.OneExConsume;
import com.dranoto.sdk.network.vo.OneExQueryConsume;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.stubs.server.SdkServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests through the SDK's own request classes against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final SdkServer server = SdkServer.shared();
    /**
     * Tests set the session's token and push token directly to control what the requests send.
     */
    private final ApiBase.SessionState session = API.getConfig();

    /**
     * Volatile, so the test thread polling in run sees a value written by whichever thread calls
     * the listener; both fields stay null until a callback arrives.
     */
    private static final class Result<T extends Request> implements Request.OnRequestListener<T> {
        volatile T success;
        volatile T error;

        @Override public void onSuccess(T t) { success = t; }
        @Override public void onError(T t) { error = t; }
    }

    /** A GET of the payment page, whose answer is HTML rather than JSON. */
    static final class PaymentPage extends PSRequest<PaymentPage> {
        @Override protected String getPath() { return "/IamPort/Billing"; }
        @Override protected String getMethod() { return GET; }
    }

    /**
     * Returns once either callback has fired, and the same request object comes back carrying the
     * mapped answer.
     */
    private static <T extends PSRequest<T>> Result<T> run(T request) {
        Result<T> result = new Result<>();
        request.execute(result);
        TestEnv.await(() -> result.success != null || result.error != null);
        return result;
    }

    @Before
    public void setUp() {
        // Clearing the recorded requests makes index 0 of server.requests the first request this
        // test sends.
        server.clear();
        session.userToken = null;
    }

    @After
    public void tearDown() {
        session.userToken = null;
        session.pushToken = null;
    }

    @Test
    public void loginIsSentAndItsAnswerMapped() throws Exception {
        // The push token set before the login is sent inside the body's device object as push_id.
        session.pushToken = "fcm-token";
        RequestLogin login = run(new RequestLogin("google", "g-1", "a@example.com")).success;

        assertTrue(login.isSuccess());
        assertEquals("normal", login.data.state);
        assertNotNull(login.data.user_token);
        JSONObject body = server.requests("/Login").get(0);
        assertEquals("g-1", body.getString("platformID"));
        // the nested @Param object carries the push id kept in the session
        assertEquals("fcm-token", body.getJSONObject("device").getString("push_id"));
    }

    @Test
    public void serverRefusalArrivesAsUnsuccessfulResponse() {
        // With a token the server rejects, the answer still arrives through onSuccess, but with
        // isSuccess false, a result other than 1 and a message.
        session.userToken = "not-a-token";
        Withdraw withdraw = run(new Withdraw()).success;

        assertFalse(withdraw.isSuccess());
        assertNotEquals(1, withdraw.getResult());
        assertNotNull(withdraw.getMessage());
    }

    @Test
    public void transportFailureReportsOnError() throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket closes at the end of the try, so
        // nothing listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        System.setProperty(SdkServer.PROPERTY, "http://127.0.0.1:" + port);
        try {
            Result<GetGameInformation> result = run(new GetGameInformation());
            assertNull(result.success);
            assertFalse(result.error.isSuccess());
        } finally {
            System.setProperty(SdkServer.PROPERTY, server.address());
        }
    }

    /** A URL that cannot be made, or an answer other than 200 without a body, ends in onError. */
    @Test
    public void unusableUrlOrEmptyRefusalReportsOnError() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A 204 with length -1 is a non-200 answer with no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            // An unknown scheme means no URL can be built.
            System.setProperty(SdkServer.PROPERTY, "nothing://host");
            assertFalse(run(new GetGameInformation()).error.isSuccess());
            System.setProperty(SdkServer.PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
            assertFalse(run(new GetGameInformation()).error.isSuccess());
        } finally {
            empty.stop(0);
            System.setProperty(SdkServer.PROPERTY, server.address());
        }
    }

    @Test
    public void emptyTokenAbortsWith1220WithoutSending() {
        Result<BillingPayload> result = new Result<>();
        // No token is set, so BillingPayload fails with 1220 synchronously: result.error is read
        // without waiting, because onError has already run before execute returns.
        new BillingPayload("google", "gem", new JSONObject()).execute(result);

        assertEquals(1220, result.error.getResult());
        // Settling first makes the empty request list prove that nothing was sent later either.
        TestEnv.settle();
        assertTrue(server.requests("/BillingPayload").isEmpty());
    }

    @Test
    public void gameInformationMapsNestedObjectsKeyPathAndJsonObject() throws Exception {
        // The answer maps the nested onestore appID, an absent game_notice as null, and
        // channel_code kept as a JSONObject.
        GetGameInformation info = run(new GetGameInformation()).success;

        assertTrue(info.isSuccess());
        JSONObject sent = server.settings().getJSONObject("game_info");
        assertEquals(sent.getJSONObject("onestore").getString("appID"), info.data.onestore_appID);
        assertEquals("Notice", info.data.global_notice.title);
        assertNull(info.data.game_notice);
        assertEquals(101, info.data.naver.global.comunity_no);
        assertEquals("ko", info.data.naver.global.channel_code.getString("ko"));
        assertEquals(sent.getInt("sdk_log_flag"), info.data.sdk_log_flag);
        assertNotNull(info.data.sdk_publickey);
    }

    @Test
    public void receiptsTravelAsJsonArrayBothWays() throws Exception {
        // The billing requests need a token, so one is taken from a fresh login.
        session.userToken = run(new RequestLogin("google", "g-2", null)).success.data.user_token;
        run(new BillingPayload("onestore", "gem100", new JSONObject().put("o", "x")));
        // Marking the last billing token as paid is what makes the consume query return it as a
        // receipt whose orderId equals that token.
        assertTrue(server.markPaid(server.lastBillingToken()));

        OneExQueryConsume query = run(new OneExQueryConsume()).success;
        assertEquals(1, query.receipt.length());
        assertEquals(server.lastBillingToken(), query.receipt.getJSONObject(0).getString("orderId"));
        // Passing the queried JSONArray back unchanged consumes that one receipt.
        assertEquals(1, run(new OneExConsume(query.receipt)).success.success_count);
    }

    @Test
    public void bodyThatIsNotJsonFails() {
        // The page is HTML, so parsing fails and onError gets the raw page text in resultString.
        Result<PaymentPage> result = run(new PaymentPage());

        assertNull(result.success);
        assertTrue(result.error.resultString.contains("IamPort.onResult(false"));
    }
}
