/*
 * Server replacement (stubs/server) for the servers the code calls, which can't be had here: one
 * HTTPS server on port 443 of the loopback, inside the project's network namespace, for every host
 * in stubs/server/hosts (the JVMs resolve them through that file and trust the certificate that
 * build/certs.sh makes). It serves the air-quality, bias, hashtag and geocoding APIs
 * (AirQualityService) and, under /goflow, the crowdsourcing service (GoFlowService) with its
 * RabbitMQ broker. Tests start it in their JVM; stubs/server/start.sh starts it for a run.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Launcher {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static boolean started;

    /** Serves until the process ends; the argument is the project's directory. */
    public static void main(String[] args) throws Exception {
        if (!start(args.length > 0 ? args[0] : ".")) {
            System.err.println("Port 443 is taken: the replacement already runs.");
            System.exit(1);
        }
        System.out.println("Server replacement listening on https://localhost:443");
    }

    /**
     * Starts the services once per JVM. Returns false, starting nothing, when port 443 is already
     * served, by the replacement of another process.
     */
    public static synchronized boolean start(String project) throws Exception {
        if (started)
            return true;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(project + "/target/stubs/server.p12")) {
            keys.load(in, PASSWORD);
        }
        // the JDK's own TLS, whatever provider the JVM put first (Robolectric puts Conscrypt)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server;
        try {
            server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return false;
        }
        Service[] services;
        try (Reader in = new FileReader(project + "/stubs/server/data.json", StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(in).getAsJsonObject();
            services = new Service[] {new AirQualityService(data), new GoFlowService(data.getAsJsonObject("goflow"))};
        } catch (Exception e) {
            server.close(); // e.g. no broker: free the port for the next try
            throw e;
        }
        ExecutorService pool = Executors.newCachedThreadPool();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    pool.execute(() -> Service.serve(client, services));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "replacement on 443");
        acceptor.start();
        started = true;
        return true;
    }
}
