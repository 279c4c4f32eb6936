package com.obmebex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

/**
 * Searches the logs from ELK based on the Request Params
 */
public class LogFetcher {

  private static final String SCROLL_END_POINT = "_search/scroll";
  /**
   * The scroll context is kept alive for two minutes between requests. The scroll request body in
   * fetchLogs renews it with the same "2m".
   */
  private static final String SEARCH_END_POINT = "_search?scroll=2m";

  /**
   * Call the remote service to get the json reply
   *
   * @param logPullingURL         - url of service
   * @param encodingAuthorization - basic auth credentials, or null for none
   * @param requestBody           - payload to send
   * @param nextSetOfLog          - if next set is fetched, message to show
   * @return - parsed json object of the response
   * @throws IOException
   */
  private static JsonObject getLogData(String logPullingURL, String encodingAuthorization, String requestBody,
                                       String nextSetOfLog) throws IOException {

    if (nextSetOfLog != null) {
      System.out.println(nextSetOfLog);
    }
    JsonParser parser = new JsonParser();
    URL url = new URL(logPullingURL);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json");
    if (encodingAuthorization != null) {
      conn.setRequestProperty("Authorization", "Basic " + encodingAuthorization);
    }
    conn.setDoOutput(true);
    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    wr.write(requestBody.getBytes(StandardCharsets.UTF_8));
    wr.flush();
    wr.close();
    // A non-2xx reply makes getInputStream throw an IOException. The reply body must be a JSON
    // object, or the cast fails.
    return (JsonObject) parser.parse(new InputStreamReader(conn.getInputStream()));
  }

  /**
   * Parse user inputs and invoke ELK API to get the log data
   *
   * @param args - user inputs
   */
  public static void main(String[] args) throws ParseException, IOException {
    Options options = generateOptions();
    CommandLineParser parser = new DefaultParser();
    final CommandLine cmd = parser.parse(options, args);
    // All seven options are required. If any is missing, help is printed and nothing is fetched.
    if (!(cmd.hasOption("u") && cmd.hasOption("g") && cmd.hasOption("l") && cmd.hasOption("k") && cmd.hasOption("v")
        && cmd.hasOption("o") && cmd.hasOption("rk"))) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp(LogFetcher.class.getName(), options);
      return;
    }
    String gte = cmd.getOptionValue("g");
    String lte = cmd.getOptionValue("l");
    // A 13-digit value is an epoch time in milliseconds, matching the "epoch_millis" format in the
    // range query. Only the length is checked here, so non-digits make Long.parseLong below throw.
    if (gte.length() != 13 || lte.length() != 13) {
      System.out.println("\n Please provide 13 digit timestamp format for Start Time (g) & End Time(l)");
      return;
    }
    System.out.println("\n Given arguments as follows: \n");
    String machineUrl = cmd.getOptionValue("u");
    System.out.println("\tEnd point URL    : " + machineUrl);
    String file = cmd.getOptionValue("o");
    System.out.println("\tOutput file name : " + file);
    System.out.println("\tStart Time       : " + gte + " (" + Instant.ofEpochMilli(Long.parseLong(gte)).toString() + ")");
    System.out.println("\tEnd Time         : " + lte + " (" + Instant.ofEpochMilli(Long.parseLong(lte)).toString() + ")");
    String keyword = cmd.getOptionValue("k");
    System.out.println("\tSource keyword   : " + keyword);
    String value = cmd.getOptionValue("v");
    System.out.println("\tSource value     : " + value);
    String responseTokens = cmd.getOptionValue("rk");
    System.out.println("\tResponse Keywords:" + responseTokens + "\n");
    File outputFile = new File(file);
    String searchUrl = String.format("%s/%s", machineUrl, SEARCH_END_POINT);
    // The timestamps are inserted unquoted, so they are sent as JSON numbers.
    String timeStampRange = "{\"gte\": " + gte + ",\"lte\": " + lte + ",\"format\":\"epoch_millis\"}";
    String match = "{" + new JsonPrimitive(keyword) + ": " + new JsonPrimitive(value) + "}";
    String requestBody =
        "{\"query\": {\"bool\": {\"must\": [{\"match\": " + match + "},{\"range\": {\"@timestamp\": " + timeStampRange + "}}],\"must_not\": []," +
            "\"should\": []}},\"from\": 0,\"size\": 10000,\"sort\": [{\"@timestamp\": { \"order\" : \"asc\" }}],\"aggs\": {}}";
    System.out.println("Log fetcher URL: " + searchUrl + "\n");
    System.out.println("Request query json: " + requestBody + "\n");
    // Passing null sends the requests without an Authorization header.
    fetchLogs(machineUrl, outputFile, null, searchUrl, responseTokens, requestBody);
  }

  /**
   * Pull the log data from the ELK service in batches of 10k & write to the file
   *
   * @param machineUrl     ELK host machine url
   * @param outputFile     User provided output file
   * @param endPointAuth   basic auth credentials, or null for none
   * @param searchUrl      search url that opens the scroll
   * @param responseTokens comma separated user provided tokens to fetch from the logs
   * @param requestBody    search query json
   * @throws IOException
   */
  private static void fetchLogs(String machineUrl, File outputFile, String endPointAuth, String searchUrl,
                                String responseTokens, String requestBody) throws IOException {
    JsonObject jsonObject = getLogData(searchUrl, endPointAuth, requestBody, null);
    JsonObject hitObjects = jsonObject.getAsJsonObject("hits");
    long total = hitObjects.get("total").getAsLong();
    System.out.println("Total log lines are: " + total);
    if (total > 0) {
      // This must run before the first write. writeToFile only appends, so an old file would
      // otherwise keep its earlier contents. When total is 0 the file is neither created nor
      // emptied.
      ifNotExistCreateNewFile(outputFile);
      writeToFile(outputFile, hitObjects, responseTokens);
      // As there is a limit of getting 10000 at one time, adding the iteration for remaining data
      long count = (total / 10000) - 1;
      int fetchedBatches = 0;
      while (count >= 0) {
        // The scroll id is read from the latest response, because jsonObject is replaced on each
        // pass.
        String scrollId = jsonObject.get("_scroll_id").getAsString();
        String scrollRequestBody = "{\"scroll_id\": \"" + scrollId + "\" ,\"scroll\": \"2m\"}";
        String scrollUrl = String.format("%s/%s", machineUrl, SCROLL_END_POINT);
        fetchedBatches++;
        // This is the number of lines still to come after the request below. For a total of 25000
        // it prints 15000 and then 5000.
        long remainingLogLines = total - fetchedBatches * 10000;
        String nextSetOfLog = String.format("Fetched 10k log lines and remaining are: %d", remainingLogLines);
        jsonObject = getLogData(scrollUrl, endPointAuth, scrollRequestBody, nextSetOfLog);
        writeToFile(outputFile, jsonObject.getAsJsonObject("hits"), responseTokens);
        count--;
      }
    }
  }

  /**
   * Build the log message based on the user need of Keywords saves to file
   *
   * @param outputFile       user provided output file
   * @param responseObject   hits json object fetched from ELK
   * @param elkResponseKeys  comma separated user provided tokens to fetch from the logs
   */
  private static void writeToFile(File outputFile, JsonObject responseObject, String elkResponseKeys) {
    // The file is opened in append mode so that each batch adds to what earlier batches wrote.
    try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile, true))) {
      JsonArray hitArrayObject = responseObject.getAsJsonArray("hits");
      for (JsonElement hitInstance : hitArrayObject) {
        JsonObject source = hitInstance.getAsJsonObject().getAsJsonObject("_source");
        StringBuilder message = new StringBuilder();
        // Keys are not trimmed, so a space after a comma becomes part of the key. The values are
        // joined with no separator.
        String[] keys = elkResponseKeys.split(",");
        for (String key : keys) {
          JsonElement jsonObjectValue = getCascadedJsonObjectValue(key, source);
          if (jsonObjectValue != null && !jsonObjectValue.isJsonNull()) {
            // A JSON null is skipped like a missing key. An object or array is written as its JSON.
            message.append(jsonObjectValue.isJsonPrimitive() ? jsonObjectValue.getAsString() : jsonObjectValue.toString());
          }
        }
        if (message.length() > 0) {
          String logData = message.toString();
          // Newlines and tabs are replaced so that each hit stays on one output line.
          writer.println(logData.replace("\n", "@n").replaceAll("\t", "@t"));
        }
      }
    } catch (Exception e) {
      System.out.println("Exception while saving into the file :" + e.getMessage());
    }
  }

  /**
   * Cascading the json object to get the value of the given key
   *
   * @param key              user provided token
   * @param parentJsonObject parent json
   * @return fetched json element
   */
  private static JsonElement getCascadedJsonObjectValue(String key, JsonElement parentJsonObject) {
    // A dotted key walks nested objects, so "a.b" reads source.a.b. The result is null as soon as
    // a step is missing or is not an object.
    String[] internalKeys = key.split("\\.");
    for (String internalKey : internalKeys) {
      if (parentJsonObject == null || !parentJsonObject.isJsonObject()) {
        return null;
      }
      parentJsonObject = parentJsonObject.getAsJsonObject().get(internalKey);
    }
    return parentJsonObject;
  }

  /**
   * Builds the command line options
   *
   * @return the options wrapper
   */
  private static Options generateOptions() {
    Options options = new Options();
    Option url = new Option("u", "url", true, "url");
    options.addOption(url);
    Option gteTimeStamp = new Option("g", "gte", true, "start time");
    options.addOption(gteTimeStamp);
    Option lteTimeStamp = new Option("l", "lte", true, "end time");
    options.addOption(lteTimeStamp);
    Option keyword = new Option("k", "keyword", true, "keyword(e.g. container_id)");
    options.addOption(keyword);
    Option keywordValue = new Option("v", "value", true, "keyword value");
    options.addOption(keywordValue);
    Option elkResponseKeys = new Option("rk", "elk", true, "Elk Response Keys separated by ','");
    options.addOption(elkResponseKeys);
    Option outputFile = new Option("o", "output", true, "output file with complete path");
    options.addOption(outputFile);
    return options;
  }

  /**
   * Creating the output file if it doesn't exist, otherwise emptying it
   *
   * @param file output file for the log data
   * @throws IOException
   */
  private static void ifNotExistCreateNewFile(File file) throws IOException {
    String logOutput = "";
    if (file.exists()) {
      logOutput = String.format("File already exist and overriding the logdata: %s", file.getAbsoluteFile());
      // An existing file is truncated to empty rather than deleted.
      FileUtils.write(file, "", Charset.defaultCharset());
    } else if (file.createNewFile()) {
      logOutput = String.format("Output file created to write log data: %s", file.getAbsoluteFile());
    }
    System.out.println(logOutput + "\n");
  }
}
