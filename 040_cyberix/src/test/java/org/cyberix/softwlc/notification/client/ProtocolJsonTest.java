/*
 * Round-trips notification requests and replies through JSON text. Requests are rebuilt by
 * NgwRequestMapping from their method name, and replies through the createResponse of their
 * request. assertSurvives then compares each key that was sent. The error test uses reflection to
 * register a pending request under id 5 in NgwClient. It then passes a reply string to the private
 * processResponse method, so no gateway is needed.
 */
package org.cyberix.softwlc.notification.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.EmailAttachment;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.NgwRequestMapping;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.call.CallUserResponse;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.cyberix.softwlc.notification.sms.GetSmsIntervalStatsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsResponse;
import org.cyberix.softwlc.notification.sms.SendTemplatedSmsRequest;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsStatistics;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.template.GetTemplateByCategoryRequest;
import org.cyberix.softwlc.notification.template.TemplateCategory;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProtocolJsonTest {

    private final NgwRequestMapping mapping = new NgwRequestMapping();

    /**
     * Each request is decoded the way the gateway does, by its wire name, and each reply the way
     * the client does, by its request; every key written must come back with the same value.
     */
    @Test
    void requestsAndRepliesSurviveTheWire() throws Exception {
        // The dotted domain is read in reverse as a slash path, so "spb.root" becomes "root/spb".
        // The SendSmsRequest below carries this ClientInfo.
        ClientInfo clientInfo = new ClientInfo(new JSONObject().put("domain", "spb.root"));
        assertEquals("root/spb", clientInfo.getDomain().value());
        // Holds both a plain count and a per-status part count, so both kinds of value go through
        // the stats reply round trip.
        SmsStatistics stats = new SmsStatistics().setSent(3);
        stats.setParts(MessageStatus.SENT, 5);

        // One request of each kind is built. Index 0 comes from attachment JSON with null data,
        // and index 6 is reused for the stats reply check.
        List<Request<?>> requests = List.of(
                new CreateFileRequest(new EmailAttachment("report.xlsx", "application/xlsx", null, 10).toJson()),
                new WriteFileRequest(7, "AAE=", 0),
                new SendEmailWithAttachmentRequest(List.of("a@b.ru"), "subject", "body", List.of(7)),
                new SendSmsRequest("79001234567", "text", "portal_code").setPassword("pw").setClientInfo(clientInfo),
                new SendTemplatedSmsRequest("79001234567", "12").setParams(Map.of("code", "1234")),
                new GetIncomingEventRequest("79001234567", EnumSet.of(EventType.CALL)),
                new GetSmsIntervalStatsRequest(Duration.ofMinutes(5),
                        new SmsFilter().setType("portal_code").setStatuses(EnumSet.of(MessageStatus.SENT))),
                new GetTemplateByCategoryRequest(TemplateCategory.wifiCab));
        for (Request<?> request : requests) {
            // The request is sent as text, rebuilt under the wire name that getMethodName returns,
            // and encoded again. Every key of the original must come back with the same value.
            assertSurvives(request.toJson(), mapping.createRequest(mapping.getMethodName(request), wire(request.toJson())).toJson());
        }

        // The JSON constructor is fed a form that has already been through a string, as on the
        // wire.
        assertReply(new CreateFileRequest(new JSONObject(requests.get(0).toJson().toString())), new IdResponse(7));
        assertReply(new SendSmsRequest("7900", "text", null), new SendSmsResponse(42));
        assertReply(new CallUserRequest("7900"), new CallUserResponse("78001234567"));
        // The map is keyed by the instant 300 seconds after the epoch, written with
        // JsonUtils::encodeDateTime. It must decode through the interval stats request to the same
        // JSON.
        assertReply((GetSmsIntervalStatsRequest) requests.get(6),
                new StatsResponse<>(Map.of(Instant.ofEpochSecond(300), stats), JsonUtils::encodeDateTime));
    }

    @Test
    void errorReplyCarriesCodeAndDetail() throws Exception {
        NgwClient client = new NgwClient("127.0.0.1", 1, "test");
        AtomicReference<ResponseContext<CallUserRequest, CallUserResponse>> result = new AtomicReference<>();
        // activeRequests is private, so reflection opens it to register request id 5. Its callback
        // stores the finished ResponseContext in result.
        Field storage = NgwClient.class.getDeclaredField("activeRequests");
        storage.setAccessible(true);
        ((ActiveRequestStorage) storage.get(client))
                .putContext(new RequestContextImpl<>(client, 5, new CallUserRequest("7900"), result::set));
        Method processResponse = NgwClient.class.getDeclaredMethod("processResponse", String.class);
        processResponse.setAccessible(true);

        // Built as the gateway builds an error reply.
        JSONObject reply = new JSONObject()
                .put("headers", new JSONObject().put("id", 5L).put("ok", false))
                .put("error", new JSONObject().put("code", StatusCode.INCORRECT_PHONE).put("detail", "Phone must be numeric"));
        // Header id 5 matches the registered context, so the reply reaches its callback. Setting
        // ok to false takes the error path, where code and detail become the error's code and
        // message.
        processResponse.invoke(client, reply.toString());
        client.close();

        assertFalse(result.get().isOk());
        assertEquals(StatusCode.INCORRECT_PHONE, result.get().getError().getCode());
        // The detail text is exposed through getMessage.
        assertEquals("Phone must be numeric", result.get().getError().getMessage());
    }

    /**
     * Decodes the reply as the client does, through the request's createResponse, then compares
     * the result key by key with what was sent.
     */
    private static <RS extends Response> void assertReply(Request<RS> request, RS reply) {
        assertSurvives(reply.toJson(), request.createResponse(wire(reply.toJson())).toJson());
    }

    /**
     * Serialises to text and parses it back. Any value held as a Java object becomes the string,
     * number, object or array that a peer would read.
     */
    private static JSONObject wire(JSONObject json) {
        return new JSONObject(json.toString());
    }

    /**
     * Only keys of the sent form are checked, so extra keys in the decoded form pass. A key
     * missing after decoding yields null from opt and fails. Wrapping each value in a one-key
     * object lets similar compare nested objects and arrays by content.
     */
    private static void assertSurvives(JSONObject sent, JSONObject decoded) {
        JSONObject expected = wire(sent);
        JSONObject actual = wire(decoded);
        for (String key : expected.keySet()) {
            assertTrue(new JSONObject().put(key, expected.get(key)).similar(new JSONObject().put(key, actual.opt(key))),
                    () -> key + " changed: " + expected + " -> " + actual);
        }
    }
}
