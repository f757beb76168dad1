/*
 * Tests HandlerFactory's Retrofit handler and UploadHandler end to end. A NanoHandlerServer is
 * started on a free local port, and a Retrofit 1 client is built from an interface pointed at it.
 * The Widgets interface serves both as the client API and as what WidgetService implements, so
 * each call travels from client to server to service and back as JSON. Strays sends requests that
 * have no route, plus a multipart upload. Each test creates one server through client, and @After
 * closes that same server.
 */
package com.zt.jrebel.android.http.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zt.jrebel.android.http.NanoHTTPD;
import com.zt.jrebel.android.http.NanoHandler;
import com.zt.jrebel.android.http.NanoHandlerServer;
import com.zt.jrebel.android.http.RootHandler;
import com.zt.jrebel.android.http.Router;
import com.zt.jrebel.android.http.UploadHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class HandlerFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * client assigns this field, and stop closes it, so each test starts exactly one server.
   */
  private NanoHandlerServer server;

  public static class Widget {
    String name;
    int size;

    Widget(String name, int size) {
      this.name = name;
      this.size = size;
    }
  }

  public interface Widgets {
    @GET("/widgets")
    Widget find(@Query("size") int size);

    /**
     * This shares its path with find and differs only in verb, so routing must look at the method
     * as well as the path.
     */
    @DELETE("/widgets")
    Integer delete(@Query("size") int size);

    @POST("/widgets/new")
    Widget create(@Body Widget widget);

    @DELETE("/widgets/all")
    Integer deleteAll();

    @GET("/fail")
    String fail();

    /**
     * Only methods carrying this annotation are expected to see CurrentRequest while they run.
     */
    @UsesCurrentRequest
    @GET("/token")
    String token(@Header("X-Token") String token);
  }

  /** Calls the server has no route for. */
  public interface Strays {
    @PUT("/widgets")
    Response put(@Body Widget widget);

    @GET("/nowhere")
    Response nowhere();

    @Multipart
    @POST("/upload")
    Response upload(@Part("file") TypedFile file);
  }

  static class WidgetService implements Widgets {
    @Override
    public Widget find(int size) {
      return new Widget("found", size);
    }

    @Override
    public Widget create(Widget widget) {
      return new Widget(widget.name + "!", widget.size + 1);
    }

    @Override
    public Integer delete(int size) {
      return size;
    }

    @Override
    public Integer deleteAll() {
      return 7;
    }

    @Override
    public String fail() {
      throw new IllegalStateException("broken");
    }

    @Override
    public String token(String token) {
      // The header is looked up in lower case even though it was sent as X-Token, since NanoHTTPD
      // stores header names in lower case. Sending abc therefore returns "abc/abc".
      return token + "/" + CurrentRequest.get().getHeaders().get("x-token");
    }
  }

  private <T> T client(NanoHandler handler, Class<T> api) throws Exception {
    server = new NanoHandlerServer("127.0.0.1", 0, handler);
    server.start();
    // The endpoint is built from the actual listening port, because the server was bound to port
    // 0.
    return new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + server.getListeningPort()).build().create(api);
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void servesGetPostAndDeleteToRetrofitClient() throws Exception {
    Widgets widgets = client(HandlerFactory.newRetrofitHandler(new WidgetService()), Widgets.class);

    assertEquals(3, widgets.find(3).size);
    // The service appends "!" and adds one, so ("gear", 2) comes back as ("gear!", 3).
    Widget created = widgets.create(new Widget("gear", 2));
    assertEquals("gear!", created.name);
    assertEquals(3, created.size);
    assertEquals(7, (int) widgets.deleteAll());
    // two verbs on one path
    assertEquals(2, (int) widgets.delete(2));
    // the kept-alive connection still serves after a request with a body
    assertEquals("found", widgets.find(4).name);
  }

  @Test
  public void wrongVerbAndUnknownPathGive404AndAFailingMethod500() throws Exception {
    WidgetService service = new WidgetService();
    Strays strays = client(HandlerFactory.newRetrofitHandler(service), Strays.class);
    // This is a second adapter on the same server, so one test can send both stray and routed
    // requests without starting another server.
    Widgets widgets = new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + server.getListeningPort()).build().create(Widgets.class);

    assertStatus(404, () -> strays.nowhere());
    // /widgets accepts only GET and DELETE, and a PUT to it is answered 404 here, the same as an
    // unknown path.
    assertStatus(404, () -> strays.put(new Widget("gear", 1)));
    // The exception thrown by WidgetService.fail is turned into a 500 response.
    assertStatus(500, () -> widgets.fail());
    // The server keeps serving after a failed call.
    assertEquals(5, widgets.find(5).size);
  }

  @Test
  public void currentRequestShowsHeadersToMarkedMethod() throws Exception {
    Widgets widgets = client(HandlerFactory.newRetrofitHandler(new WidgetService()), Widgets.class);

    assertEquals("abc/abc", widgets.token("abc"));
  }

  @Test
  public void uploadHandlerGetsTheFileAndItIsDeletedAfter() throws Exception {
    // One-element arrays let the anonymous handler hand values back to the test method.
    File[] received = new File[1];
    String[] content = new String[1];
    UploadHandler upload = new UploadHandler() {
      @Override
      protected NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session, File file, long started) throws Exception {
        received[0] = file;
        content[0] = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "stored");
      }
    };
    Router router = new Router();
    router.addMap(Collections.<String, NanoHandler>singletonMap("/upload", upload));
    // The upload handler is reached through Router and RootHandler, not through the Retrofit
    // handler.
    Strays strays = client(new RootHandler(router.createHandler()), Strays.class);
    File file = tmp.newFile("app.apk");
    Files.write(file.toPath(), "apk bytes\nsecond line".getBytes(StandardCharsets.UTF_8));

    assertEquals(200, strays.upload(new TypedFile("application/octet-stream", file)).getStatus());
    assertEquals("apk bytes\nsecond line", content[0]);
    // The temporary file passed to serve no longer exists once the response has been sent.
    assertFalse(received[0].exists());
  }

  private static void assertStatus(int status, Runnable call) {
    try {
      call.run();
      fail("expected " + status);
    } catch (RetrofitError e) {
      // Kind.HTTP means the server did answer, with a status code; a network failure would have a
      // different kind.
      assertEquals(RetrofitError.Kind.HTTP, e.getKind());
      assertEquals(status, e.getResponse().getStatus());
    }
  }
}
