/*
 * Serializes a ProjectLayout to a file through one Gson instance that knows every type in the
 * layout. Path values become plain strings, and ProjectLayout, SplitArtifact, SplitFilter,
 * ClasspathEntry and Timing each get their own adapter from LayoutTypeAdapterFactory. write builds
 * a fresh Gson per call and asks it for the ProjectLayout adapter. The value adapters here resolve
 * their field adapters from that same Gson, so nested paths and filters follow the rules set up in
 * newGson.
 */
package com.talnolio.jrebel.android.util.layout;

import com.talnolio.jrebel.android.util.json.Timing;
import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.GsonBuilder;
import com.zt.shaded.com.google.gson.TypeAdapter;
import com.zt.shaded.com.google.gson.TypeAdapterFactory;
import com.zt.shaded.com.google.gson.reflect.TypeToken;
import com.zt.shaded.com.google.gson.stream.JsonReader;
import com.zt.shaded.com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes a {@link ProjectLayout} as JSON for the service. Paths are written as strings, the value
 * types through their generated Gson adapters.
 */
public class JsonLayoutFactory {

  /**
   * nullSafe wraps PathTypeAdapter so a null Path is written and read as JSON null and never
   * reaches it.
   */
  static Gson newGson() {
    return new GsonBuilder()
        // hierarchy adapter: the Path objects at hand are of the file system's own Path class
        .registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter().nullSafe())
        .registerTypeAdapterFactory(new LayoutTypeAdapterFactory())
        .setPrettyPrinting()
        .create();
  }

  /**
   * Writes the layout to the given file in UTF-8, replacing what was there.
   */
  public static void write(ProjectLayout layout, Path file) throws IOException {
    // A new Gson per call means no adapter state carries over between writes.
    Gson gson = newGson();
    try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
      // newJsonWriter applies this Gson's settings to the stream: pretty printing on, and null
      // fields left out because serializeNulls was never enabled.
      JsonWriter jsonWriter = gson.newJsonWriter(writer);
      gson.getAdapter(ProjectLayout.class).write(jsonWriter, layout);
      // The JsonWriter itself is not closed; after this flush the try block closes the underlying
      // writer.
      jsonWriter.flush();
    }
  }

  private static class PathTypeAdapter extends TypeAdapter<Path> {
    @Override
    public void write(JsonWriter out, Path value) throws IOException {
      // toString keeps the path as given, relative or absolute, with the separators of its own
      // file system.
      out.value(value.toString());
    }

    @Override
    public Path read(JsonReader in) throws IOException {
      // Paths.get parses with the default file system's rules; a string it cannot accept throws
      // InvalidPathException.
      return Paths.get(in.nextString());
    }
  }

  /**
   * Hands out the generated adapter of each value type of the layout.
   */
  private static class LayoutTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // getRawType strips type arguments, so a request for List<SplitFilter> arrives as List and
      // falls through to null.
      Class<? super T> rawType = type.getRawType();
      // isAssignableFrom also matches subclasses, so a request for a concrete class such as
      // AutoValue_SplitFilter gets the same adapter as SplitFilter.
      if (ProjectLayout.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) ProjectLayout.typeAdapter(gson);
      } else if (SplitArtifact.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) SplitArtifact.typeAdapter(gson);
      } else if (SplitFilter.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) SplitFilter.typeAdapter(gson);
      } else if (ClasspathEntry.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) ClasspathEntry.typeAdapter(gson);
      } else if (Timing.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) Timing.typeAdapter(gson);
      }
      // Returning null tells Gson this factory does not handle the type, so it moves on to its
      // other factories, such as those for String, Long and enums.
      return null;
    }
  }
}
