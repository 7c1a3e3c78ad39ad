// Stand-in for the Gmail API's server, users.messages.send, on this machine: HTTPS on
// 127.0.0.1:443, where the JVM's hosts file (jdk.net.hosts.file) points gmail.googleapis.com, with
// the key of javax.net.ssl.keyStore. Each message that it accepts is stored as an .eml file in the
// outbox folder.
package gmail;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class GmailServer
{
    private static HttpsServer server;

    public static synchronized void start(File outbox) throws Exception
    {
        if(server == null)
        {
            outbox.mkdirs();
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/gmail/v1/users/me/messages/send", exchange -> send(exchange, outbox));
            server.start();
        }
    }
    //...........................................................................................
    private static void send(HttpExchange exchange, File outbox) throws IOException
    {
        JacksonFactory json = JacksonFactory.getDefaultInstance();
        String answer;
        int status = 200;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Bearer value passes here; the real API verifies the token and answers 401 to one it
        // rejects.
        if(authorization == null || !authorization.startsWith("Bearer "))
        {
            status = 401;
            answer = error(status, "UNAUTHENTICATED", "Request is missing a valid OAuth 2 access token.");
        }
        else
        {
            InputStream in = exchange.getRequestBody();
            if("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            {
                in = new GZIPInputStream(in);
            }
            Message message = json.fromInputStream(in, StandardCharsets.UTF_8, Message.class);
            try
            {
                if(message.getRaw() == null)
                {
                    throw new IllegalArgumentException("no message");
                }
                byte[] raw = Base64.getUrlDecoder().decode(message.getRaw());
                String id = Long.toHexString(System.nanoTime());
                // The message is only stored in the outbox, never delivered to its recipient as
                // the real send does.
                Files.write(new File(outbox, id + ".eml").toPath(), raw);
                answer = json.toString(new Message().setId(id).setThreadId(id)
                        .setLabelIds(Collections.singletonList("SENT")));
            }
            catch (IllegalArgumentException e)
            {
                status = 400;
                answer = error(status, "INVALID_ARGUMENT", "Invalid value for raw: " + e.getMessage());
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
    //...........................................................................................
    private static String error(int code, String status, String message) throws IOException
    {
        return JacksonFactory.getDefaultInstance().toString(
                Map.of("error", Map.of("code", code, "status", status, "message", message)));
    }
}
