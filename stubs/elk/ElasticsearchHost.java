/*
 * Stand-in ELK host: not part of LogFetcher. It starts a real Elasticsearch 6.8.23 node inside this
 * JVM, listening on 127.0.0.1 only, so that LogFetcher has a service to search and scroll.
 * Usage: ElasticsearchHost HTTP_PORT HOME_FOLDER; it runs until stopped.
 */
package elk;

import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchHost extends Node {

  private ElasticsearchHost(Settings settings) {
    super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class), true);
  }

  @Override
  protected void registerDerivedNodeNameWithLogger(String nodeName) {
  }

  /**
   * Starts a node whose HTTP API answers on http://127.0.0.1:httpPort and whose data lies under home
   */
  public static Node start(int httpPort, String home) throws Exception {
    Settings settings = Settings.builder()
        .put("path.home", home)
        .put("network.host", "127.0.0.1")
        .put("http.port", httpPort)
        .put("http.type", "netty4")
        .put("transport.type", "netty4")
        .put("discovery.type", "single-node")
        .build();
    return new ElasticsearchHost(settings).start();
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1]);
    System.out.println("Elasticsearch 6.8.23 is up at http://127.0.0.1:" + args[0] + " (Ctrl-C stops it)");
    Thread.currentThread().join();
  }
}
