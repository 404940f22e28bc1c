/*
 * Runs one chat-page scenario once before all tests, posting each method to the chat iframe
 * through StepLines. Each test then reads what a given step printed, the result it posted back, or
 * rows it saved. Step 1 is the page open, so adding or removing a step shifts every later index
 * passed to data and result. A local HTTP server answers the WeChat token and ticket calls during
 * the run and is stopped afterwards. The last two tests call ConversationService and
 * CustomerService directly instead.
 */
package kd.di.aiqia.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.di.aiqia.business.client.CustomerService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.customer.Customer;

class QaChatPluginTest {
    /**
     * ISO date text compared with the date list that the avgPrice step returns.
     */
    static final String TODAY = LocalDate.now().toString();
    /**
     * Filled once by run, so every test reads the same single scenario run.
     */
    static StepLines run;

    /** The chat page's calls in order; WeChat answers with the fixed ticket T1 from a local server. */
    @BeforeAll
    static void run() throws Exception {
        // Port 0 lets the system choose a free port, which is written into the scenario in place
        // of WX.
        HttpServer wx = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wx.createContext("/", x -> {
            // A query carrying secret=s1 gets the access token a1; any other request gets ticket
            // T1, which the signature test expects.
            byte[] b = (x.getRequestURI().getQuery().contains("secret=s1") ? "{\"access_token\":\"a1\"}" : "{\"ticket\":\"T1\"}").getBytes();
            // The content length must be sent before the body is written.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        wx.start();
        // User 7 with session s7 opens page pg1. Conversation 15 belongs to user 8, so it must
        // stay out of user 7's lists, and the price rows for customer 1 and material 101 are one
        // for today and one from an older day.
        run = new StepLines("""
            {"context":{"userId":7,"sessionId":"s7"},
             "properties":{"aiqa.wechat.address":"WX","aiqa.wechat.appid":"wx1","aiqa.wechat.secret":"s1"},
             "data":{
              "bd_customer":[{"id":1,"name":"Acme 公司","bizpartner_phone":"13800000001","createtime":"2024-01-01"},{"id":2,"name":"Beta Co"}],
              "bd_material":[{"id":101,"number":"M-101","name":"Hex bolt","status":"C"},{"id":102,"number":"M-102","name":"Hex nut","status":"C"}],
              "aiqa_prequote":[{"id":21,"entryentity":[{"id":211,"seq":1,"qty":10},{"id":212,"seq":2,"qty":5}]}],
              "aiqa_conversation":[
               {"id":11,"customerid":{"entity":"bd_customer","id":1},"prequoteid":{"entity":"aiqa_prequote","id":21},"creator":7,"pageid":"old","createtime":"2024-02-01"},
               {"id":12,"customerid":{"entity":"bd_customer","id":1},"creator":7,"createtime":"2024-01-15"},
               {"id":13,"customerid":{"entity":"bd_customer","id":2},"creator":7,"createtime":"2024-01-10"},
               {"id":14,"customerid":{"entity":"bd_customer","id":2},"creator":7,"createtime":"2024-03-01"},
               {"id":15,"customerid":{"entity":"bd_customer","id":2},"creator":8,"createtime":"2024-04-01"}],
              "aiqa_message":[{"id":31,"conversationid":{"entity":"aiqa_conversation","id":11},"role":"robot","content":"[]","createtime":"2024-02-01"}],
              "aiqa_avgprice_cusmats":[{"id":41,"customerid":1,"materialid":101,"priceandtaxavg":12.5,"bizdate":"${today}"},
               {"id":42,"customerid":1,"materialid":101,"priceandtaxavg":20,"bizdate":"2020-01-01"}]},
             "steps":[{"open":"kd.di.aiqia.formplugin.QaChatPlugin","form":"aiqa_qachat","pageId":"pg1"},
              {"m":"createconversation","params":{"conversationId":"0","customerId":"1"}},
              {"m":"createconversation","params":{"conversationId":"11","customerId":"1"}},
              {"m":"chat","params":{"lastMessage":{},"newMessage":{"conversationId":"12","msg":[{"type":"text","content":"Need 10 hex bolts"}]},"fileMessage":{"fileUrl":"f1"}}},
              {"m":"chat","params":{"lastMessage":{},"newMessage":{"conversationId":"999","msg":[{"type":"text","content":"x"}]}}},
              {"m":"wsurl"},
              {"m":"queryMaterial","params":{"key":"bolt","pageIndex":0,"pageSize":5}},
              {"m":"uploadfile","params":{"conversationId":"11","fileMessage":"aGVsbG8="}},
              {"m":"queryCustomer","params":{"name":"acme","pageNo":1,"pageSize":10}},
              {"m":"createCustomer","params":{"name":"Gamma","phoneNumber":"13900000000","address":"9 Gamma St"}},
              {"m":"createCustomer","params":{"name":""}},
              {"m":"parseInput","params":{"input":"Delta Ltd 13712345678 1 Main St"}},
              {"m":"curcustomerlist"},
              {"m":"conversationlist","params":{"customerId":"2","pageNo":1,"pageSize":10}},
              {"m":"messagelist","params":{"conversationId":"12","pageNo":1,"pageSize":2}},
              {"m":"editPreQuote","params":{"lastMessage":{"conversationId":"11","messageId":"31","role":"robot",
               "msg":[{"type":"table","content":"[{\\"entryId\\":212,\\"materialId\\":102,\\"qty\\":8}]"}]}}},
              {"m":"editPreQuote","params":{"lastMessage":{"conversationId":"12","msg":[]}}},
              {"m":"queryUnitPrice","params":{"conversationId":"11","materials":"[{\\"materialId\\":101}]"}},
              {"m":"changecustomer","params":{"customerId":"2"}},
              {"m":"weChatJSSDKSignature","params":{"url":"https://h5.example/chat"}},
              {"m":"isUserAgree"},{"m":"signPrivacyAgreement"},{"m":"isUserAgree"},
              {"m":"avgPrice","params":{"days":"last_7_days","materialId":101,"customerId":1}},
              {"m":"extremePrice","params":{"materialId":101,"customerId":1}}]}"""
            .replace("WX", "http://127.0.0.1:" + wx.getAddress().getPort()));
        // Every WeChat call happens inside the scenario run, so the server can stop once run
        // returns.
        wx.stop(0);
    }

    /**
     * Returns the data member of the result that the given step posted back.
     */
    static Object data(int step) {
        return run.result(step).get("data");
    }

    static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void opensThePackagedPage() {
        // Step 1 prints the iframe source: a relative path ending in the packaged H5 page.
        assertTrue(run.step(1).startsWith("  iframe qa_chat_iframe src: ./") && run.step(1).endsWith("/aiqa_h5/aiqa.html\n"), run.step(1));
    }

    @Test
    void createsAConversationAndRebindsAnExistingOne() {
        // Step 2 passes conversationId 0, so a new conversation is created for customer 1.
        JSONObject made = (JSONObject) data(2);
        assertEquals("1/Acme 公司", made.get("customerId") + "/" + made.get("customerName"));
        DynamicObject conversation = load(made.get("conversationId"), "aiqa_conversation");
        // The new conversation records page id pg1 and the customer name in the form the test
        // expects, "Acme gongsi".
        assertEquals("pg1/Acme gongsi", conversation.getString("pageid") + "/" + conversation.getString("customername"));
        // A new conversation gets a new pre-quotation with no entries.
        assertEquals(0, load(made.get("preQuoteId"), "aiqa_prequote").getDynamicObjectCollection("entryentity").size());
        // Step 3 reuses conversation 11, so its existing pre-quotation 21 is returned instead of a
        // new one.
        assertEquals("21", ((JSONObject) data(3)).get("preQuoteId"));
        // Reopening conversation 11 rebinds it from page "old" to pg1.
        assertEquals("pg1", load(11, "aiqa_conversation").getString("pageid"));
    }

    @Test
    void chatSavesTheMessageAndPushesTheReplyWithTheFileToTheAskingPage() {
        // Step 4 chats on conversation 12, and the reply is pushed to the page that asked, pg1.
        assertTrue(run.step(4).startsWith("  push to page pg1: [{\"conversationId\":\"12\""));
        // The reply echoes the file message as JSON text inside the content.
        assertTrue(run.step(4).contains("\"role\":\"robot\",\"msg\":[{\"type\":\"text\",\"content\":\"Received: file: {\\\"fileUrl\\\":\\\"f1\\\"}\"}]"), run.step(4));
        // Conversation 12 had no messages before, so step 4 saved exactly the user's message and
        // the robot reply.
        assertEquals(2, QueryServiceHelper.query("aiqa_message", "role", new QFilter("conversationid", "=", 12).toArray()).size());
        // Step 5 names conversation 999, which does not exist, and gets code 500 with the message.
        assertEquals("500/conversation not found: 999", run.result(5).get("code") + "/" + run.result(5).get("message"));
    }

    @Test
    void wsUrlAndMaterials() {
        // Step 6 builds the socket URL from the page id pg1 and the session id s7.
        assertEquals("ws://127.0.0.1:8080/ierp/msgwatch/?identifytype=pg1&token=s7", data(6));
        // Step 7 searches "bolt": Hex bolt (101) matches and Hex nut does not.
        assertEquals(101, ((JSONObject) data(7)).getJSONArray("rows").getJSONObject(0).get("materialId"));
    }

    @Test
    void uploadsTheFileToTheConversation() {
        // Step 8 returns the stored file URL, and the attachment row is found by that ffileid.
        DynamicObject a = BusinessDataServiceHelper.loadSingle("bos_attachment", "", new QFilter("ffileid", "=", data(8)).toArray());
        // The attachment is bound to conversation 11 on panel attachmentpanel with a recorded size
        // of 5.
        assertEquals("aiqa_conversation/11/attachmentpanel/5", a.get("fbilltype") + "/" + a.get("finterid") + "/" + a.get("fattachmentpanel") + "/" + a.get("fattachmentsize"));
    }

    @Test
    void customers() {
        // Step 9's "acme" matches "Acme 公司" despite the case difference, and Beta Co does not, so
        // total is 1.
        assertEquals("{\"pageNo\":1,\"pageSize\":10,\"rows\":[{\"id\":1,\"name\":\"Acme 公司\",\"phone\":\"13800000001\"}],\"total\":1}", data(9).toString());
        // Step 10 saves a new customer Gamma whose id comes back in the result.
        assertEquals("Gamma", load(((JSONObject) data(10)).get("id"), "bd_customer").getString("name"));
        // Step 11 sends an empty name and is rejected with code 1001.
        assertEquals("1001", run.result(11).get("code"));
        // Step 12 splits the line at the mobile number: the text before it is the name, the text
        // after it the address.
        assertEquals("{\"address\":\"1 Main St\",\"name\":\"Delta Ltd\",\"phone\":\"13712345678\"}", data(12).toString());
    }

    @Test
    void listsCustomersConversationsAndMessages() {
        // Step 13 lists customers 1 and 2, both with conversations by user 7, in that order.
        assertEquals("[1, 2]", ((List<?>) data(13)).stream().map(c -> ((JSONObject) c).get("customerId")).toList().toString());
        // For customer 2 the reported conversation is 14, the later-created of user 7's
        // conversations 13 and 14; 15 is user 8's.
        assertEquals("14", ((JSONObject) ((List<?>) data(13)).get(1)).get("conversationId"));
        // Step 14 lists user 7's conversations with customer 2 newest first and leaves out 15.
        assertEquals("[14, 13]", ((List<?>) data(14)).stream().map(c -> ((JSONObject) c).get("conversationId")).toList().toString());
        // Step 15 pages conversation 12 with size 2: the two messages step 4 saved, user first.
        assertEquals("[user, robot]", ((List<?>) data(15)).stream().map(c -> ((JSONObject) c).get("role")).toList().toString());
    }

    @Test
    void editsThePreQuotationAndItsMessage() {
        // Step 16 saves the edited table from message 31 into pre-quotation 21.
        assertEquals("Save successful.", data(16));
        DynamicObject entry = load(21, "aiqa_prequote").getDynamicObjectCollection("entryentity").get(0);
        // The entry at index 0 is 212, the one the table named, now holding material 102 and
        // quantity 8.
        assertEquals("212/102/8", entry.get("id") + "/" + entry.getLong("material.id") + "/" + entry.get("qty"));
        // Message 31's content is replaced by the posted msg list.
        assertTrue(load(31, "aiqa_message").getString("content").startsWith("[{\"type\":\"table\""));
        // Step 17 names conversation 12, which has no pre-quotation.
        assertEquals("Sorry, pre quotation does not exist", run.result(17).get("message"));
    }

    @Test
    void pricesAndTheLatestConversationOfACustomer() {
        // Step 18 returns 12.5 from today's row, not 20 from the older row.
        assertEquals("[{\"materialId\":101,\"unitPrice\":12.5}]", data(18).toString());
        // Step 19 changes to customer 2 and returns 14, its latest conversation by user 7.
        assertEquals("14", data(19));
        // Step 24's last_7_days keeps only today's row.
        assertEquals("{\"dates\":[\"" + TODAY + "\"],\"prices\":[12.5]}", data(24).toString());
        // Step 25 uses both rows: max 20, min 12.5, average (12.5+20)/2 = 16.25.
        assertEquals("{\"avg\":16.25,\"max\":20,\"min\":12.5}", data(25).toString());
    }

    @Test
    void signsForWeChatAndTheModelPrivacyAgreement() throws Exception {
        // Step 20 signs the URL for the JS SDK using the ticket from the local server.
        JSONObject d = (JSONObject) data(20);
        // The signed text joins jsapi_ticket, noncestr, timestamp and url in that alphabetical key
        // order, with the returned nonce and timestamp.
        String text = "jsapi_ticket=T1&noncestr=" + d.get("nonceStr") + "&timestamp=" + d.get("timestamp") + "&url=https://h5.example/chat";
        // The signature must be the lowercase hex SHA-1 of that UTF-8 text.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))), d.get("signature"));
        assertEquals("wx1", d.get("appId"));
        // Steps 21 to 23: not yet agreed, signing returns true, then agreed.
        assertEquals("false/true/true", data(21) + "/" + data(22) + "/" + data(23));
    }

    @Test
    void checkParamsNeedsTheConversation() {
        // A message with one Msg but no conversation makes checkParams throw.
        MessageData m = new MessageData();
        m.setMsg(List.of(new Msg()));
        assertThrows(KDBizException.class, () -> new ConversationService().checkParams(null, m));
    }

    @Test
    void parseInputWithoutAMobileNumberGivesTheLineAsName() {
        // Without a mobile number the whole trimmed line becomes the name and the phone stays
        // null; 021-5555 is not taken as a phone.
        Customer customer = new CustomerService().parseInput(" Epsilon Trading 021-5555 ");
        assertEquals("Epsilon Trading 021-5555/null", customer.getName() + "/" + customer.getPhone());
    }
}
