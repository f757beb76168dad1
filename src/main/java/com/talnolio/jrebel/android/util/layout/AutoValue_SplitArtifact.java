/*
 * Concrete SplitArtifact plus the Gson adapter that maps it to a JSON object with the keys name,
 * path and filters, the last a JSON array of SplitFilter objects. The constructor hands the three
 * values to $AutoValue_SplitArtifact. The adapter reads each key with a field adapter taken from
 * the Gson it was built with, and falls back to optional defaults for keys that are missing or
 * null.
 */
package com.talnolio.jrebel.android.util.layout;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;
import com.zt.shaded.com.google.gson.reflect.TypeToken;
import com.zt.shaded.com.google.gson.stream.JsonReader;
import com.zt.shaded.com.google.gson.stream.JsonToken;
import com.zt.shaded.com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

@SuppressWarnings("ALL")
final class AutoValue_SplitArtifact extends $AutoValue_SplitArtifact {
  AutoValue_SplitArtifact(
      final String name,
      final Path path,
      final List<SplitFilter> filters) {
    super(
    name,
    path,
    filters);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<SplitArtifact> {

    private String defaultName = null;
    private Path defaultPath = null;
    private List<SplitFilter> defaultFilters = null;

    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<Path> pathAdapter;
    private final TypeAdapter<List<SplitFilter>> filtersAdapter;

    public GsonTypeAdapter(Gson gson) {
      this.nameAdapter = gson.getAdapter(String.class);
      this.pathAdapter = gson.getAdapter(Path.class);
      // getParameterized builds the type List<SplitFilter>, so Gson returns a collection adapter
      // whose elements go through the SplitFilter adapter it resolves. The cast is needed because
      // a runtime-built token yields TypeAdapter<?>.
      this.filtersAdapter = (TypeAdapter<List<SplitFilter>>) gson.getAdapter(TypeToken.getParameterized(List.class, SplitFilter.class));
    }

    /**
     * Setters return this for chaining; each default stands in for its key when the JSON lacks it
     * or holds null.
     */
    public GsonTypeAdapter setDefaultName(String name) {
      this.defaultName = name;
      return this;
    }

    public GsonTypeAdapter setDefaultPath(Path path) {
      this.defaultPath = path;
      return this;
    }

    public GsonTypeAdapter setDefaultFilters(List<SplitFilter> filters) {
      this.defaultFilters = filters;
      return this;
    }

    @Override
    public void write(final JsonWriter jsonWriter, final SplitArtifact object) throws IOException {
      // A null artifact is written as JSON null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.getName());
      jsonWriter.name("path");
      pathAdapter.write(jsonWriter, object.getPath());
      jsonWriter.name("filters");
      // Written through the list adapter as an array, for example
      // [{"filterType":"ABI","identifier":"x86"}]; an empty list gives [].
      filtersAdapter.write(jsonWriter, object.getFilters());
      jsonWriter.endObject();
    }

    @Override
    public SplitArtifact read(final JsonReader jsonReader) throws IOException {
      // A JSON null yields a null artifact.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Keys absent from the JSON keep these defaults, which are null unless a setter was called.
      String name = defaultName;
      Path path = defaultPath;
      List<SplitFilter> filters = defaultFilters;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // A null value, as in {"filters": null}, is skipped so the default survives.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Keys can arrive in any order, and a repeated key keeps its last value.
        switch (_name) {
          case "name": {
            name = nameAdapter.read(jsonReader);
            break;
          }
          case "path": {
            path = pathAdapter.read(jsonReader);
            break;
          }
          case "filters": {
            filters = filtersAdapter.read(jsonReader);
            break;
          }
          // Skipping unknown values whole keeps the reader on the next name.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Nothing in this class checks the values, so a missing key reaches the superclass
      // constructors as null unless a default was set.
      return new AutoValue_SplitArtifact(
          name,
          path,
          filters);
    }
  }
}
