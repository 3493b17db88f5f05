// Stand-in client library of the review server: a call is a POST of its named arguments as JSON to <server>/~rpc/<name>.
package com.jetbrains.upsource.idea.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.intellij.util.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Rpc {
  /** An abstract type X of the plug-in's client package is read as this library's XImpl. */
  static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      Class<?> raw = type.getRawType();
      if (!Modifier.isAbstract(raw.getModifiers()) || raw.isEnum() || !raw.getName().startsWith(Rpc.class.getPackageName() + ".")) return null;
      try {
        return (TypeAdapter<T>)gson.getAdapter(Class.forName(raw.getName() + "Impl", true, Rpc.class.getClassLoader()));
      }
      catch (ClassNotFoundException e) {
        return null;
      }
    }
  }).create();

  /** The server's URL, ending with "/". */
  final String myServer;
  private final HttpSupportProvider myHttp;
  private final String myToken;

  Rpc(String server, HttpSupportProvider http, String token) {
    myServer = server.endsWith("/") ? server : server + "/";
    myHttp = http;
    myToken = token;
  }

  /** Returns the result, or null after passing the failure to onError. */
  <T> T call(String name, Type type, Consumer<Throwable> onError, Object... namesAndValues) {
    try {
      JsonObject args = new JsonObject();
      for (int i = 0; i < namesAndValues.length; i += 2) args.add((String)namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
      return GSON.fromJson(request("~rpc/" + name, args.toString(), 20000), type);
    }
    catch (Exception e) {
      if (onError != null) onError.consume(e);
      return null;
    }
  }

  boolean ok(String name, Consumer<Throwable> onError, Object... namesAndValues) {
    return Boolean.TRUE.equals(call(name, Boolean.class, onError, namesAndValues));
  }

  /** GET when body is null, POST otherwise; a status other than 200 is thrown as the server's error. */
  String request(String path, String body, int timeout) throws IOException, ServerError {
    URL url = new URL(myServer + path);
    HttpURLConnection connection = myHttp.openConnection(url);
    if (connection == null) connection = (HttpURLConnection)url.openConnection();
    try {
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      if (myToken != null) connection.setRequestProperty("Authorization", "Bearer " + myToken);
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
      String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (status == 200) return text;
      JsonObject error = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
      throw new ServerError(error != null ? error.get("code").getAsInt() : status, error != null ? error.get("message").getAsString() : url + ": " + status);
    }
    finally {
      connection.disconnect();
    }
  }

  static final class ServerError extends UpsourceRequestException {
    private final int myCode;

    ServerError(int code, String message) {
      super(code + ": " + message);
      myCode = code;
    }

    @Override
    public int getErrorCode() { return myCode; }
  }
}
