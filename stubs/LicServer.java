// Stand-in for the licence server: prints the URL of each request and refuses every one; it never hands out a licence.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicServer {
  public static void main(String[] args) throws Exception {
    int nPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);

    s.createContext("/", x -> {
      System.out.println(x.getRequestURI());
      x.sendResponseHeaders(403, -1);
      x.close();
    });
    s.start();
    System.out.printf("Licence server stand-in on 127.0.0.1:%d, refusing every request\n", nPort);
  }
}
