/*
 * Tests LogFetcher end to end against an Elasticsearch node started once for the class on a free
 * loopback port. Each test bulk-indexes its own documents into a separate index, runs
 * LogFetcher.main with command-line flags while System.out is captured, then checks the printed
 * text and the lines of the output file. The helpers build documents with an ISO @timestamp and a
 * container_id, and query by container_id over an inclusive millisecond range.
 */
package com.obmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import elk.ElasticsearchHost;

public class LogFetcherTest {

  /**
   * Base epoch-millisecond time; test documents sit at small offsets from it so they fall inside
   * or outside the queried range.
   */
  private static final long T0 = 1796119200000L; // 2026-12-01T10:00:00Z

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static Node node;
  private static String url;

  @BeforeClass
  public static void startElk() throws Exception {
    int port;
    // Binding to port 0 lets the OS pick a free loopback port, and closing the socket frees it for
    // the node's HTTP listener.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    node = ElasticsearchHost.start(port, tmp.newFolder("es").getPath());
    url = "http://127.0.0.1:" + port;
  }

  @AfterClass
  public static void stopElk() throws Exception {
    node.close();
  }

  private static void index(String index, String... docs) throws Exception {
    StringBuilder body = new StringBuilder();
    for (String doc : docs) {
      // Each document gets an action line naming its index and the _doc type, then its source
      // line, as the NDJSON bulk format needs; the body ends with a newline.
      body.append("{\"index\":{\"_index\":\"").append(index).append("\",\"_type\":\"_doc\"}}\n").append(doc).append('\n');
    }
    // refresh=true makes the documents searchable as soon as the call returns, so a fetch right
    // after indexing sees them.
    HttpURLConnection conn = (HttpURLConnection) new URL(url + "/_bulk?refresh=true").openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-ndjson");
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A bulk reply can succeed as a whole while single items fail, so the per-item errors flag is
    // checked.
    assertTrue(reply, reply.contains("\"errors\":false"));
  }

  private static String doc(long millis, String containerId, String rest) {
    return "{\"@timestamp\":\"" + Instant.ofEpochMilli(millis) + "\",\"container_id\":\"" + containerId + "\"" + rest + "}";
  }

  /** Runs the tool on the node for container_id = value in [from, to] and returns what it printed */
  private static String fetch(String value, long from, long to, String keys, File out) throws Exception {
    return run("-u", url, "-g", "" + from, "-l", "" + to, "-k", "container_id", "-v", value, "-rk", keys, "-o", out.getPath());
  }

  private static String run(String... args) throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer before it is read back.
    System.setOut(new PrintStream(printed, true));
    try {
      LogFetcher.main(args);
    } finally {
      // Restored in finally so a failing main does not leave later tests printing into the buffer.
      System.setOut(console);
    }
    return printed.toString();
  }

  private static List<String> lines(File file) throws Exception {
    return Files.readAllLines(file.toPath());
  }

  @Test
  public void missingOptionOrShortTimestampFetchesNothing() throws Exception {
    File out = new File(tmp.getRoot(), "input.log");
    // No -rk option, so only the usage text is printed.
    String printed = run("-u", url, "-g", "" + T0, "-l", "" + T0, "-k", "container_id", "-v", "x", "-o", out.getPath());
    assertTrue(printed, printed.contains("usage: com.obmebex.LogFetcher"));
    // The -g value has 12 digits, one short of a 13-digit epoch-millisecond timestamp.
    printed = run("-u", url, "-g", "179611920000", "-l", "" + T0, "-k", "container_id", "-v", "x", "-rk", "message", "-o", out.getPath());
    assertTrue(printed, printed.contains("Please provide 13 digit timestamp"));
    assertFalse(out.exists());
  }

  @Test
  public void fetchWritesTheMatchingHitsOldestFirst() throws Exception {
    index("fetch",
        doc(T0 + 5000, "alpha", ",\"message\":\"second\\nline\",\"kubernetes\":{\"pod\":\"p2\"}"),
        doc(T0 + 1000, "alpha", ",\"message\":\"first\",\"kubernetes\":{\"pod\":\"p1\"}"),
        doc(T0 + 2000, "beta", ",\"message\":\"other value\",\"kubernetes\":{\"pod\":\"p3\"}"),
        doc(T0 + 3000, "gamma", ",\"host\":\"alpha\",\"message\":\"other key\",\"kubernetes\":{\"pod\":\"p4\"}"),
        doc(T0 + 90000, "alpha", ",\"message\":\"too late\",\"kubernetes\":{\"pod\":\"p5\"}"));
    File out = tmp.newFile("fetch.log");
    // Holds text first so the assertion below shows the fetch replaces the file rather than
    // appending.
    Files.write(out.toPath(), Arrays.asList("older text"));
    fetch("alpha", T0, T0 + 60000, "kubernetes.pod,message", out);
    // Only alpha hits within T0 to T0+60000 count, ordered by time though indexed newest first;
    // the key values are joined with no separator, and the embedded newline comes out as @n so
    // each hit stays on one line.
    assertEquals(Arrays.asList("p1first", "p2second@nline"), lines(out));

    File none = new File(tmp.getRoot(), "none.log");
    // A range ending one millisecond before T0 matches nothing, and then no file is created.
    assertTrue(fetch("alpha", T0 - 60000, T0 - 1, "message", none).contains("Total log lines are: 0"));
    assertFalse(none.exists());
  }

  @Test
  public void scrollFetchesEveryHitPastTenThousand() throws Exception {
    // 10005 hits at T0..T0+10004 exceed 10000, so one page cannot hold them all; the printed
    // remainder of 5 shows more pages are fetched.
    String[] docs = new String[10005];
    List<String> expected = new ArrayList<>();
    for (int i = 0; i < docs.length; i++) {
      docs[i] = doc(T0 + i, "bulk", ",\"seq\":" + i);
      expected.add("" + i);
    }
    index("scroll", docs);
    File out = new File(tmp.getRoot(), "scroll.log");
    String printed = fetch("bulk", T0, T0 + docs.length, "seq", out);
    assertTrue(printed, printed.contains("remaining are: 5"));
    assertEquals(expected, lines(out));
  }

  @Test
  public void responseKeysSkipMissingAndNullFieldsAndWriteObjectsAsJson() throws Exception {
    index("rules",
        doc(T0, "delta", ",\"message\":\"kept\",\"kubernetes\":{\"pod\":\"p\"}"),
        doc(T0 + 1, "delta", ",\"message\":null,\"kubernetes\":{\"pod\":\"q\"}"));
    File out = new File(tmp.getRoot(), "rules.log");
    // nope is absent, and pod is a string with no name field, so both are skipped; the hit whose
    // message is null gives no line at all.
    fetch("delta", T0, T0 + 1, "nope,message,kubernetes.pod.name", out);
    assertEquals(Arrays.asList("kept"), lines(out));

    fetch("delta", T0, T0 + 1, "kubernetes,message", out);
    // An object value is written as compact JSON.
    assertEquals(Arrays.asList("{\"pod\":\"p\"}kept", "{\"pod\":\"q\"}"), lines(out));
  }
}
